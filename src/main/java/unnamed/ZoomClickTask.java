package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.MouseEvent;

/** Runnable task executed to process a mouse click for zooming the current image.
*/
class ZoomClickTask implements Runnable
{
	/**
	 * Canvas whose zoom, pan and scroll-sync flags this task rewrites.
	 */
	final ImageCanvas viewer;
	final MouseEvent event;

	ZoomClickTask(ImageCanvas viewer, MouseEvent event) {
		this.viewer = viewer;
		this.event = event;
	}

	@Override public void run()
	{
		// Flags are raised before any state changes so that scroll-bar events fired while zooming
		// are ignored by the listener; they are cleared again at the end.
		viewer.stopped = true;
		viewer.syncScrollBars = true;
		AppState.defaultZoom = false;
		TalbeVik.mouseX = event.getX();
		TalbeVik.mouseY = event.getY();
		// determine change in zoom level
		int zoom_case = 0;
		int nearFactor;
		double scaleK, fitScale;
		// current zoom level
		double currentZoom = ImageCanvas.baseScale * AppState.zoomLevel;
		// left mouse button has been pressed, zoom in
		if (event.getButton() == MouseEvent.BUTTON1)
		{
			// current scale level may be near maximum zoom level
			if (currentZoom > 0.95 * TalbeVik.zoomLevels[TalbeVik.zoomLevels.length - 1])
			{
				// Within 5% of the largest zoom level no step is taken, so the animation below is
				// skipped.
				zoom_case = 0;
			}
			else  // zoom in
			{
				zoom_case = 1;
				// boundsMinX holds the old zoom factor and boundsMinY the target; both are
				// relative to baseScale.
				viewer.boundsMinX = AppState.zoomLevel;
				viewer.boundsMinY = 1.3 * AppState.zoomLevel;
				// get closest "fractional" multiplier
				nearFactor = -1;
				// Nearest zoom level by relative distance; for example, a target of 1.3 * 0.5 =
				// 0.65 against levels 0.5 and 0.75 gives 0.23 and 0.13, so 0.75 wins.
				fitScale = Double.MAX_VALUE;
				for (int k = 0; k < TalbeVik.zoomLevels.length; k++)
				{
					scaleK = Math.abs((viewer.boundsMinY * ImageCanvas.baseScale - TalbeVik.zoomLevels[k]) /
										TalbeVik.zoomLevels[k]);
					if (scaleK < fitScale)
					{
						fitScale = scaleK;
						nearFactor = k;
					}
				}
				// zoom to fractional fit to source image size level
				viewer.boundsMinY = TalbeVik.zoomLevels[nearFactor] / ImageCanvas.baseScale;
				// Crossing from below 1.0 to above it stops at exactly 1.0, so the fit-to-canvas
				// scale is never skipped.
				if (viewer.boundsMinX < 0.9999 & viewer.boundsMinY > 1.0) viewer.boundsMinY = 1.0;
				else if (viewer.boundsMinX > 0.65 && viewer.boundsMinY < 1.0) viewer.boundsMinY = 1.0;
			}
		}
		// right mouse button has been pressed, zoom out
		else if (event.getButton() == MouseEvent.BUTTON3)
		{
			// current scale level may be near minimum zoom level
			if (currentZoom < 1.05 * TalbeVik.zoomLevels[0])
			{
				// Within 5% of the smallest zoom level no step is taken.
				zoom_case = 0;
			}
			else  // zoom out
			{
				zoom_case = 2;
				viewer.boundsMinX = AppState.zoomLevel;
				// 0.7692307692307692 is 1 / 1.3, so zooming out undoes one zoom-in step.
				viewer.boundsMinY = AppState.zoomLevel * 0.7692307692307692;
				// get closest "fractional" multiplier
				nearFactor = -1;
				fitScale = Double.MAX_VALUE;
				for (int k = 0; k < TalbeVik.zoomLevels.length; k++)
				{
					scaleK = Math.abs((viewer.boundsMinY * ImageCanvas.baseScale - TalbeVik.zoomLevels[k]) /
										TalbeVik.zoomLevels[k]);
					if (scaleK < fitScale)
					{
						fitScale = scaleK;
						nearFactor = k;
					}
				}
				// zoom to fractional fit to source image size level
				viewer.boundsMinY = TalbeVik.zoomLevels[nearFactor] / ImageCanvas.baseScale;
				// Mirror of the zoom-in rule: moving from above 1.0 to below it stops at 1.0.
				if (viewer.boundsMinX > 1.0001 & viewer.boundsMinY < 1.0) viewer.boundsMinY = 1.0;
				else if (viewer.boundsMinX < 1.45 && viewer.boundsMinY > 1.0) viewer.boundsMinY = 1.0;
			}
		}
		// determine reference scaling parameter (base scale) that keeps orientation intact;
		// this is used to convert image pixel sizes to corresponding screen pixel sizes
		if (viewer.displayOrientation < 1 | viewer.displayOrientation > 8) viewer.displayOrientation = 1;
		// Canvas size is read again each click, so a resized window changes baseScale.
		viewer.panelWidth = viewer.canvas.getWidth();
		viewer.panelHeight = viewer.canvas.getHeight();
		final double maxVS, maxHS, fitVX, fitHX;
		// Orientations 5 to 8 swap image width and height before the fit is computed.
		if (viewer.displayOrientation <= 4)
		{
			viewer.widthRatio =
				(double) viewer.panelWidth / (double) ImageCanvas.imageWidth;
			viewer.heightRatio =
				(double) viewer.panelHeight / (double) ImageCanvas.imageHeight;
			// baseScale references to default fitting scale to fill canvas with valid image pixels
			ImageCanvas.baseScale = Math.min(viewer.widthRatio, viewer.heightRatio);
			// set pixel size of main image scaled to the new zoom factor:
			maxVS = ImageCanvas.baseScale * viewer.boundsMinY * (double) ImageCanvas.imageWidth;
			maxHS = ImageCanvas.baseScale * viewer.boundsMinY * (double) ImageCanvas.imageHeight;
			// set pixel size of main image scaled to the old zoom factor:
			fitVX = ImageCanvas.baseScale * viewer.boundsMinX * (double) ImageCanvas.imageWidth;
			fitHX = ImageCanvas.baseScale * viewer.boundsMinX * (double) ImageCanvas.imageHeight;
		}
		else
		{
			viewer.widthRatio =
				(double) viewer.panelWidth / (double) ImageCanvas.imageHeight;
			viewer.heightRatio =
				(double) viewer.panelHeight / (double) ImageCanvas.imageWidth;
			// baseScale references to default fitting scale to fill canvas with valid image pixels
			ImageCanvas.baseScale = Math.min(viewer.widthRatio, viewer.heightRatio);
			// set pixel size of main image scaled to the new zoom factor:
			maxVS = ImageCanvas.baseScale * viewer.boundsMinY * (double) ImageCanvas.imageHeight;
			maxHS = ImageCanvas.baseScale * viewer.boundsMinY * (double) ImageCanvas.imageWidth;
			// set pixel size of main image scaled to the old zoom factor:
			fitVX = ImageCanvas.baseScale * viewer.boundsMinX * (double) ImageCanvas.imageHeight;
			fitHX = ImageCanvas.baseScale * viewer.boundsMinX * (double) ImageCanvas.imageWidth;
		}
		// image size relative to viewport size (new zoom factor)
		final double maxProportionalHeight = maxVS / (double) viewer.panelWidth;
		// Width extent is divided by panel height and height extent by panel width, matching the
		// swapped names.
		final double maxProportionalWidth = maxHS / (double) viewer.panelHeight;
		// image size relative to viewport size (old zoom factor)
		final double fitProportionalHeight = fitVX / (double) viewer.panelWidth;
		final double fitProportionalWidth = fitHX / (double) viewer.panelHeight;
		// set size of image origin relative to viewport in pixels
		final double maxLimitedVS = 0.5 * (viewer.panelHeight - maxHS);
		final double maxLimitedHS = 0.5 * (viewer.panelWidth - maxVS);
		// set ratio of pointer position to current viewport size
		final double mrvX = ((double) TalbeVik.mouseX - 0.5 * viewer.panelWidth) / (double) viewer.panelWidth;
		final double actualMrvYmax = ((double) TalbeVik.mouseY - 0.5 * viewer.panelHeight) /
									(double) viewer.panelHeight;
		// set mapping from pointer position to actual pixels in main image
		final double aP1 = mrvX / fitProportionalHeight;
		final double aP2 = actualMrvYmax / fitProportionalWidth;
		// shift of the view center towards the click position
		final double modXstrideGlobal = 1.0 - viewer.boundsMinX / viewer.boundsMinY;
		final double mSxMax = modXstrideGlobal * aP1;
		final double mSyMax = modXstrideGlobal * aP2;
		// new center positions:
		final double newOffXmax = viewer.panX + mSxMax;
		final double newOffYmax = viewer.panY + mSyMax;
		//
		//----------
		// "zoom flick"
		//----------
		// no animation when no zoom step applies
		if (zoom_case != 0)
		{
			// step from old to new zoom level in five parts
			final double dBpercentScaleIncrement =
							(viewer.boundsMinY - viewer.boundsMinX) / 5.0;
			// Fixed start of the animation; updateVzer follows the previous step.
			final double vZ0 =	viewer.boundsMinX;
			double newVzer,updateVzer,adjHX,adjVX,idleVS,idleHS,presumVX,presumHX;
			double aP1i,aP2i,offSx,offSy,mSx,mSy,newOffX,newOffY,lloBound,luoBound;
			double lboundVar1,uboundVar1,lboundVar2,uboundVar2;
			updateVzer = vZ0;
			// Each step eases zoomScale one fifth of the way and renders, giving a five-frame zoom
			// animation.
			for (int newI = 1; newI <= 5; newI++)
			{
				// mark zoom animation as running
				AppState.resizeNeeded = true;
				newVzer = viewer.boundsMinX + (dBpercentScaleIncrement * (double) newI);
				// Set before the bounds are computed, because the render call below reads it.
				AppState.zoomLevel = newVzer;
				// recalculate scaling update values as done initially
				if (viewer.displayOrientation <= 4)  // orientations 1 to 4
				{
					viewer.widthRatio =
						(double) viewer.panelWidth / (double) ImageCanvas.imageWidth;
					viewer.heightRatio =
						(double) viewer.panelHeight / (double) ImageCanvas.imageHeight;
					// baseScale references to default fitting scale to fill canvas with valid image pixels
					ImageCanvas.baseScale = Math.min(viewer.widthRatio, viewer.heightRatio);
					// horiz. and vertical extent scaled to the current step's zoom factor:
					adjHX = ImageCanvas.baseScale * newVzer * (double) ImageCanvas.imageWidth;
					adjVX = ImageCanvas.baseScale * newVzer * (double) ImageCanvas.imageHeight;
					// horiz. and vertical extent scaled to the previous step's zoom factor:
					presumVX = ImageCanvas.baseScale * updateVzer * (double) ImageCanvas.imageWidth;
					presumHX = ImageCanvas.baseScale * updateVzer * (double) ImageCanvas.imageHeight;
				}
				else  // orientations 5 to 8
				{
					viewer.widthRatio =
						(double) viewer.panelWidth / (double) ImageCanvas.imageHeight;
					viewer.heightRatio =
						(double) viewer.panelHeight / (double) ImageCanvas.imageWidth;
					// baseScale references to default fitting scale to fill canvas with valid image pixels
					ImageCanvas.baseScale = Math.min(viewer.widthRatio, viewer.heightRatio);
					// horiz. and vertical extent scaled to the current step's zoom factor:
					adjHX = ImageCanvas.baseScale * newVzer * (double) ImageCanvas.imageHeight;
					adjVX = ImageCanvas.baseScale * newVzer * (double) ImageCanvas.imageWidth;
					// horiz. and vertical extent scaled to the previous step's zoom factor:
					presumVX = ImageCanvas.baseScale * updateVzer * (double) ImageCanvas.imageHeight;
					presumHX = ImageCanvas.baseScale * updateVzer * (double) ImageCanvas.imageWidth;
				}
				// image size relative to viewport size (current step)
				idleVS = adjHX / (double) viewer.panelWidth;
				idleHS = adjVX / (double) viewer.panelHeight;
				// image size relative to viewport size (previous step)
				presumVX = presumVX / (double) viewer.panelWidth;
				presumHX = presumHX / (double) viewer.panelHeight;
				// set size of image origin relative to viewport in pixels
				offSx = 0.5 * (viewer.panelWidth - adjHX);
				offSy = 0.5 * (viewer.panelHeight - adjVX);
				// set mapping from pointer position to actual pixels in main image
				aP1i = mrvX / presumVX;
				aP2i = actualMrvYmax / presumHX;
				// shift of the view center towards the click position
				final double modXstride = 1.0 - updateVzer / newVzer;
				mSx = modXstride * aP1i;
				mSy = modXstride * aP2i;
				// potential new center positions:
				newOffX = viewer.panX + mSx;
				newOffY = viewer.panY + mSy;
				// determine greatest permissible displacements relative to the current zoom level
				lboundVar1 = -0.5 / idleVS;
				uboundVar1 = -0.5 / idleHS;
				lboundVar2 = (offSx - 0.5 * viewer.panelWidth) / (double) viewer.panelWidth;
				uboundVar2 = (offSy - 0.5 * (double) viewer.panelHeight) / (double) viewer.panelHeight;
				lloBound = lboundVar1 - (lboundVar2 / idleVS);
				luoBound = uboundVar1 - (uboundVar2 / idleHS);
				// set new x,y normalized positional offsets if permitted
				if (luoBound <= 0) newOffY = 0;
				else if (newOffY > luoBound) newOffY = luoBound;
				else if (-newOffY > luoBound) newOffY = -luoBound;
				if (lloBound <= 0) newOffX = 0; // prevent changes in positional shift
				else if (newOffX > lloBound) newOffX = lloBound;
				else if (-newOffX > lloBound) newOffX = -lloBound;
				viewer.panX = newOffX;
				viewer.panY = newOffY;
				// The zoom this step reached becomes the "previous" zoom for the next step's pan
				// shift.
				updateVzer = AppState.zoomLevel;
				viewer.display();
			}
		}
		// Flags are cleared only after the animation, so scroll events fired meanwhile are not
		// taken as user pans.
		AppState.defaultZoom = true;
		viewer.stopped = false;
		viewer.syncScrollBars = false;
		// Percentage is shown against the fit scale, so 100% means one image pixel per screen
		// pixel.
		viewer.zoomInfo = "ZOOM: " + TalbeVik.zoomFormat.format(ImageCanvas.baseScale * AppState.zoomLevel * 100.0) + "%";
		viewer.display();
		// Schedules a full render after the quick frame displays.
		viewer.startTimer(0);
	}
}
