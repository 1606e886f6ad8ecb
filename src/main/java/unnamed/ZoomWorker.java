/*
 * Animates a zoom triggered by a mouse click, off the event thread. A left click zooms in and a
 * right click zooms out, by a factor of 1.3 snapped to the nearest entry in TalbeVik.zoomLevels.
 * computeZoom() moves AppState.userZoom and the scroll position from start to target in ten equal
 * frames. For each frame it recomputes the fit scale and display size, queues a Runnable on the
 * event thread, and spins until that Runnable clears owner.drawingSelection and owner.painting is
 * false. A zoom-in opens with ZoomStartRunnable, a zoom-out closes with ZoomEndRunnable, and
 * done() releases the click and render flags.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.MouseEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ZoomWorker extends SwingWorker {
	/**
	 * Target panel size at the zoom's end point, read by the start and end runnables.
	 */
	int newWidth; int newHeight;
	private MouseEvent event;
	ZoomWorker(ImageViewPanel owner,MouseEvent event) {
		this.owner = owner;this.event = event;
		// Resets the progress state and cancels any unfinished render before the zoom begins.
		owner.stepCounter = 0; owner.progressPending = owner.progressActive = false;
		if ((owner.renderTask!=null)&&(!owner.renderTask.isDone())) {owner.renderTask.cancel(true);}
	}
	final ImageViewPanel owner;
	protected Void computeZoom() {
		double startPoint = 0.0; double endPoint = 0.0; int zoomMode = 0;
		owner.vScrollbarHeight = TalbeVik.hScrollBar.getHeight();
		owner.hScrollbarWidth = TalbeVik.vScrollBar.getWidth();
		// Absolute scale of the current view: the fit-to-viewport scale times the user zoom
		// factor.
		double ratio = ImageViewPanel.fitScale*AppState.userZoom;
		int selection = -1;
		double diff = Double.MAX_VALUE;
		if (SwingUtilities.isLeftMouseButton(event)) {
			// if image is at maximum zoom level, do nothing
			if (ratio>0.95*TalbeVik.zoomLevels[TalbeVik.zoomLevels.length-1]) {zoomMode = 0;}
				else {
					zoomMode = 1;	// zoom in
					startPoint = AppState.userZoom;
					// The candidate is 1.3 times the current factor, and the loop below snaps it
					// to the zoom level with the smallest relative difference. With fitScale 0.5
					// and zoom 1.0 the candidate is 0.65, which picks 0.75 over 0.5 if both are
					// levels, so endPoint becomes 1.5.
					ratio = AppState.userZoom*1.3;
					double delta; int iMin = -1;
					double min = Double.MAX_VALUE;
					for (int n=0; n<TalbeVik.zoomLevels.length; n++) {
						delta = Math.abs((ratio*ImageViewPanel.fitScale-TalbeVik.zoomLevels[n])/TalbeVik.zoomLevels[n]);
						if (delta < min) {min = delta; iMin = n;}
						}
					// Dividing by fitScale turns the absolute level back into a factor relative to
					// the fit.
					endPoint = TalbeVik.zoomLevels[iMin]/ImageViewPanel.fitScale;
					// A zoom-in that crosses fit stops at exactly 1.0, and from a start above 0.65
					// an end below 1.0 is raised to 1.0.
					if ((startPoint<0.9999)&(endPoint>1.0)) {endPoint = 1.0;}
						else {if (startPoint>0.65) {if (endPoint<1.0) {endPoint = 1.0;}}}
				}
			}
			else if (SwingUtilities.isRightMouseButton(event)) {
				// if image is at minimum zoom level of fitted scale, do nothing
				if (ratio<TalbeVik.zoomLevels[0]*1.05) {zoomMode = 0;}
					else {
						zoomMode = 2;	// zoom out
						startPoint = AppState.userZoom;
						ratio = AppState.userZoom*0.769230769230769230769230769;	// 0.769... is approx. 1/1.3
						double delta; int iMin = -1;
						double min = Double.MAX_VALUE;
						for (int n=0; n<TalbeVik.zoomLevels.length; n++) {
							delta = Math.abs((ratio*ImageViewPanel.fitScale-TalbeVik.zoomLevels[n])/TalbeVik.zoomLevels[n]);
							if (delta < min) {min = delta; iMin = n;}
							}
						endPoint = TalbeVik.zoomLevels[iMin]/ImageViewPanel.fitScale;
						// A zoom-out that crosses fit stops at exactly 1.0, and from a start below
						// 1.45 an end above 1.0 is lowered to 1.0.
						if ((startPoint>1.0001)&(endPoint<1.0)) {endPoint = 1.0;}
							else {if (startPoint<1.45) {if (endPoint>1.0) {endPoint = 1.0;}}}
					}
				}
		// Any other button, or a click at the zoom limit, leaves zoomMode at 0 and returns without
		// changes.
		if (zoomMode==0) {return null;}
			else {
				owner.vScrollbarHeight = TalbeVik.hScrollBar.getHeight();
				owner.hScrollbarWidth = TalbeVik.vScrollBar.getWidth();
				// At or below fit the viewport size is used as is. Above fit, each dimension where
				// the image overflows gets the other scroll bar's thickness added; for example,
				// the width adds vScrollBar's width.
				if (endPoint<1.001) {
					ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();
					ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();
					}
					else {
						if (ImageViewPanel.displayWidth>TalbeVik.scrollPane.getViewport().getWidth()) {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth()+owner.hScrollbarWidth;}
							else {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();}
						if (ImageViewPanel.displayHeight>TalbeVik.scrollPane.getViewport().getHeight()) {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight()+owner.vScrollbarHeight;}
							else {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();}
						}
				owner.fitScaleX = ((double)ImageViewPanel.viewportWidth/(double)ImageViewPanel.imageWidth);
				owner.fitScaleY = ((double)ImageViewPanel.viewportHeight/(double)ImageViewPanel.imageHeight);
				// The smaller ratio wins so the whole image fits: an 800x600 viewport over a
				// 1600x1600 image gives min(0.5, 0.375) = 0.375.
				ImageViewPanel.fitScale = Math.min(owner.fitScaleX,owner.fitScaleY);
				// The target size uses the end factor: fitScale 0.375, endPoint 1.5 and width 1600
				// give 900.
				newWidth = (int)(ImageViewPanel.fitScale*endPoint*ImageViewPanel.imageWidth);
				newHeight = (int)(ImageViewPanel.fitScale*endPoint*ImageViewPanel.imageHeight);
				// The current scroll offsets are the animation's start position.
				int horizontalStart = TalbeVik.hScrollBar.getValue();
				int verticalStart = TalbeVik.vScrollBar.getValue();
				int horizontalEnd = (newWidth-ImageViewPanel.viewportWidth)*(TalbeVik.lastClickX/ImageViewPanel.displayWidth);
				int verticalEnd = (newHeight-ImageViewPanel.viewportHeight)*(TalbeVik.lastClickY/ImageViewPanel.displayHeight);

				// A zoom-in first re-lays out the view at the start factor with the target panel
				// size, so the later frames scroll within an already enlarged area.
				if (zoomMode==1) {
					AppState.userZoom = startPoint;
					owner.pendingX = Math.round(horizontalStart); owner.pendingY = Math.round(verticalStart);
					owner.vScrollbarHeight = TalbeVik.hScrollBar.getHeight();
					owner.hScrollbarWidth = TalbeVik.vScrollBar.getWidth();
					if (AppState.userZoom<1.001) {
						ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();
						ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();
						}
						else {
							if (ImageViewPanel.displayWidth>TalbeVik.scrollPane.getViewport().getWidth()) {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth()+owner.hScrollbarWidth;}
								else {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();}
							if (ImageViewPanel.displayHeight>TalbeVik.scrollPane.getViewport().getHeight()) {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight()+owner.vScrollbarHeight;}
								else {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();}
							}
					owner.fitScaleX = ((double)ImageViewPanel.viewportWidth/(double)ImageViewPanel.imageWidth);
					owner.fitScaleY = ((double)ImageViewPanel.viewportHeight/(double)ImageViewPanel.imageHeight);
					ImageViewPanel.fitScale = Math.min(owner.fitScaleX,owner.fitScaleY);
					ImageViewPanel.displayWidth = (int)(ImageViewPanel.fitScale*AppState.userZoom*ImageViewPanel.imageWidth);
					ImageViewPanel.displayHeight = (int)(ImageViewPanel.fitScale*AppState.userZoom*ImageViewPanel.imageHeight);
					// Set before queuing; ZoomStartRunnable clears it, which ends the wait below.
					owner.drawingSelection = true;
					SwingUtilities.invokeLater(new ZoomStartRunnable(this));
					// Spins in 5 ms sleeps until the runnable has run and owner.painting is false.
					while (owner.painting|owner.drawingSelection) {try {Thread.sleep(5);} catch(InterruptedException iex){}}
					}
				// Ten equal increments of zoom and scroll: a start of 1.0 and an end of 1.5 step
				// userZoom by 0.05 through 1.05 and 1.10, reaching 1.5 on the tenth frame.
				double alpha = (endPoint-startPoint)/10.0;
				double borderAlpha = ((double)horizontalEnd-horizontalStart)/10.0;
				double centerAlpha = ((double)verticalEnd-verticalStart)/10.0;
				for (int n=1; n<=10; n++) {
					AppState.userZoom = startPoint+alpha*n;
					owner.pendingX = (int)(Math.round(horizontalStart+borderAlpha*n));
					owner.pendingY = (int)Math.round(verticalStart+centerAlpha*n);
					owner.vScrollbarHeight = TalbeVik.hScrollBar.getHeight();
					owner.hScrollbarWidth = TalbeVik.vScrollBar.getWidth();
					// Same viewport rule as above, now applied to this frame's zoom factor and the
					// last display size.
					if (AppState.userZoom<1.001) {
						ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();
						ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();
						}
						else {
							if (ImageViewPanel.displayWidth>TalbeVik.scrollPane.getViewport().getWidth()) {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth()+owner.hScrollbarWidth;}
								else {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();}
							if (ImageViewPanel.displayHeight>TalbeVik.scrollPane.getViewport().getHeight()) {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight()+owner.vScrollbarHeight;}
								else {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();}
							}
					owner.fitScaleX = ((double)ImageViewPanel.viewportWidth/(double)ImageViewPanel.imageWidth);
					owner.fitScaleY = ((double)ImageViewPanel.viewportHeight/(double)ImageViewPanel.imageHeight);
					ImageViewPanel.fitScale = Math.min(owner.fitScaleX,owner.fitScaleY);
					// Display size for this frame, which the next frame's overflow test compares
					// against.
					ImageViewPanel.displayWidth = (int)(ImageViewPanel.fitScale*AppState.userZoom*ImageViewPanel.imageWidth);
					ImageViewPanel.displayHeight = (int)(ImageViewPanel.fitScale*AppState.userZoom*ImageViewPanel.imageHeight);
					owner.drawingSelection = true;
					SwingUtilities.invokeLater(new ZoomStepRunnable(this));
					while (owner.painting|owner.drawingSelection) {try {Thread.sleep(5);} catch(InterruptedException iex){}}
					try {Thread.sleep(5);} catch (InterruptedException iex) {}
					}
				// A zoom-out ends by re-laying out at the final factor and shrinking the panel to
				// the target size through ZoomEndRunnable.
				if (zoomMode==2) {
					owner.vScrollbarHeight = TalbeVik.hScrollBar.getHeight();
					owner.hScrollbarWidth = TalbeVik.vScrollBar.getWidth();
					if (AppState.userZoom<1.001) {
						ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();
						ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();
						}
						else {
							if (ImageViewPanel.displayWidth>TalbeVik.scrollPane.getViewport().getWidth()) {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth()+owner.hScrollbarWidth;}
								else {ImageViewPanel.viewportWidth = TalbeVik.scrollPane.getViewport().getWidth();}
							if (ImageViewPanel.displayHeight>TalbeVik.scrollPane.getViewport().getHeight()) {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight()+owner.vScrollbarHeight;}
								else {ImageViewPanel.viewportHeight = TalbeVik.scrollPane.getViewport().getHeight();}
							}
					owner.fitScaleX = ((double)ImageViewPanel.viewportWidth/(double)ImageViewPanel.imageWidth);
					owner.fitScaleY = ((double)ImageViewPanel.viewportHeight/(double)ImageViewPanel.imageHeight);
					ImageViewPanel.fitScale = Math.min(owner.fitScaleX,owner.fitScaleY);
					ImageViewPanel.displayWidth = (int)(ImageViewPanel.fitScale*AppState.userZoom*ImageViewPanel.imageWidth);
					ImageViewPanel.displayHeight = (int)(ImageViewPanel.fitScale*AppState.userZoom*ImageViewPanel.imageHeight);
					owner.drawingSelection = true;
					SwingUtilities.invokeLater(new ZoomEndRunnable(this));
					while (owner.painting|owner.drawingSelection) {try {Thread.sleep(5);} catch(InterruptedException iex){}}
					}
	 			// Raised only after an animated zoom; a click that does nothing returns before
	 			// this line.
	 			owner.refitPending = true;
	 			return null;
				}
			}

	@Override
	public void done() {
		// get() is called only to settle the result; failures and cancellation are ignored, so the
		// flags below are still restored.
		try {Object obj = get();}
		catch (InterruptedException iex) {}
		catch (ExecutionException eex) {}
		catch (CancellationException cex) {}
		event = null;
		// Rendering and further clicks are re-enabled here on every outcome, then a final repaint
		// is queued.
		AppState.renderEnabled = true;
		owner.clickBusy = false;
		SwingUtilities.invokeLater(new ZoomDoneRunnable(this));
		}

	@Override
	protected Object doInBackground() {return computeZoom();}
	}
