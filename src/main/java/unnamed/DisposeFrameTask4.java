/*
 * Closes the asker's frame on the event thread and drops the reference to it.
 */
package unnamed;

class DisposeFrameTask4 implements Runnable {
	final TiffBitDepthAsker owner;
	
	DisposeFrameTask4 (TiffBitDepthAsker owner) {
		this.owner=owner;
	}
	
    public void run() {
        owner.frame.dispose();
        owner.frame=null;
    }
}
