/*
 * Runnable queued by GeneralImageLoader on the Swing event thread to show a loading message and
 * refresh the image viewer.
 */
package unnamed;

import talbeVik.TalbeVik;

class LoaderViewUpdater implements Runnable {

	final GeneralImageLoader loader;

	LoaderViewUpdater(final GeneralImageLoader loader) {
		this.loader = loader;
	}

	/*
	* Show the loading status and refresh
	* the image viewer...
	*/
	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText("loading new image into image viewer...");
		TalbeVik.imageViewerPanel.revalidate();
		TalbeVik.imageViewerPanel.repaint();
	}

}
