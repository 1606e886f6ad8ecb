/*
 * Shows an image in a Swing panel, scaled to fit the scroll pane's viewport and multiplied by a
 * user zoom, and draws region outlines over it. The constructor starts a background loop that
 * wakes about every 20 ms and reads flags shared through AppState. When the orientation changes it
 * reorients the source with resampleImage. When a redraw is due it recomputes the layout with
 * updateLayout, runs an ImageResampleWorker on a single-thread executor and waits for it to
 * finish. paintComponent draws displayImage centred at offsetX/offsetY and maps box coordinates to
 * the screen by fitScale*userZoom. Mouse events hand zoom work to another executor and push cursor
 * and pixel readouts to the status label through invokeLater.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ImageViewPanel extends JPanel implements
		MouseListener, MouseMotionListener, Runnable {

	/**
	 * Left margin that centres the displayed image when it is narrower than the viewport, and 0
	 * otherwise. updateLayout, paintComponent and mouseMoved each recompute it with the same rule.
	 */
	private static int offsetX;
	private static int offsetY;
	/**
	 * On-screen size in pixels, equal to (int)(fitScale * userZoom * imageWidth), and likewise for
	 * the height below.
	 */
	public static int displayWidth;
	public static int displayHeight;
	/**
	 * The image being shown and sampled for the pixel readout. While it is null the loop only
	 * repaints.
	 */
	public static BufferedImage sourceImage;
	public BufferedImage displayImage;

	public static String sourceName;
	public static String resampleMode;

	/**
	 * Ratio of viewport size to image size on each axis. The smaller of the two becomes fitScale.
	 */
	double fitScaleX;
	double fitScaleY;
	Dimension viewDimension;
	/**
	 * Area the image is fitted into. When zoomed in and the image overflows, the scrollbar
	 * thickness is added back.
	 */
	public static int viewportWidth;
	public static int viewportHeight;

	/**
	 * Set from outside to ask for a delayed re-render. The loop turns it into an animating
	 * countdown that starts at 50.
	 */
	public boolean refitPending = false;
	/**
	 * Set by mouseClicked. While it is true, further clicks are ignored.
	 */
	boolean clickBusy = false;
	
	/**
	 * fitScale is the fit-to-viewport factor. appliedScale is the last fitScale the loop acted on,
	 * so that a difference between them signals a resize.
	 */
	public static double fitScale = 1;
	public static double appliedScale = 1;
	/**
	 * Layout dimensions of the image. The loop swaps them when an orientation code above 4
	 * exchanges the axes.
	 */
	public static int imageWidth;
	public static int imageHeight;

	/**
	 * Passed to resampleImage as its width and height arguments.
	 */
	public static int refX;
	public static int refY;
	int pendingX;
	int pendingY;

	/**
	 * Current orientation code of sourceImage. A value of 1 means unrotated; otherwise it equals
	 * stepCount after a forward resample.
	 */
	public int frameIndex;
	/**
	 * vScrollbarHeight holds the horizontal scrollbar's height and hScrollbarWidth holds the
	 * vertical scrollbar's width. Each is added to the viewport dimension it crosses.
	 */
	public int vScrollbarHeight;
	public int hScrollbarWidth;

	/**
	 * Kept by mouseEntered and mouseExited. It gates the readout in mouseMoved and the status
	 * refresh in updateLayout.
	 */
	private boolean mouseInside;
	
	String hintText;
	String cursorText;
	/**
	 * zoomText is built in updateLayout, and cursorText and pixelText in mouseMoved.
	 */
	String zoomText;
	String pixelText;

	private Point lastMousePoint;
	private double mouseImageX;
	private double mouseImageY;
	private int pixelX;
	private int pixelY;

	int pendingIndex;

	/**
	 * valueScale multiplies samples when readoutFormat is 4 or more. readoutMode 1 reads one band
	 * and 3 reads three bands labelled R, G and B; any other value leaves pixelText unchanged.
	 */
	float valueScale;
	int readoutMode;

	/**
	 * Chooses the number format for the readout: 0 uses intFormat, 1 or 2 uses coordFormat, 3 uses
	 * sciFormat, and 4 or more uses valueFormat with scaling.
	 */
	public static int readoutFormat;
	/**
	 * Orientation code from 1 to 8 used by the loop, where values above 4 swap width and height.
	 */
	public static int stepCount;

	/**
	 * Hints applied to each paint. They start as nearest-neighbour and loadImage replaces them
	 * based on the mode.
	 */
	private RenderingHints renderHints;
	/**
	 * A single thread, so ImageResampleWorker tasks run one after another, and scheduleRender
	 * cancels an unfinished one first.
	 */
	private ExecutorService alignExecutor = Executors
			.newSingleThreadExecutor();
	ImageResampleWorker renderTask;

	/**
	 * Clearing running ends the loop after its current tick, and finished then becomes true.
	 */
	public boolean running;
	public boolean finished;
	public boolean animating;

	/**
	 * Tick counter for the delayed analysis. startProgress seeds it and analysis starts once it
	 * passes 50, so a higher seed means a shorter delay.
	 */
	int stepCounter = 0;

	boolean progressPending = false;
	boolean progressActive = false;
	/**
	 * True while paintComponent is drawing.
	 */
	boolean painting = false;
	boolean drawingSelection = false;

	/**
	 * Separate single threads for click-driven zoom work and for image loading, so neither queues
	 * behind rendering.
	 */
	private ExecutorService clickExecutor = Executors
			.newSingleThreadExecutor();

	private ExecutorService loadExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * Sets up fast, non-smoothing hints and a black background, then starts the render loop on a
	 * new thread running this panel. The loop can run before the caller has finished setting up,
	 * which is why it checks sourceImage for null.
	 */
	public ImageViewPanel(boolean doubleBuffered) {
		super(doubleBuffered);
		setForeground(Color.BLACK);
		setBackground(Color.BLACK);

		renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);		
		renderHints.put(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		renderHints.put(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		renderHints.put(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_SPEED);
		renderHints.put(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_DISABLE);

		this.mouseInside = false;

		this.running = true;
		this.finished = false;

		// Lets the loop act as soon as an image is present.
		AppState.renderEnabled = true;
		AppState.paused = false;

		new Thread(this).start();
	}

	/**
	 * Arms the delayed analysis trigger. For example, a seed of 50 fires on the second painting
	 * tick, and a seed of 25 fires on the 27th, about half a second later.
	 */
	public void startProgress(int v) {
		progressPending = true;
		stepCounter = v;
		progressActive = true;
	}

	/**
	 * Disarms the trigger so no analysis starts.
	 */
	public void resetProgress() {
		progressPending = false;
		stepCounter = 0;
		progressActive = false;
	}

	/**
	 * Render loop. Each tick it handles an orientation change, refreshes the layout, re-renders
	 * when asked, debounces size changes, repaints and advances the analysis countdown. It blocks
	 * while a render runs, so ticks stop during rendering.
	 */
	public void run() {

		Runnable sizeTask;
		// Ticks since the last refit request or fitScale change. A re-render happens once it
		// exceeds 100.
		int lockTimeout = 0;
		animating = false;

		while (running) {

			try {

				// Paces the loop at about 50 ticks per second. An interrupt is only printed and
				// does not stop the loop; only clearing running does.
				Thread.sleep(20);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			// Does work only when not paused, rendering is enabled and an image exists. With no
			// image it just repaints so the panel clears.
			if (!AppState.paused && AppState.renderEnabled
					&& sourceImage != null) {

				// An orientation change is pending. paintComponent skips the image until the flag
				// is cleared below.
				if (AppState.scaleChanged) {

					// Codes 5 to 8 exchange the axes. For example, a 400x300 image becomes
					// 300x400.
					if (stepCount > 4) {

						int temp = imageWidth;
						imageWidth = imageHeight;
						imageHeight = temp;
					}

					// Toggles between unrotated and stepCount. From 1 it applies stepCount
					// forward; from stepCount it applies the inverse back to 1, unless the rotate
					// checkbox is selected. If neither case matches, the image is left as it is,
					// but a redraw still follows.
					if (frameIndex == 1) {

						frameIndex = stepCount;

						sourceImage = resampleImage(
								sourceImage, stepCount, refX,
								refY, false);

						sizeTask = null;

					} else if (frameIndex == stepCount
							&& !(TalbeVik.rotateCheckBox)
									.isSelected()) {

						frameIndex = 1;

						sourceImage = resampleImage(
								sourceImage, stepCount, refX,
								refY, true);

						sizeTask = null;
					}
					// The reoriented image needs a new display rendering.
					AppState.redrawRequested = true;

					// In scale-to-fit mode the zoom returns to 1 before the redraw.
					if (TalbeVik.scaleToFitToggle.isSelected()) {

						resetZoom();
					}
				}
				// Runs every tick, so fitScale follows the viewport as the window is resized.
				updateLayout(false);

				// A reload or redraw resizes the canvas on the event thread and renders at the
				// current display size. The loop then waits in 5 ms steps and arms analysis with
				// the short delay. The flags are cleared only after the render is done.
				if (AppState.reloadRequested | AppState.redrawRequested) {

					sizeTask = new CanvasSizeTask(this);
					SwingUtilities.invokeLater(sizeTask);
					scheduleRender(sourceImage, displayWidth,
							displayHeight, AppState.reloadRequested);

					// renderTask was just assigned by scheduleRender, so it is not null.
					// Interrupts here are swallowed and the wait continues.
					while (!renderTask.isDone()) {

						try {

							Thread.sleep(5);

						} catch (InterruptedException e) {

						}
					}
					startProgress(50);

					AppState.reloadRequested = false;
					AppState.redrawRequested = false;
					AppState.scaleChanged = false;
				}
				// A refit request starts the countdown at 50, so the re-render follows 51 ticks
				// later, about one second.
				if (refitPending) {

					lockTimeout = 50;
					animating = true;
					refitPending = false;
				}
				// A changed fitScale restarts the countdown at 0. While the user keeps resizing,
				// it is reset every tick, and the render happens only after about two seconds with
				// no further change.
				if (fitScale != appliedScale) {

					lockTimeout = 0;
					animating = true;
					appliedScale = fitScale;
				}
				if (animating) {

					if (lockTimeout > 100) {

						// Once the debounce expires, the loop resizes the canvas and renders
						// without the reload flag. It then arms analysis with the longer delay.
						sizeTask = new CanvasSizeRetryTask(this);
						SwingUtilities
								.invokeLater(sizeTask);

						scheduleRender(sourceImage, displayWidth,
								displayHeight, false);
						while (!renderTask.isDone()) {

							try {

								Thread.sleep(5);

							} catch (InterruptedException e) {

							}
						}
						startProgress(25);
						animating = false;
					}
					lockTimeout++;
				}

				// Both branches repaint. Only the second advances the analysis countdown, so
				// skipPaint holds analysis back.
				if (AppState.skipPaint) {

					this.repaint();

				} else {

					this.repaint();

					if (progressPending && progressActive) {

						// Trace with a seed of 50: the first tick checks 50, which is not above
						// 50, and increments to 51. The next tick sees 51, turns autoFit off,
						// starts analysis and disarms.
						if (stepCounter > 50) {
							AppState.autoFit = false;

							startAnalysis();

							progressActive = false;
							progressPending = false;
						}
						stepCounter++;
					}
				}
			} else if (sourceImage == null) {

				this.repaint();
			}
		}

		// Signals that the loop has exited.
		finished = true;
	}

	/**
	 * Recomputes viewport size, fitScale, snapped zoom, display size, centring offsets and zoom
	 * text. For example, an 800x600 viewport and a 1600x900 image give fitScaleX 0.5 and fitScaleY
	 * 0.667. fitScale is then 0.5, the display size is 800x450, offsetY is 75 and offsetX is 0.
	 */
	public void updateLayout(boolean refreshCanvas) {

		vScrollbarHeight = TalbeVik.hScrollBar
				.getHeight();
		hScrollbarWidth = TalbeVik.vScrollBar
				.getWidth();

		// At fit or below the viewport is used as it is. When zoomed in and the image overflows an
		// axis, the scrollbar thickness is added back, so fitScale is measured as if that
		// scrollbar were absent and does not change when scrollbars appear.
		if (AppState.userZoom < 1.001) {

			viewportWidth = TalbeVik.scrollPane
					.getViewport().getWidth();

			viewportHeight = TalbeVik.scrollPane
					.getViewport().getHeight();

		} else {

			if (displayWidth > TalbeVik.scrollPane
					.getViewport().getWidth()) {

				viewportWidth = TalbeVik.scrollPane
						.getViewport().getWidth()
						+ hScrollbarWidth;

			} else {

				viewportWidth = TalbeVik.scrollPane
						.getViewport().getWidth();
			}

			if (displayHeight > TalbeVik.scrollPane
					.getViewport().getHeight()) {

				viewportHeight = TalbeVik.scrollPane
						.getViewport().getHeight()
						+ vScrollbarHeight;

			} else {

				viewportHeight = TalbeVik.scrollPane
						.getViewport().getHeight();
			}
		}
		fitScaleX = (double) viewportWidth / (double) imageWidth;
		fitScaleY = (double) viewportHeight
				/ (double) imageHeight;
		fitScale = Math.min(fitScaleX, fitScaleY);

		// When the zoom differs from 1 by more than 1%, the effective scale fitScale*userZoom is
		// snapped to the preset with the smallest relative error. For example, with fitScale 0.5
		// and userZoom 3.1 the effective scale is 1.55. Against presets 1.5 and 2.0 the errors are
		// 0.033 and 0.225, so userZoom becomes 1.5/0.5 = 3.0.
		if (AppState.renderEnabled
				& (AppState.userZoom < 0.99 | AppState.userZoom > 1.01)) {

			int bestIndex = -1;
			double bestDiff = Double.MAX_VALUE;

			for (int index = 0; index < TalbeVik.zoomLevels.length; index++) {

				double absError = Math
						.abs((AppState.userZoom * fitScale - TalbeVik.zoomLevels[index])
								/ TalbeVik.zoomLevels[index]);

				if (absError < bestDiff) {
					bestDiff = absError;
					bestIndex = index;
				}
			}
			// While hidden, the zoom is left unsnapped. bestIndex stays -1 only if no preset
			// produced a finite error, for example when the list is empty.
			if (!AppState.hidden) {

				if (bestIndex != -1) {

					AppState.userZoom = TalbeVik.zoomLevels[bestIndex]
							/ fitScale;
				}
			}
		}
		// Truncated to whole pixels, so 0.5 * 1 * 1001 gives 500.
		displayWidth = (int) (fitScale * AppState.userZoom * imageWidth);
		displayHeight = (int) (fitScale * AppState.userZoom * imageHeight);

		if (viewportHeight > displayHeight) {

			offsetY = (int) (0.5 * (viewportHeight - displayHeight));

		} else {

			offsetY = 0;
		}
		if (viewportWidth > displayWidth) {

			offsetX = (int) (0.5 * (viewportWidth - displayWidth));

		} else {

			offsetX = 0;
		}
		// Effective scale as a percentage. For example, 0.5 * 3.0 gives 150%.
		zoomText = "ZOOM: "
				+ TalbeVik.zoomFormat
						.format(fitScale * AppState.userZoom * 100.0)
				+ "%";

		// Refreshes the status label on the event thread only while the pointer is over a loaded
		// image.
		if (sourceImage != null & displayImage != null & mouseInside) {

			SwingUtilities.invokeLater(new StatusLabelWhiteTask(this));
		}
		// Only resetZoom asks for the canvas to be resized here.
		if (refreshCanvas) {

			SwingUtilities.invokeLater(new CanvasSizeRefreshTask(this));
		}
	}

	/**
	 * Reorients an image by the orientation code. It first remaps the stored boxes through
	 * applyOrientation. It then passes the forward matrix and its inverse, as projective frames,
	 * to a ResamplingWorker on the shared resample executor, and polls every 50 ms until the
	 * worker is done. It returns the image that the worker puts in slot 1 of its parameter array,
	 * or null if interrupted while waiting.
	 */
	BufferedImage resampleImage(BufferedImage image,
			int orientation, int width, int height, boolean inverse) {

		AffineTransform transform = orientationTransform(
				orientation, width, height, inverse);

		// Refreshes the layout before the boxes are remapped.
		updateLayout(false);
		applyOrientation(orientation, inverse);

		double[] matrix = new double[6];
		double[][] reference = new double[3][3];
		Object[] moduleParameters = new Object[47];
		double[][] matrixA = new double[3][3];
		Object[] refFrame = new Object[13];
		double[][] matrixB = new double[3][3];
		Object[] invFrame = new Object[13];
		double[][] transformMatrix = new double[3][3];
		Object[][][] metas = new Object[1][1][12];
		ResamplingWorker resampleWorker;
		BufferedImage resampledImage = null;

		String alignmentMode = "referenceFrameString";
		Object warpResults = null;

		boolean computePsfImages = false;
		String psfGroupingMode = null;
		double psfGroupingTolerance = 1;
		double minStarCertainty = 1;
		boolean devMode = false;
		String interpMethod = TalbeVik.filterNames[0];
		String pixelMathExpression = TalbeVik.methodNames[0];

		// getMatrix yields [m00, m10, m01, m11, m02, m12], which is copied into a row-major 3x3
		// homogeneous matrix. For code 6 with height H, this gives rows [0,-1,H], [1,0,0],
		// [0,0,1], mapping (x,y) to (H-y, x).
		transform.getMatrix(matrix);
		matrixA[0][0] = matrix[0];
		matrixA[0][1] = matrix[2];
		matrixA[0][2] = matrix[4];
		matrixA[1][0] = matrix[1];
		matrixA[1][1] = matrix[3];
		matrixA[1][2] = matrix[5];

		matrixA[2][0] = 0;
		matrixA[2][1] = 0;
		matrixA[2][2] = 1;
		transformMatrix = MatrixOperations.invertMatrix(matrixA);

		// Each frame stores a kind, the image width and height, and a 3x3 matrix at index 4. The
		// forward matrix goes in one frame and its inverse in the other.
		refFrame[0] = "projective";
		refFrame[1] = image.getWidth();
		refFrame[2] = image.getHeight();
		refFrame[4] = matrixA;
		matrixA = null;

		invFrame[0] = "projective";
		invFrame[1] = image.getWidth();
		invFrame[2] = image.getHeight();
		invFrame[4] = transformMatrix;
		matrixB = null;

		// Only these slots of the single metadata entry are filled; the rest stay null.
		metas[0][0][6] = image.getWidth();
		metas[0][0][7] = image.getHeight();
		metas[0][0][8] = refFrame;
		metas[0][0][9] = invFrame;
		metas[0][0][2] = alignmentMode;
		metas[0][0][3] = null;
		metas[0][0][4] = true;
		metas[0][0][5] = null;
		matrix = null;
		reference = null;
		warpResults = null;

		// The input image goes in slot 1, which is the same slot read back for the output.
		moduleParameters[1] = image;

		resampleWorker = new ResamplingWorker(moduleParameters, metas,
				0, pixelMathExpression, interpMethod, computePsfImages,
				minStarCertainty, psfGroupingMode, devMode,
				psfGroupingTolerance, false, "rectilinearProjection",
				"getComposition", false, 0.0, false, -1);

		metas = null;

		AppState.resampleExecutor.submit(resampleWorker);

		// An interrupt here cancels the worker and returns null, so the caller receives no image.
		while (!resampleWorker.isDone()) {

			try {

				Thread.sleep(50);

			} catch (InterruptedException e) {

				resampleWorker.cancel(true);
				resampleWorker = null;

				return null;
			}
		}
		// If get fails, moduleParameters remains the input array. Slot 1 then still holds the
		// original image, so the image comes back unchanged. An execution failure also shows an
		// error dialog.
		try {

			moduleParameters = (Object[]) resampleWorker.get();

		} catch (InterruptedException e) {

		} catch (ExecutionException e) {

			WorkerErrorDialog.showWorkerError(e,
					new String("AlignAndResampler"));
		} catch (CancellationException e) {

		}
		resampleWorker = null;
		resampledImage = (BufferedImage) moduleParameters[1];

		return resampledImage;
	}

	/**
	 * Moves the stored region boxes into the new orientation using the full-image size in
	 * AppState. lastOrientation records the orientation already applied, so a repeated call does
	 * not transform the boxes twice.
	 */
	private void applyOrientation(int orientation, boolean inverse) {

		// With a zero image dimension there is nothing to map, and lastOrientation stays
		// unchanged.
		if (AppState.imgWidth == 0 | AppState.imgHeight == 0) {

			return;
		}
		// An inverse always returns to code 1, so it is skipped if the boxes are already there.
		if (inverse) {

			if (AppState.lastOrientation == 1) {

				return;
			}
			AppState.lastOrientation = 1;

		} else {

			if (AppState.lastOrientation == orientation) {

				return;
			}
			AppState.lastOrientation = orientation;
		}
		AffineTransform transform = orientationTransform(
				orientation, AppState.imgWidth, AppState.imgHeight,
				inverse);

		double[] matrix = new double[6];

		// Each area box holds its x range in [4] and [5] and its y range in [6] and [7]. Both
		// corners are transformed, then the values are reordered so [4] and [6] hold the minimums.
		// For example, a left-right mirror with width 100 maps x from 10..30 to 90..70, which is
		// stored as 70..90.
		if (AppState.areaBoxes != null) {

			transform.getMatrix(matrix);

			for (int index = 0; index < AppState.areaBoxes
					.size(); index++) {

				double[] bounds = (double[]) AppState.areaBoxes
						.get(index);

				double ux = matrix[0] * bounds[4]
						+ matrix[2] * bounds[6] + matrix[4];
				double uy = matrix[1] * bounds[4]
						+ matrix[3] * bounds[6] + matrix[5];

				double vx = matrix[0] * bounds[5]
						+ matrix[2] * bounds[7] + matrix[4];
				double vy = matrix[1] * bounds[5]
						+ matrix[3] * bounds[7] + matrix[5];

				if (vx < ux) {

					double temp = vx;
					vx = ux;
					ux = temp;
				}
				if (vy < uy) {

					double temp = vy;
					vy = uy;
					uy = temp;
				}

				bounds[4] = ux;
				bounds[5] = vx;
				bounds[6] = uy;
				bounds[7] = vy;
				bounds = null;
			}
		}

		// The current outline and the previous outline are remapped only outside box-drawing mode,
		// and only when an outline exists. Results are rounded to whole pixels.
		if (!AppState.boxDrawingEnabled
				& AppState.hasRegionOutline) {

			transform.getMatrix(matrix);

			double ux = matrix[0] * AppState.boxX1
					+ matrix[2] * AppState.boxY1 + matrix[4];
			double uy = matrix[1] * AppState.boxX1
					+ matrix[3] * AppState.boxY1 + matrix[5];
			double vx = matrix[0] * AppState.boxX2
					+ matrix[2] * AppState.boxY2 + matrix[4];
			double vy = matrix[1] * AppState.boxX2
					+ matrix[3] * AppState.boxY2 + matrix[5];

			if (vx < ux) {

				double temp = vx;
				vx = ux;
				ux = temp;
			}
			if (vy < uy) {

				double temp = vy;
				vy = uy;
				uy = temp;
			}
			AppState.boxX1 = (int) Math.round(ux);
			AppState.boxX2 = (int) Math.round(vx);
			AppState.boxY1 = (int) Math.round(uy);
			AppState.boxY2 = (int) Math.round(vy);

			ux = matrix[0] * AppState.prevBoxX1
					+ matrix[2] * AppState.prevBoxY1 + matrix[4];
			uy = matrix[1] * AppState.prevBoxX1
					+ matrix[3] * AppState.prevBoxY1 + matrix[5];
			vx = matrix[0] * AppState.prevBoxX2
					+ matrix[2] * AppState.prevBoxY2 + matrix[4];
			vy = matrix[1] * AppState.prevBoxX2
					+ matrix[3] * AppState.prevBoxY2 + matrix[5];

			if (vx < ux) {

				double temp = vx;
				vx = ux;
				ux = temp;
			}
			if (vy < uy) {

				double temp = vy;
				vy = uy;
				uy = temp;
			}
			AppState.prevBoxX1 = (int) Math.round(ux);
			AppState.prevBoxX2 = (int) Math.round(vx);
			AppState.prevBoxY1 = (int) Math.round(uy);
			AppState.prevBoxY2 = (int) Math.round(vy);

			ux = uy = vx = vy = 0;
			matrix = null;
			transform = null;
		}
	}

	/**
	 * Whichever branch runs, a new ImageResampleWorker for the given size is submitted. An
	 * unfinished one is cancelled first, so only the newest render's result is wanted. Because the
	 * executor has one thread, the new task waits until the cancelled one leaves the thread.
	 */
	private void scheduleRender(BufferedImage image, int width,
			int height, boolean notifyOnDone) {

		if (renderTask == null) {
			renderTask = new ImageResampleWorker(this, image, width,
					height, notifyOnDone);
			alignExecutor.submit(renderTask);

		} else if (!renderTask.isDone()) {

			renderTask.cancel(true);
			renderTask = null;

			renderTask = new ImageResampleWorker(this, image, width,
					height, notifyOnDone);
			alignExecutor.submit(renderTask);

		} else {

			renderTask = null;
			renderTask = new ImageResampleWorker(this, image, width,
					height, notifyOnDone);
			alignExecutor.submit(renderTask);
		}
	}

	/**
	 * Recomputes the viewport size and offsets with the same rules as updateLayout, because a
	 * paint can follow a resize before the loop's next tick. It then draws displayImage scaled to
	 * the display size, followed by whichever overlay the AppState flags select. Box coordinates
	 * map to the screen as (int)(value * fitScale * userZoom) + offset.
	 */
	public void paintComponent(Graphics graphics) {

		super.paintComponent(graphics);

		if (!AppState.hidden) {

			painting = true;

			// The image is not drawn while an orientation change is pending, so a mismatched
			// display rendering is never shown.
			if (displayImage != null && !AppState.scaleChanged) {

				Graphics2D graphics2d = (Graphics2D) graphics;
				graphics2d.setRenderingHints(renderHints);

				vScrollbarHeight = TalbeVik.hScrollBar
						.getHeight();
				hScrollbarWidth = TalbeVik.vScrollBar
						.getWidth();

				if (AppState.userZoom < 1.001) {

					viewportWidth = TalbeVik.scrollPane
							.getViewport().getWidth();

					viewportHeight = TalbeVik.scrollPane
							.getViewport().getHeight();

				} else {

					if (displayWidth > TalbeVik.scrollPane
							.getViewport().getWidth()) {

						viewportWidth = TalbeVik.scrollPane
								.getViewport().getWidth()
								+ hScrollbarWidth;

					} else {

						viewportWidth = TalbeVik.scrollPane
								.getViewport().getWidth();
					}

					if (displayHeight > TalbeVik.scrollPane
							.getViewport().getHeight()) {

						viewportHeight = TalbeVik.scrollPane
								.getViewport().getHeight()
								+ vScrollbarHeight;

					} else {

						viewportHeight = TalbeVik.scrollPane
								.getViewport().getHeight();
					}
				}

				if (viewportHeight > displayHeight) {

					offsetY = (int) (0.5 * (viewportHeight - displayHeight));

				} else {

					offsetY = 0;
				}

				if (viewportWidth > displayWidth) {

					offsetX = (int) (0.5 * (viewportWidth - displayWidth));

				} else {

					offsetX = 0;
				}
				if (displayImage == null) {
					return;
				}

				graphics2d.drawImage(displayImage, offsetX, offsetY,
						displayWidth, displayHeight, this);

				// With an analysis runner and box drawing off, the current box is drawn. For
				// example, boxX1 200, fitScale 0.5, userZoom 1 and offsetX 75 give a left edge of
				// 175. Edges are put in order, then the right and bottom are clamped to the last
				// displayed pixel.
				if (AppState.analysisRunner != null &
						!AppState.boxDrawingEnabled) {

					AppState.rectLeft = (int) (AppState.boxX1
							* fitScale * AppState.userZoom)
							+ offsetX;
					AppState.rectRight = (int) (AppState.boxX2
							* fitScale * AppState.userZoom)
							+ offsetX;
					AppState.rectTop = (int) (AppState.boxY1
							* fitScale * AppState.userZoom)
							+ offsetY;
					AppState.rectBottom = (int) (AppState.boxY2
							* fitScale * AppState.userZoom)
							+ offsetY;

					if (AppState.rectRight < AppState.rectLeft) {

						float temp = AppState.rectRight;
						AppState.rectRight = AppState.rectLeft;
						AppState.rectLeft = temp;
					}
					if (AppState.rectBottom < AppState.rectTop) {

						float temp = AppState.rectBottom;
						AppState.rectBottom = AppState.rectTop;
						AppState.rectTop = temp;
					}
					if (AppState.rectRight - offsetX >= displayWidth) {

						AppState.rectRight = displayWidth + offsetX - 1;
					}
					if (AppState.rectBottom - offsetY >= displayHeight) {

						AppState.rectBottom = displayHeight + offsetY - 1;
					}
					AppState.rectWidth = AppState.rectRight - AppState.rectLeft;
					AppState.rectHeight = AppState.rectBottom - AppState.rectTop;

					// Saves the box so later paints without a runner can still draw it from the
					// prev values.
					AppState.prevBoxX1 = AppState.boxX1;
					AppState.prevBoxX2 = AppState.boxX2;
					AppState.prevBoxY1 = AppState.boxY1;
					AppState.prevBoxY2 = AppState.boxY2;

					AppState.hasRegionOutline = true;

					graphics2d.setColor(Color.GREEN);
					graphics2d.drawRect((int) AppState.rectLeft,
							(int) AppState.rectTop, (int) AppState.rectWidth,
							(int) AppState.rectHeight);

				} else if (!AppState.showAllRegions &&
						!AppState.boxDrawingEnabled &&
						AppState.hasRegionOutline &&

						!AppState.mode.equals(TalbeVik.stateNames[3]) &&
						!AppState.mode.equals(TalbeVik.stateNames[4])) {

					// Draws the saved outline only when a row is selected and that row's column 1
					// contains labels[0].
					if (AppState.selectedRow != -1
							&& ((String) AppState.frameRows[AppState.selectedRow][1])
									.contains(TalbeVik.labels[0])) {

						AppState.rectLeft = (int) (AppState.prevBoxX1
								* fitScale * AppState.userZoom)
								+ offsetX;
						AppState.rectRight = (int) (AppState.prevBoxX2
								* fitScale * AppState.userZoom)
								+ offsetX;
						AppState.rectTop = (int) (AppState.prevBoxY1
								* fitScale * AppState.userZoom)
								+ offsetY;
						AppState.rectBottom = (int) (AppState.prevBoxY2
								* fitScale * AppState.userZoom)
								+ offsetY;

						if (AppState.rectRight < AppState.rectLeft) {

							float temp = AppState.rectRight;
							AppState.rectRight = AppState.rectLeft;
							AppState.rectLeft = temp;
						}
						if (AppState.rectBottom < AppState.rectTop) {

							float temp = AppState.rectBottom;
							AppState.rectBottom = AppState.rectTop;
							AppState.rectTop = temp;
						}
						if (AppState.rectRight - offsetX >= displayWidth) {

							AppState.rectRight = displayWidth + offsetX - 1;
						}
						if (AppState.rectBottom - offsetY >= displayHeight) {

							AppState.rectBottom = displayHeight + offsetY - 1;
						}
						AppState.rectWidth = AppState.rectRight - AppState.rectLeft;
						AppState.rectHeight = AppState.rectBottom
								- AppState.rectTop;

						graphics2d.setColor(Color.GREEN);
						graphics2d.drawRect((int) AppState.rectLeft,
								(int) AppState.rectTop,
								(int) AppState.rectWidth,
								(int) AppState.rectHeight);
					}
				} else if (AppState.showAllRegions
						& !AppState.boxDrawingEnabled
						& AppState.hasRegionOutline) {

					AppState.rectLeft = (int) (AppState.prevBoxX1 * fitScale * AppState.userZoom)
							+ offsetX;
					AppState.rectRight = (int) (AppState.prevBoxX2
							* fitScale * AppState.userZoom)
							+ offsetX;
					AppState.rectTop = (int) (AppState.prevBoxY1 * fitScale * AppState.userZoom)
							+ offsetY;
					AppState.rectBottom = (int) (AppState.prevBoxY2
							* fitScale * AppState.userZoom)
							+ offsetY;

					if (AppState.rectRight < AppState.rectLeft) {

						float temp = AppState.rectRight;
						AppState.rectRight = AppState.rectLeft;
						AppState.rectLeft = temp;
					}
					if (AppState.rectBottom < AppState.rectTop) {

						float temp = AppState.rectBottom;
						AppState.rectBottom = AppState.rectTop;
						AppState.rectTop = temp;
					}
					if (AppState.rectRight - offsetX >= displayWidth) {

						AppState.rectRight = displayWidth + offsetX - 1;
					}
					if (AppState.rectBottom - offsetY >= displayHeight) {

						AppState.rectBottom = displayHeight + offsetY - 1;
					}
					AppState.rectWidth = AppState.rectRight - AppState.rectLeft;
					AppState.rectHeight = AppState.rectBottom - AppState.rectTop;

					graphics2d.setColor(Color.GREEN);
					graphics2d.drawRect((int) AppState.rectLeft,
							(int) AppState.rectTop,
							(int) AppState.rectWidth,
							(int) AppState.rectHeight);

					
				} else if (AppState.analysisRunner != null &
						AppState.boxDrawingEnabled) {

					if (AppState.areaBoxes != null) {

						for (int index = 0; index < AppState.areaBoxes
								.size(); index++) {

							double[] bounds = (double[]) AppState.areaBoxes
									.get(index);

							if (bounds[8] > 2) {

								graphics2d.setColor(Color.RED);

							} else if (bounds[8] > 1 && bounds[8] <= 2) {

								graphics2d.setColor(Color.YELLOW);

							} else if (bounds[8] <= 1) {

								graphics2d.setColor(Color.GREEN);
							}

							AppState.regionLeft = (int) (bounds[4]
									* fitScale * AppState.userZoom)
									+ offsetX;
							AppState.regionRight = (int) (bounds[5]
									* fitScale * AppState.userZoom)
									+ offsetX;
							AppState.regionTop = (int) (bounds[6]
									* fitScale * AppState.userZoom)
									+ offsetY;
							AppState.regionBottom = (int) (bounds[7]
									* fitScale * AppState.userZoom)
									+ offsetY;

							if (AppState.regionRight - offsetX >= displayWidth) {

								AppState.regionRight = displayWidth
										+ offsetX - 1;
							}
							if (AppState.regionBottom - offsetY >= displayHeight) {

								AppState.regionBottom = displayHeight
										+ offsetY - 1;
							}
							AppState.regionWidth = AppState.regionRight
									- AppState.regionLeft;
							AppState.regionHeight = AppState.regionBottom
									- AppState.regionTop;

							bounds[0] = AppState.regionLeft;
							bounds[1] = AppState.regionTop;
							bounds[2] = AppState.regionWidth;
							bounds[3] = AppState.regionHeight;

							graphics2d.drawRect((int) bounds[0],
									(int) bounds[1], (int) bounds[2],
									(int) bounds[3]);
							bounds = null;
						}
					}
					AppState.rectLeft = (int) (AppState.boxX1
							* fitScale * AppState.userZoom)
							+ offsetX;
					AppState.rectRight = (int) (AppState.boxX2
							* fitScale * AppState.userZoom)
							+ offsetX;
					AppState.rectTop = (int) (AppState.boxY1
							* fitScale * AppState.userZoom)
							+ offsetY;
					AppState.rectBottom = (int) (AppState.boxY2
							* fitScale * AppState.userZoom)
							+ offsetY;

					if (AppState.rectRight - offsetX >= displayWidth) {

						AppState.rectRight = displayWidth + offsetX - 1;
					}
					if (AppState.rectBottom - offsetY >= displayHeight) {

						AppState.rectBottom = displayHeight + offsetY - 1;
					}
					AppState.rectWidth = AppState.rectRight - AppState.rectLeft;
					AppState.rectHeight = AppState.rectBottom - AppState.rectTop;

					graphics2d.setColor(Color.GREEN);
					graphics2d.drawRect((int) AppState.rectLeft,
							(int) AppState.rectTop, (int) AppState.rectWidth,
							(int) AppState.rectHeight);

				} else if (AppState.analysisRunner == null
						& AppState.boxDrawingEnabled) {

					if (AppState.areaBoxes != null) {

						for (int index = 0; index < AppState.areaBoxes
								.size(); index++) {

							double[] bounds = (double[]) AppState.areaBoxes
									.get(index);

							if (bounds[8] > 2) {

								graphics2d.setColor(Color.RED);

							} else if (bounds[8] > 1 && bounds[8] <= 2) {

								graphics2d.setColor(Color.YELLOW);

							} else if (bounds[8] <= 1) {

								graphics2d.setColor(Color.GREEN);
							}
							AppState.regionLeft = (int) (bounds[4]
									* fitScale * AppState.userZoom)
									+ offsetX;
							AppState.regionRight = (int) (bounds[5]
									* fitScale * AppState.userZoom)
									+ offsetX;
							AppState.regionTop = (int) (bounds[6]
									* fitScale * AppState.userZoom)
									+ offsetY;
							AppState.regionBottom = (int) (bounds[7]
									* fitScale * AppState.userZoom)
									+ offsetY;

							if (AppState.regionRight - offsetX >= displayWidth) {

								AppState.regionRight = displayWidth
										+ offsetX - 1;
							}
							if (AppState.regionBottom - offsetY >= displayHeight) {

								AppState.regionBottom = displayHeight
										+ offsetY - 1;
							}
							AppState.regionWidth = AppState.regionRight
									- AppState.regionLeft;
							AppState.regionHeight = AppState.regionBottom
									- AppState.regionTop;

							bounds[0] = AppState.regionLeft;
							bounds[1] = AppState.regionTop;
							bounds[2] = AppState.regionWidth;
							bounds[3] = AppState.regionHeight;

							graphics2d.drawRect((int) bounds[0],
									(int) bounds[1], (int) bounds[2],
									(int) bounds[3]);
							bounds = null;
						}
					}
				}
			}
			if (displayImage != null) {

				// A one-shot request to scroll to stored fractions of the scrollable range. For
				// example, fraction 0.5 with maximum 2000 and visible amount 800 sets the value to
				// 600.
				if (AppState.syncScrollbars) {

					int yValue = (int) (AppState.scrollFractionY * (TalbeVik.vScrollBar
							.getMaximum() - TalbeVik.vScrollBar
							.getVisibleAmount()));
					TalbeVik.vScrollBar.setValue(yValue);

					int xValue = (int) (AppState.scrollFractionX * (TalbeVik.hScrollBar
							.getMaximum() - TalbeVik.hScrollBar
							.getVisibleAmount()));
					TalbeVik.hScrollBar.setValue(xValue);

					AppState.syncScrollbars = false;
				}
			}
			painting = false;
		}
	}

	/**
	 * In any of modes 0 to 4, starts a new HistogramWorker and first cancels one that is still
	 * running. Mode 5 and any other mode start nothing.
	 */
	private void startAnalysis() {

		if (!AppState.mode.equals(TalbeVik.stateNames[5])) {

			if (AppState.mode.equals(TalbeVik.stateNames[0])
					| AppState.mode.equals(TalbeVik.stateNames[1])
					| AppState.mode.equals(TalbeVik.stateNames[2])
					| AppState.mode.equals(TalbeVik.stateNames[3])
					| AppState.mode.equals(TalbeVik.stateNames[4])) {

				if (AppState.histogramTask == null) {

					AppState.histogramTask = new HistogramWorker();
					AppState.histogramExecutor
							.submit(AppState.histogramTask);

				} else if (AppState.histogramTask != null) {

					if (AppState.histogramTask.isDone()) {

						AppState.histogramTask = new HistogramWorker();
						AppState.histogramExecutor
								.submit(AppState.histogramTask);

					} else if (!AppState.histogramTask.isDone()) {

						AppState.histogramTask.cancel(true);
						AppState.histogramTask = new HistogramWorker();
						AppState.histogramExecutor
								.submit(AppState.histogramTask);
					}
				}
			}
		}
	}

	/**
	 * Stops any running histogram task and drops it, so the next startAnalysis creates a new one.
	 */
	public void cancelAnalysis() {

		if (AppState.histogramTask != null) {

			if (!AppState.histogramTask.isDone()) {

				AppState.histogramTask.cancel(true);
			}
			AppState.histogramTask = null;
		}
	}

	/**
	 * Turns rendering off so the loop skips its work while the zoom changes. It resets the zoom if
	 * scale-to-fit is on, or once when a reset was requested. It then lays out with a canvas
	 * refresh, repaints, flags a redraw for the loop and turns rendering back on.
	 */
	public void resetZoom() {

		AppState.renderEnabled = false;

		if (TalbeVik.scaleToFitToggle.isSelected()) {

			AppState.userZoom = 1;

		} else if (!TalbeVik.scaleToFitToggle.isSelected()) {

		}
		if (AppState.resetZoomRequested) {

			AppState.userZoom = 1;
			AppState.resetZoomRequested = false;
		}
		updateLayout(true);
		repaint();

		AppState.redrawRequested = true;
		AppState.renderEnabled = true;
	}

	/** The render loop lays the image out again for the panel's current size and redraws it. */
	public void refresh() {
		AppState.redrawRequested = true;
	}

	/**
	 * Note the argument order: width, then name, then height. The image is loaded asynchronously
	 * on loadExecutor, while the hints are switched at once based on mode, which must not be null.
	 * The mode labels[13] gets antialiasing and bilinear smoothing; any other mode gets
	 * nearest-neighbour.
	 */
	public void loadImage(BufferedImage image, int width,
			String name, int height, String mode) {

		ImageViewPanel.sourceName = name;
		ImageViewPanel.resampleMode = mode;

		ImageLoadWorker loadWorker = new ImageLoadWorker(this, image,
				width, height);
		loadExecutor.submit(loadWorker);
		loadWorker = null;

		if (ImageViewPanel.resampleMode
				.equals(TalbeVik.labels[13])) {

			renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);			
			renderHints.put(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED);
			renderHints.put(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			renderHints.put(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_SPEED);
			renderHints.put(RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_DISABLE);

		} else {

			renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);			
			renderHints.put(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED);
			renderHints.put(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			renderHints.put(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_SPEED);
			renderHints.put(RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_DISABLE);
		}
	}

	/**
	 * Returns the transform for orientation codes 1 to 8, and treats any code outside that range
	 * as 1. The calls concatenate, so the last one applies to points first. For example, code 3
	 * rotates (x,y) to (-x,-y), then translates it to (width-x, height-y).
	 */
	public static AffineTransform orientationTransform(
			int orientation, int width, int height, boolean inverse) {

		AffineTransform transform = new AffineTransform();

		if (orientation < 1 || orientation > 8) {

			orientation = 1;
		}
		switch (orientation) {

		case 1: // Identity.
			break;

		// Maps (x,y) to (width-x, y).
		case 2: // Mirror left-right.
			transform.scale(-1, 1);
			transform.translate(-width, 0);
			break;

		case 3: // Rotate the image 180 degrees.
			transform.translate(width, height);
			transform.rotate(Math.PI);
			break;

		// Maps (x,y) to (x, height-y).
		case 4: // Mirror top-bottom.
			transform.scale(1, -1);
			transform.translate(0, -height);
			break;

		// Scaling first gives (-x,y), and rotating by -90 degrees then gives (y,x), so no
		// translation is needed.
		case 5: // Transpose (swap x and y).
			transform.rotate(-Math.PI / 2);
			transform.scale(-1, 1);
			break;

		// Maps (x,y) to (height-y, x).
		case 6: // Rotate the image 90 degrees clockwise.
			transform.translate(height, 0);
			transform.rotate(Math.PI / 2);
			break;

		// Traced, this maps (x,y) to (height-y, width-x).
		case 7: // Mirror and rotate by 90 degrees (transverse).
			transform.scale(-1, 1);
			transform.translate(-height, 0);
			transform.translate(0, width);
			transform.rotate(3 * Math.PI / 2);
			break;

		// Maps (x,y) to (y, width-x).
		case 8: // Rotate the image 90 degrees counterclockwise.
			transform.translate(0, width);
			transform.rotate(3 * Math.PI / 2);
			break;

		default:
			break;
		}
		// If the transform cannot be inverted, the forward transform is returned instead.
		if (inverse) {

			try {

				transform = transform.createInverse();

			} catch (NoninvertibleTransformException e) {
			}
		}
		return transform;
	}

	/**
	 * Returns the image itself when its colour model already matches the default screen
	 * configuration. Otherwise it returns a copy drawn into a screen-compatible image of the same
	 * size and transparency, so drawing it needs no colour conversion.
	 */
	static BufferedImage toCompatibleImage(BufferedImage image) {

		GraphicsConfiguration configuration = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();

		if (image.getColorModel().equals(configuration.getColorModel())) {
			return image;
		}
		BufferedImage compatibleImage = configuration
				.createCompatibleImage(image.getWidth(),
						image.getHeight(), image.getTransparency());
		Graphics2D g2d = compatibleImage.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();

		return compatibleImage;
	}

	@SuppressWarnings("static-access")
	public void mouseClicked(MouseEvent mouseEvent) {

		// A click is ignored while a reload, orientation change or redraw is pending, or while an
		// earlier click is still being handled.
		if (!(AppState.reloadRequested | AppState.scaleChanged
				| AppState.redrawRequested | clickBusy)) {
			
			cancelAnalysis();
			clickBusy = true;

			// Stops loop rendering and records the click position before ZoomWorker runs on its
			// own thread.
			AppState.renderEnabled = false;
			TalbeVik.lastClickX = mouseEvent.getX();
			TalbeVik.lastClickY = mouseEvent.getY();

			ZoomWorker zoomTask = new ZoomWorker(this, mouseEvent);
			clickExecutor.submit(zoomTask);
		}
	}

	public void mouseEntered(MouseEvent arg0) {

		mouseInside = true;
	}

	public void mouseExited(MouseEvent arg0) {

		mouseInside = false;

		// Queues the status message on the event thread when the pointer leaves a loaded image.
		if (sourceImage != null & displayImage != null) {

			SwingUtilities.invokeLater(new StatusLabelMessageTask(this));
		}
	}

	public void mousePressed(MouseEvent arg0) {
	}

	public void mouseReleased(MouseEvent arg0) {
	}

	public void mouseDragged(MouseEvent arg0) {
	}

	/**
	 * Converts the pointer position to an image pixel and builds the coordinate and sample
	 * readout. For example, with x 475, offsetX 75 and effective scale 0.5, the pixel is 800. It
	 * is clamped to the image and shown 1-based as X:801.
	 */
	public void mouseMoved(MouseEvent mouseEvent) {

		if (sourceImage != null & displayImage != null
				& mouseInside) {

			lastMousePoint = mouseEvent.getPoint();

			if (viewportWidth > displayWidth) {

				offsetX = (int) (0.5 * (viewportWidth - displayWidth));

			} else {

				offsetX = 0;
			}
			if (viewportHeight > displayHeight) {

				offsetY = (int) (0.5 * (viewportHeight - displayHeight));

			} else {

				offsetY = 0;
			}

			mouseImageX = lastMousePoint.getX() - offsetX;
			mouseImageY = lastMousePoint.getY() - offsetY;

			pixelX = (int) (mouseImageX / (fitScale * AppState.userZoom));
			pixelY = (int) (mouseImageY / (fitScale * AppState.userZoom));

			// Clamping keeps the raster read inside the image when the pointer is in the margins
			// or past the edge.
			if (pixelX < 0) {
				pixelX = 0;
			}
			if (pixelY < 0) {
				pixelY = 0;
			}
			if (pixelX > imageWidth - 1) {
				pixelX = imageWidth - 1;
			}
			if (pixelY > imageHeight - 1) {
				pixelY = imageHeight - 1;
			}
			cursorText = "X:"
					+ TalbeVik.coordFormat.format(pixelX + 1)
					+ " Y:"
					+ TalbeVik.coordFormat.format(pixelY + 1);

			// Reads band 0 only, or bands 0 to 2 for the three-value readout, from sourceImage at
			// the pixel. The formats are chosen by readoutFormat.
			if (readoutMode == 1) {

				if (readoutFormat == 0) {

					pixelText = "M:"
							+ TalbeVik.intFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0));

				} else if (readoutFormat == 1 | readoutFormat == 2) {

					pixelText = "M:"
							+ TalbeVik.coordFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0));

				} else if (readoutFormat == 3) {

					pixelText = "M:"
							+ TalbeVik.sciFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0));

				} else if (readoutFormat >= 4) {

					pixelText = "M:"
							+ TalbeVik.valueFormat
									.format(sourceImage.getRaster().getSampleFloat(
											pixelX, pixelY, 0)
											* valueScale);
				}
			} else if (readoutMode == 3) {

				if (readoutFormat == 0) {

					pixelText = "R:"
							+ TalbeVik.intFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0));
					pixelText += " G:"
							+ TalbeVik.intFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 1));
					pixelText += " B:"
							+ TalbeVik.intFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 2));

				} else if (readoutFormat == 1 | readoutFormat == 2) {

					pixelText = "R:"
							+ TalbeVik.coordFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0));
					pixelText += " G:"
							+ TalbeVik.coordFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 1));
					pixelText += " B:"
							+ TalbeVik.coordFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 2));

				} else if (readoutFormat == 3) {

					pixelText = "R:"
							+ TalbeVik.sciFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0));
					pixelText += " G:"
							+ TalbeVik.sciFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 1));
					pixelText += " B:"
							+ TalbeVik.sciFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 2));

				} else if (readoutFormat >= 4) {

					pixelText = "R:"
							+ TalbeVik.valueFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 0)
									* valueScale);
					pixelText += " G:"
							+ TalbeVik.valueFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 1)
									* valueScale);
					pixelText += " B:"
							+ TalbeVik.valueFormat.format(sourceImage
									.getRaster().getSampleFloat(pixelX, pixelY, 2)
									* valueScale);
				}
			}
			// The labels are Swing components, so the update is posted to the event thread.
			SwingUtilities.invokeLater(new StatusLabelInfoTask(this));
		}
	}
}
