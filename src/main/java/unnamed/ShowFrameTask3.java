/*
 * Builds and shows the asker's frame on the event thread.
 */
package unnamed;

class ShowFrameTask3 implements Runnable {
	final TiffBitDepthAsker owner;
	
	ShowFrameTask3 (TiffBitDepthAsker owner) {
		this.owner=owner;
	}
	
    public void run() {
        owner.showFrame();
    }
}
