/*
 * Displays one BufferedImage as an OpenGL texture inside a Swing GLJPanel, fitted to the panel,
 * optionally zoomed, panned and shown in one of eight orientation codes, and draws selection and
 * region outlines on top. loadImage or reloadImage pulls the raster's backing array into
 * pixelBuffer and clears textureReady. The next display call uploads the texture once, reruns
 * updateLayout and setupProjection when the layout is stale, and draws a unit quad whose texture
 * matrix carries orientation and pan. Layout results such as scale, offsets and scroll ranges live
 * in fields shared with the mouse handlers, which turn cursor positions back into raster pixels
 * for a readout. A polling thread started by the constructor submits a HistogramWorker once an
 * armed idle countdown runs out, and Swing updates are posted as SwingUtilities.invokeLater tasks.
 */
package unnamed;

import talbeVik.TalbeVik;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Acts as its own GL, mouse and mouse-motion listener, registered in the constructor, and as the
 * Runnable for its countdown thread. Many fields are static, so all instances share one image, one
 * pixel buffer and one pair of scroll bars.
 */
public class ImageCanvas extends GLJPanel implements GLEventListener,
		MouseListener, MouseMotionListener, Runnable {

	/**
	 * Wraps the backing array of the loaded raster without copying; setImageData sets it, and
	 * display uploads from it and then drops it, so a non-null value means an upload is still
	 * waiting.
	 */
	public static Buffer pixelBuffer;

	/**
	 * The decoded image, kept after the upload because mouseMoved reads sample values from its
	 * raster and reloadImage re-extracts pixels from it when the GL context is initialised again.
	 */
	public static BufferedImage image;

	/**
	 * One-element array that init fills with GL_MAX_TEXTURE_SIZE, the largest texture edge the
	 * current context accepts.
	 */
	public static int[] maxTextureSize;

	/**
	 * GL internal format for glTexImage2D: GL_LUMINANCE for one-band rasters, GL_RGB for
	 * three-band ones.
	 */
	private int internalFormat;

	/**
	 * Texture width and height passed to glTexImage2D; setImageData sets them to the raster size,
	 * the same values it stores in imageWidth and imageHeight.
	 */
	private int rasterWidth, rasterHeight;

	/**
	 * Layout of the source data: pixelFormat is GL_LUMINANCE, GL_RGB or GL_BGR, and pixelType
	 * matches the DataBuffer element type, for example GL_UNSIGNED_SHORT for TYPE_USHORT.
	 */
	private int pixelFormat, pixelType;


	/**
	 * Created hidden with a zero range; updateLayout shows both bars only while zoomLevel exceeds
	 * 1.01 and gives them a range equal to the part of the scaled image that overflows the panel.
	 */
	public static JScrollBar horizontalScrollBar;

	public static JScrollBar verticalScrollBar;

	public static ScrollBarListener2 canvasHelper;

	/**
	 * Holds the one texture name generated in init, bound for every frame and deleted in dispose.
	 */
	int[] textureIds;

	/**
	 * False from the start of a load until display has uploaded the texture; the mouse handlers
	 * and the zoom readout do nothing while it is false.
	 */
	public static boolean textureReady;

	/**
	 * On-screen size of the image in panel pixels, baseScale times zoomLevel times the raster
	 * size, with width and height swapped for orientations 5 to 8 because those turn the image a
	 * quarter turn.
	 */
	public static double scaledWidth, scaledHeight;

	/**
	 * Read from the color model and raster in setImageData; dataType and bandCount choose both the
	 * GL upload format and the number format of the pixel readout.
	 */
	public static int bitsPerPixel, colorComponentCount, dataType, bandCount;

	/**
	 * scaledWidth and scaledHeight rounded up, so a fractional last pixel still counts toward the
	 * scroll range and the centring margin.
	 */
	public static int scaledImageWidth, scaledImageHeight;

	/**
	 * Raster size in its stored orientation, before any display rotation.
	 */
	public static int imageWidth, imageHeight;

	public int panelWidth, panelHeight;

	/**
	 * Panel size divided by the image size along the matching on-screen axis; the smaller of the
	 * two becomes baseScale, so the whole image fits.
	 */
	double widthRatio, heightRatio;

	/**
	 * Scale at which the whole oriented image just fits the panel; baseScale times zoomLevel is
	 * the number of panel pixels per image pixel, the value shown as the ZOOM percent and used to
	 * map the cursor to pixels.
	 */
	public static double baseScale = 1;

	public static double defaultZoom = 1;

	/**
	 * Margin that centres the scaled image when it is smaller than the panel on that axis,
	 * otherwise 0; a zero offset is what enables pan and scroll-bar correction along that axis.
	 */
	static int offsetX, offsetY;

	/**
	 * Orientation code supplied with the image; values 1 to 8 follow the case labels of
	 * createOrientationTransform, and anything else is treated as 1 where it is used.
	 */
	public static int orientation;

	/**
	 * Orientation actually drawn: 1 when the rotate check box is clear, otherwise the image's
	 * code; toggleOrientation switches between the two.
	 */
	public int displayOrientation;

	public static int imageIndex;

	public static String imageName;

	/**
	 * Tracks whether the cursor is over the panel, so zoom and pixel readouts are only posted
	 * while it is.
	 */
	private boolean mouseInside;

	/**
	 * Status strings built here and handed to the invokeLater tasks: image size and bit depth,
	 * 1-based cursor position, zoom percent, and the sample values under the cursor.
	 */
	String imageInfo, cursorInfo, zoomInfo, pixelValue;

	private Point lastMousePoint;

	/**
	 * Pixel under the cursor, first in on-screen coordinates and then, after mouseMoved's mapping,
	 * in raster coordinates.
	 */
	private int pixelX, pixelY;

	public boolean updatePending = false;

	boolean stopped = false;

	/**
	 * Reference to this panel, used for the GLJPanel calls made by the class.
	 */
	GLJPanel canvas;

	/**
	 * reshaped is set by reshape and cleared by display once updateLayout has run; glOriented
	 * comes from isGLOriented and selects which of two vertex orders is used so the first raster
	 * row ends up at the top.
	 */
	private boolean reshaped, glOriented;

	/**
	 * Ratio of scaled image size to panel size on each axis; setupProjection uses its inverse as
	 * the ortho half-extent, and a value above 1 means the image overflows the panel.
	 */
	private double scaleX, scaleY;

	double boundsMinX = 0, boundsMinY = 0;

	/**
	 * Pan applied as a translation of the texture matrix, in texture units; it runs from minus to
	 * plus panScaleX, with 0 showing the middle of the image.
	 */
	double panX, panY;

	/**
	 * Number of pixels by which the scaled image overflows the panel; positive only when it does,
	 * and then also the largest scroll-bar value.
	 */
	public static int scrollRangeX, scrollRangeY;

	/**
	 * Half of the pan travel in texture units, about 0.5 times (1 minus panelWidth over
	 * scaledWidth); for a 1600-pixel-wide image in an 800-pixel panel it is 0.25, so the visible
	 * half of the texture can shift a quarter either way from the middle.
	 */
	private double panScaleX, panScaleY;

	/**
	 * Device-pixel scale of the drawing surface, read once in init; it turns panel sizes into
	 * viewport sizes, for example 2.0 on a display that doubles pixels.
	 */
	private float[] surfaceScale;

	/**
	 * Countdown state for run: startTimer preloads idleCounter and raises waiting and armed, and
	 * the thread fires once the counter passes 10 and then lowers both flags.
	 */
	private int idleCounter = 0;

	private boolean waiting = false;

	private boolean armed = false;

	/**
	 * Loop condition of the countdown thread; once false, the thread ends after its current 100 ms
	 * sleep.
	 */
	public boolean running;

	public static String imageFormat;

	/**
	 * Read by applyViewTransform while zoomed in: resetPan rebuilds the pan from the saved scroll
	 * positions, and syncScrollBars writes the current pan back into the scroll bars and saved
	 * positions.
	 */
	boolean syncScrollBars, resetPan;

	/**
	 * Makes the given image the current one: flags are reset so run, the mouse handlers and
	 * display treat it as not yet uploaded, the orientation to show is chosen, the pixel data is
	 * extracted and an ImageUpdateTask is queued. With a null image only the metadata and flags
	 * change, and AppState.loading stays true.
	 */
	public void loadImage(BufferedImage image, int orientation,
			String imageFormat, int imageIndex, String imageName) {

		AppState.loading = true;
		AppState.fitPending = false;
		ImageCanvas.textureReady = false;
		imageInfo = null;
		ImageCanvas.imageFormat = imageFormat;
		ImageCanvas.orientation = orientation;
		ImageCanvas.imageIndex = imageIndex;
		ImageCanvas.imageName = imageName;
		// An unchecked rotate box means the image is drawn as stored, code 1, whatever orientation
		// it carries.
		if (!TalbeVik.rotateCheckBox.isSelected()) {
			displayOrientation = 1;
		} else {
			displayOrientation = ImageCanvas.orientation;
		}

		if (image != null) {
			setImageData(image);
			// The parameter hides the static field, so the class name is needed here; clearing the
			// parameter afterwards does not touch the stored reference.
			ImageCanvas.image = image;
			image = null;
			AppState.imageReady = true;
			SwingUtilities.invokeLater(new ImageUpdateTask(this));
		}
	}

	/**
	 * Rebuilds the upload state from the stored image and is called from init, so a new GL context
	 * gets the texture again; without a stored image it clears the buffer and queues an
	 * ImageClearTask instead.
	 */
	private void reloadImage() {
		if (!TalbeVik.rotateCheckBox.isSelected()) {
			displayOrientation = 1;
		} else {
			displayOrientation = ImageCanvas.orientation;
		}
		if (image != null) {
			AppState.loading = true;
			AppState.fitPending = false;
			ImageCanvas.textureReady = false;
			setImageData(image);
			AppState.imageReady = true;
			SwingUtilities.invokeLater(new ImageReloadTask(this));
		} else {
			ImageCanvas.pixelBuffer = null;
			ImageCanvas.image = null;
			ImageCanvas.textureReady = false;
			SwingUtilities.invokeLater(new ImageClearTask(this));
		}
	}
	
	/**
	 * Switches between showing the image as stored and in its own orientation, converting overlay
	 * coordinates to match. The switch back to code 1 only happens while the rotate box is clear;
	 * in the remaining case the orientation stays and only a relayout is requested.
	 */
	public void toggleOrientation() {
		if (displayOrientation == 1) {
			displayOrientation = ImageCanvas.orientation;
			applyOrientation(ImageCanvas.orientation, false);
		} else if (displayOrientation == ImageCanvas.orientation
				&& !TalbeVik.rotateCheckBox.isSelected()) {
			displayOrientation = 1;
			applyOrientation(ImageCanvas.orientation, true);
		}
		// Forces display to rerun updateLayout and setupProjection, since orientations 5 to 8 swap
		// the on-screen width and height.
		AppState.layoutDirty = true;
		SwingUtilities.invokeLater(new OrientationUpdateTask(this));
	}
	
	/**
	 * Moves every region box and the current and saved selection through the orientation transform
	 * of the viewWidth by viewHeight view, or through its inverse. AppState.currentOrientation
	 * records which orientation the coordinates are in, so a repeated call with the same target
	 * returns without moving them twice. Nothing happens while either view size is 0.
	 */
	private void applyOrientation(int orientation, boolean inverse) {
		if (AppState.viewWidth != 0 && AppState.viewHeight != 0) {
			AffineTransform transform;
			if (inverse) {
				if (AppState.currentOrientation != 1) {
					AppState.currentOrientation = 1;
				} else {
					return;
				}
			} else {
				if (AppState.currentOrientation != orientation) {
					AppState.currentOrientation = orientation;
				} else {
					return;
				}
			}
			transform = createOrientationTransform(orientation, AppState.viewWidth,
					AppState.viewHeight, inverse);
			if (AppState.areaBoxes != null) {
				double[] matrix = new double[6];
				transform.getMatrix(matrix);
				// Each box keeps its bounds in elements 4 to 7 as left, right, top, bottom; the
				// corners (4,6) and (5,7) are mapped with the matrix from getMatrix, laid out as
				// m00, m10, m01, m11, m02, m12.
				for (int i = 0; i < AppState.areaBoxes.size(); i++) {
					double[] regionArray = (double[]) AppState.areaBoxes.get(i);
					double x1 = ((matrix[0] * regionArray[4])
							+ (matrix[2] * regionArray[6]) + matrix[4]);
					double y1 = ((matrix[1] * regionArray[4])
							+ (matrix[3] * regionArray[6]) + matrix[5]);
					double x2 = ((matrix[0] * regionArray[5])
							+ (matrix[2] * regionArray[7]) + matrix[4]);
					double y2 = ((matrix[1] * regionArray[5])
							+ (matrix[3] * regionArray[7]) + matrix[5]);
					// Mirroring or rotating can swap the corners, so min and max are restored;
					// with orientation 2 and width 100, x values 10 and 30 map to 90 and 70 and
					// are swapped back to 70 and 90.
					if (x2 < x1) {
						double tempX = x2;
						x2 = x1;
						x1 = tempX;
					}
					if (y2 < y1) {
						double tempY = y2;
						y2 = y1;
						y1 = tempY;
					}
					regionArray[4] = x1;
					regionArray[5] = x2;
					regionArray[6] = y1;
					regionArray[7] = y2;
					regionArray = null;
				}
				matrix = null;
			}
			// The single selection is only moved outside regions mode and when one exists; both
			// its live corners and its saved copy are mapped.
			if (!AppState.regionsMode && AppState.hasSelection) {
				double[] matrix = new double[6];
				transform.getMatrix(matrix);
				double x1 = ((matrix[0] * AppState.selectionLeft)
						+ (matrix[2] * AppState.selectionTop) + matrix[4]);
				double y1 = ((matrix[1] * AppState.selectionLeft)
						+ (matrix[3] * AppState.selectionTop) + matrix[5]);
				double x2 = ((matrix[0] * AppState.selectionRight)
						+ (matrix[2] * AppState.selectionBottom) + matrix[4]);
				double y2 = ((matrix[1] * AppState.selectionRight)
						+ (matrix[3] * AppState.selectionBottom) + matrix[5]);
				if (x2 < x1) {
					double tempX = x2;
					x2 = x1;
					x1 = tempX;
				}
				if (y2 < y1) {
					double tempY = y2;
					y2 = y1;
					y1 = tempY;
				}
				AppState.selectionLeft = (int) Math.round(x1);
				AppState.selectionRight = (int) Math.round(x2);
				AppState.selectionTop = (int) Math.round(y1);
				AppState.selectionBottom = (int) Math.round(y2);
				// The saved copy keeps the smaller y in savedBottom and the larger in savedTop,
				// the reverse of the selection names, so its corners are paired as (left, bottom)
				// and (right, top).
				x1 = ((matrix[0] * AppState.savedLeft)
						+ (matrix[2] * AppState.savedBottom) + matrix[4]);
				y1 = ((matrix[1] * AppState.savedLeft)
						+ (matrix[3] * AppState.savedBottom) + matrix[5]);
				x2 = ((matrix[0] * AppState.savedRight)
						+ (matrix[2] * AppState.savedTop) + matrix[4]);
				y2 = ((matrix[1] * AppState.savedRight)
						+ (matrix[3] * AppState.savedTop) + matrix[5]);
				if (x2 < x1) {
					double tempX = x2;
					x2 = x1;
					x1 = tempX;
				}
				if (y2 < y1) {
					double tempY = y2;
					y2 = y1;
					y1 = tempY;
				}
				AppState.savedLeft = (int) Math.round(x1);
				AppState.savedRight = (int) Math.round(x2);
				AppState.savedBottom = (int) Math.round(y1);
				AppState.savedTop = (int) Math.round(y2);
				matrix = null;
			}
		}
	}
	
	/**
	 * Builds the affine map from points in a width by height image to the same points in the
	 * oriented image; for codes 5 to 8 the result lies in a height by width area. With inverse set
	 * the reverse map is returned, and if inversion throws the forward map is returned unchanged.
	 */
	public static AffineTransform createOrientationTransform(int orientation,
			int width, int height, boolean inverse) {
		AffineTransform transform = new AffineTransform();
		if (orientation < 1 || orientation > 8)
			orientation = 1; // If orientation is invalid, default to 1
									// (identity transform)
		switch (orientation) {
		case 1: // Normal
			break;
		// Transform calls compose so the last one acts on the point first: x is shifted by minus
		// width and then negated, giving width minus x.
		case 2: // Mirror horizontal (flip horizontally)
			transform.scale(-1, 1);
			transform.translate(-width, 0);
			break;
		case 3: // Rotate 180 degrees
			transform.translate(width, height);
			transform.rotate(Math.PI);
			break;
		case 4: // Mirror vertical (flip vertically)
			transform.scale(1, -1);
			transform.translate(0, -height);
			break;
		// Rotating by minus 90 degrees after the mirror turns (x, y) into (y, x), a transpose, so
		// no translation is needed.
		case 5: // Mirror horizontal and rotate 270 CW
			transform.rotate(-Math.PI/ 2);
			transform.scale(-1, 1);
			break;
		// A point (x, y) becomes (height minus y, x); in a 100 by 50 image, (10, 5) maps to (45,
		// 10) in the 50 by 100 result.
		case 6: // 90 CW
			transform.translate(height, 0);
			transform.rotate(Math.PI/ 2);
			break;
		case 7: // Mirror horizontal and rotate 90 CW
			transform.scale(-1, 1);
			transform.translate(-height, 0);
			transform.translate(0, width);
			transform.rotate(3 * Math.PI / 2);
			break;
		// A point (x, y) becomes (y, width minus x).
		case 8: // 270 CW (90 CCW)
			transform.translate(0, width);
			transform.rotate(3 * Math.PI / 2);
			break;
		}
		if (inverse) {
			try {
				transform = transform.createInverse(); // Try to invert the
														// AffineTransform;
														// Create the inverse
														// transform
			} catch (NoninvertibleTransformException ex) {
			}
		}
		return transform;
	}
	
	/**
	 * Sets up the panel with the given GL capabilities, registers it for GL and mouse events,
	 * creates the shared hidden scroll bars and a ScrollBarListener2 for it, and starts the
	 * countdown thread, which runs until running is set to false.
	 */
	public ImageCanvas(GLCapabilities glCapabilities) {
		super(glCapabilities);
		this.canvas = this;

		glOriented = this.canvas.isGLOriented();

		// Starts at 1.0 and is replaced by the real surface scale in init, before any viewport is
		// set.
		surfaceScale = new float[2];
		surfaceScale[0] = surfaceScale[1] = 1.0f;

		this.canvas.addMouseListener(this);
		this.canvas.addGLEventListener(this);
		this.canvas.addMouseMotionListener(this);

		textureReady = false;
		textureIds = new int[1];

		this.canvas.setBackground(Color.BLACK);

		// Replaces the static helper, so it refers to the most recently built panel.
		canvasHelper = new ScrollBarListener2(this);

		horizontalScrollBar = new JScrollBar();
		horizontalScrollBar.setVisible(false);
		horizontalScrollBar.setOrientation(JScrollBar.HORIZONTAL);

		verticalScrollBar = new JScrollBar();
		verticalScrollBar.setVisible(false);
		verticalScrollBar.setOrientation(JScrollBar.VERTICAL);

		// With minimum and maximum both 0 the bars have no range until updateLayout sets one.
		horizontalScrollBar.setMinimum(0);
		horizontalScrollBar.setMaximum(0);
		verticalScrollBar.setMinimum(0);
		verticalScrollBar.setMaximum(0);

		this.mouseInside = false;
		// defaultZoom enables both the zoom-step snapping in updateLayout and the countdown in
		// run.
		AppState.defaultZoom = true;
		AppState.loading = false;
		running = true;
		Thread timerThread = new Thread(this);
		timerThread.start();
	}

	/**
	 * Arms the one-shot countdown; a larger delay fires sooner: delay 0 fires on the 12th poll,
	 * about 1.2 s, and delay 8 on the 4th.
	 */
	public void startTimer(int delay) {
		this.waiting = true;
		this.idleCounter = delay;
		this.armed = true;
	}

	/**
	 * Disarms the countdown before it fires, so no task is submitted.
	 */
	public void stopTimer() {
		this.waiting = false;
		this.idleCounter = 0;
		this.armed = false;
	}

	/**
	 * Polls every 100 ms; the counter only advances while no load is in progress, defaultZoom is
	 * set, an image is loaded and the timer is armed, so a load pauses the countdown rather than
	 * resetting it. An interrupt only cuts the current sleep short.
	 */
	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			if (!AppState.loading) {
				if (AppState.defaultZoom) {
					if (image != null) {
						if (waiting) {
							if (armed) {

								if (idleCounter > 10) {
									// Firing clears fitPending and disarms, so one startTimer
									// leads to at most one submission.
									AppState.fitPending = false;
									scheduleRender();
									armed = false;
									waiting = false;
								}
								idleCounter++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Submits a new HistogramWorker to AppState.executor when the mode is not stateNames[5] and
	 * equals one of stateNames[0] to stateNames[4]. An earlier task that has not finished is
	 * cancelled with interruption first, and AppState.histogramTask then points at the new
	 * submission.
	 */
	private void scheduleRender() {
		if (!AppState.mode.equals(TalbeVik.stateNames[5]))
			if (AppState.mode
					.equals(TalbeVik.stateNames[0])
					|| AppState.mode
							.equals(TalbeVik.stateNames[1])
					|| AppState.mode
							.equals(TalbeVik.stateNames[2])
					|| AppState.mode
							.equals(TalbeVik.stateNames[3])
					|| AppState.mode
							.equals(TalbeVik.stateNames[4])) {

				if (AppState.histogramTask == null) {
					AppState.histogramTask = new HistogramWorker();
					AppState.executor
							.submit(AppState.histogramTask);
				} else if (AppState.histogramTask != null) {

					if (AppState.histogramTask.isDone()) {
						AppState.histogramTask = new HistogramWorker();
						AppState.executor
								.submit(AppState.histogramTask);
					} else if (!AppState.histogramTask.isDone()) {
						AppState.histogramTask.cancel(true);
						AppState.histogramTask = new HistogramWorker();
						AppState.executor
								.submit(AppState.histogramTask);
					}
				}
			}
	}

	/**
	 * Cancels the pending histogram task if it is still running and clears the reference, so the
	 * next scheduleRender starts from an empty slot.
	 */
	static void cancelRender() {
		if (AppState.histogramTask != null) {
			if (!AppState.histogramTask.isDone()) {
				AppState.histogramTask.cancel(true);
			}
			AppState.histogramTask = null;
		}
	}

	/**
	 * Returns zoomLevel to 1, which means fit to panel, when scale-to-fit is selected or a reset
	 * was requested; otherwise the zoom is kept. In both cases resizeNeeded makes the next display
	 * recompute the layout, and a ScaleUpdateTask is queued.
	 */
	public void resetZoom() {
		if (TalbeVik.scaleToFitToggle.isSelected()) {
			AppState.zoomLevel = 1;
		} else if (!TalbeVik.scaleToFitToggle.isSelected()) {
			;
		}
		if (AppState.zoomReset) {
			AppState.zoomLevel = 1;
			AppState.zoomReset = false;
		}

		AppState.resizeNeeded = true;
		SwingUtilities.invokeLater(new ScaleUpdateTask(this));
	}
	
	/**
	 * Recomputes the fit scale, the scaled image size, scroll-bar ranges, centring offsets,
	 * projection scale and pan range from the panel size, image size, orientation and zoomLevel.
	 * It runs from display before setupProjection, which needs scaleX and scaleY, and its results
	 * are read by the overlay code and mouseMoved.
	 */
	public void updateLayout() {
		if (displayOrientation < 1 || displayOrientation > 8)
			displayOrientation = 1;
		// Changing visibility alters the surrounding layout, so a ScrollBarVisibilityTask is
		// queued only when visibility actually flipped.
		boolean scrollbarsUpdated = false;
		if (AppState.zoomLevel > 1.01) {
			if (!horizontalScrollBar.isVisible()) {
				horizontalScrollBar.setVisible(true);
				verticalScrollBar.setVisible(true);
				scrollbarsUpdated = true;
			}
		} else {
			if (horizontalScrollBar.isVisible()) {
				horizontalScrollBar.setVisible(false);
				verticalScrollBar.setVisible(false);
				scrollbarsUpdated = true;
			}
		}
		if (scrollbarsUpdated)
			SwingUtilities.invokeLater(new ScrollBarVisibilityTask(this));
		panelWidth = canvas.getWidth();
		panelHeight = canvas.getHeight();
		// Orientations 1 to 4 keep the raster width along x; 5 to 8 turn the image a quarter turn,
		// so the raster height lies along the panel width.
		if (displayOrientation <= 4) {
			widthRatio = (double) panelWidth / (double) imageWidth;
			heightRatio = (double) panelHeight / (double) imageHeight;
			baseScale = Math.min(widthRatio, heightRatio);

			// With defaultZoom set and a zoom away from 1, the effective scale is snapped to the
			// zoom step with the smallest relative error. For an 800 by 600 panel and a 1600 by
			// 1200 image baseScale is 0.5; a zoomLevel of 2.1 gives 1.05, and if 1.0 is the
			// nearest step zoomLevel becomes 2.0.
			if (AppState.defaultZoom
					& (AppState.zoomLevel < 0.99 | AppState.zoomLevel > 1.01)) {
				double minError = Double.MAX_VALUE;
				int closestIndex = -1;
				for (int index = 0; index < TalbeVik.zoomSteps.length; index++) {
					double targetScale = TalbeVik.zoomSteps[index];
					double currentScale = baseScale * AppState.zoomLevel;
					double error = Math.abs((currentScale - targetScale)
							/ targetScale);
					if (error < minError) {
						minError = error;
						closestIndex = index;
					}
				}
				if (closestIndex != -1) {
					double snappedScale = TalbeVik.zoomSteps[closestIndex];
					AppState.zoomLevel = snappedScale / baseScale;
				}
			}

			scaledWidth = baseScale * AppState.zoomLevel * imageWidth;
			scaledHeight = baseScale * AppState.zoomLevel * imageHeight;
		} else {

			widthRatio = (double) panelWidth / (double) imageHeight;
			heightRatio = (double) panelHeight / (double) imageWidth;
			baseScale = Math.min(widthRatio, heightRatio);

			// Same snapping as above, measured against the fit scale of the turned image.
			if (AppState.defaultZoom
					& (AppState.zoomLevel < 0.99 | AppState.zoomLevel > 1.01)) {
				double minError = Double.MAX_VALUE;
				int closestIndex = -1;
				for (int index = 0; index < TalbeVik.zoomSteps.length; index++) {
					double targetScale = TalbeVik.zoomSteps[index];
					double currentScale = baseScale * AppState.zoomLevel;
					double error = Math.abs((currentScale - targetScale)
							/ targetScale);
					if (error < minError) {
						minError = error;
						closestIndex = index;
					}
				}
				if (closestIndex != -1) {
					double snappedScale = TalbeVik.zoomSteps[closestIndex];
					AppState.zoomLevel = snappedScale / baseScale;
				}
			}

			scaledWidth = baseScale * AppState.zoomLevel * imageHeight;
			scaledHeight = baseScale * AppState.zoomLevel * imageWidth;
		}

		// Shown as a percent of the effective scale; baseScale 0.5 at zoomLevel 2 reads 100%.
		zoomInfo = "ZOOM: "
				+ TalbeVik.zoomFormat.format(baseScale
						* AppState.zoomLevel * 100) + "%";
		if (image != null && textureReady & mouseInside) {
			SwingUtilities.invokeLater(new ZoomInfoTask(this));
		}

		scaledImageWidth = (int) Math.ceil(scaledWidth);
		scaledImageHeight = (int) Math.ceil(scaledHeight);
		// Overflow in pixels; a scaled width of 1600 in an 800-pixel panel gives 800.
		scrollRangeX = scaledImageWidth - panelWidth;
		scrollRangeY = scaledImageHeight - panelHeight;

		if (scrollRangeX > 0) {
			// The thumb covers the visible share of the range and the maximum adds it back, so the
			// bar's values run from 0 to scrollRangeX: in the 1600 in 800 case the thumb is 400,
			// the maximum 1200 and the largest value 800, one value per hidden pixel.
			int visibleAmount = (int) Math
					.floor((double) panelWidth / (double) scaledImageWidth
							* scrollRangeX);
			horizontalScrollBar.setVisibleAmount(visibleAmount);
			horizontalScrollBar.setMaximum(scrollRangeX + visibleAmount);
		} else {
			// Without overflow the bar on this axis has no range.
			horizontalScrollBar.setMaximum(0);
		}

		if (scrollRangeY > 0) {
			int visibleAmount = (int) Math
					.floor((double) panelHeight / (double) scaledImageHeight
							* scrollRangeY);
			verticalScrollBar.setVisibleAmount(visibleAmount);
			verticalScrollBar.setMaximum(scrollRangeY + visibleAmount);
		} else {
			verticalScrollBar.setMaximum(0);
		}

		scaleX = scaledWidth / panelWidth;
		scaleY = scaledHeight / panelHeight;

		// A 600-pixel-high panel and a 400-pixel-high image leave a 100-pixel margin above and
		// below.
		if (panelHeight > scaledImageHeight)
			offsetY = (int) (0.5 * (panelHeight - scaledImageHeight));
		else
			offsetY = 0;
		if (panelWidth > scaledImageWidth)
			offsetX = (int) (0.5 * (panelWidth - scaledImageWidth));
		else
			offsetX = 0;

		// With overflow deltaX is negative and panScaleX reduces to (0.5 times scaledImageWidth
		// over panelWidth, minus 0.5) divided by scaleX; for 1600 in 800, scaleX is 2 and
		// panScaleX is (1 - 0.5) / 2 = 0.25.
		double deltaY = (0.5 * (panelHeight - scaledImageHeight));
		double deltaX = (0.5 * (panelWidth - scaledImageWidth));
		double oPanX = -0.5 / scaleX;
		double oPanY = -0.5 / scaleY;
		panScaleX = oPanX - ((deltaX - 0.5 * panelWidth) / panelWidth) / scaleX;
		panScaleY = oPanY
				- ((deltaY - 0.5 * panelHeight) / panelHeight / scaleY);

		if (image != null) {
			// Restores the scroll position as a fraction of each bar's usable range, once, after a
			// relayout; fraction 0.5 of a range of 800 gives 400.
			if (AppState.syncScrollbars) {
				int valueX = (int) (AppState.scrollFractionX * (horizontalScrollBar
						.getMaximum() - horizontalScrollBar
						.getVisibleAmount()));
				horizontalScrollBar.setValue(valueX);
				int valueY = (int) (AppState.scrollFractionY * (verticalScrollBar
						.getMaximum() - verticalScrollBar.getVisibleAmount()));
				verticalScrollBar.setValue(valueY);
				AppState.syncScrollbars = false;
			}
		}
	}

	/**
	 * Sets the viewport to the panel in device pixels and an orthographic range of plus or minus
	 * 1/scaleX by 1/scaleY, so the quad spanning -1 to 1 covers exactly the scaled image: with
	 * scaleX 2 only its middle half is visible and it appears 1600 pixels wide in an 800-pixel
	 * panel, and with scaleX 0.5 it fills the centred middle half. It ends with
	 * applyViewTransform, leaving the texture matrix current.
	 */
	private void setupProjection(GL2 gl) {
		gl.glViewport(0, 0, Math.round(surfaceScale[0] * panelWidth),
				Math.round(surfaceScale[1] * panelHeight));
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(-1.0 / scaleX, 1.0 / scaleX, -1.0 / scaleY, 1.0 / scaleY,
				-1.0, 1.0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		applyViewTransform(gl);
	}

	/**
	 * Records the raster's size and type and chooses the GL upload format and pixel buffer for it.
	 * Formats are set for byte, unsigned short, short and float data with one or three bands; the
	 * buffer wraps the raster's own array without copying, so the upload in display reads whatever
	 * that array holds at the time.
	 */
	private void setImageData(BufferedImage image) {
		imageWidth = image.getRaster().getWidth();
		imageHeight = image.getRaster().getHeight();
		rasterWidth = image.getRaster().getWidth();
		rasterHeight = image.getRaster().getHeight();
		bitsPerPixel = image.getColorModel().getPixelSize();
		colorComponentCount = image.getColorModel().getNumColorComponents();
		dataType = image.getRaster().getDataBuffer().getDataType();
		bandCount = image.getRaster().getNumBands();

		if (dataType == DataBuffer.TYPE_BYTE) {
			if (bandCount == 1) {
				internalFormat = GL2.GL_LUMINANCE;
				pixelFormat = GL2.GL_LUMINANCE;
				pixelType = GL2.GL_UNSIGNED_BYTE;
				pixelBuffer = ByteBuffer.wrap(((DataBufferByte) image
						.getRaster().getDataBuffer()).getData());
				// Clears only the local parameter; the caller still holds the image.
				image = null;
				imageInfo = "8bits";
			} else if (bandCount == 3) {
				internalFormat = GL2.GL_RGB;
				// TYPE_3BYTE_BGR stores each pixel as blue, green, red, so GL is told the bytes
				// are BGR; other three-band byte rasters are read as RGB.
				pixelFormat = image.getType() == BufferedImage.TYPE_3BYTE_BGR ? GL2.GL_BGR
						: GL2.GL_RGB;
				pixelType = GL2.GL_UNSIGNED_BYTE;
				pixelBuffer = ByteBuffer.wrap(((DataBufferByte) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "8bits";
			}
		} else if (dataType == DataBuffer.TYPE_USHORT) {
			if (bandCount == 1) {
				internalFormat = GL2.GL_LUMINANCE;
				pixelFormat = GL2.GL_LUMINANCE;
				pixelType = GL2.GL_UNSIGNED_SHORT;
				pixelBuffer = ShortBuffer.wrap(((DataBufferUShort) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "16bits";
			} else if (bandCount == 3) {
				internalFormat = GL2.GL_RGB;
				pixelFormat = GL2.GL_RGB;
				pixelType = GL2.GL_UNSIGNED_SHORT;
				pixelBuffer = ShortBuffer.wrap(((DataBufferUShort) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "16bits";
			}
		} else if (dataType == DataBuffer.TYPE_SHORT) {
			if (bandCount == 1) {
				internalFormat = GL2.GL_LUMINANCE;
				pixelFormat = GL2.GL_LUMINANCE;
				pixelType = GL2.GL_SHORT;
				pixelBuffer = ShortBuffer.wrap(((DataBufferShort) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "16bits";
			} else if (bandCount == 3) {
				internalFormat = GL2.GL_RGB;
				pixelFormat = GL2.GL_RGB;
				pixelType = GL2.GL_SHORT;
				pixelBuffer = ShortBuffer.wrap(((DataBufferShort) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "16bits";
			}
		} else if (dataType == DataBuffer.TYPE_INT) {
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			if (bandCount == 1) {
				internalFormat = GL2.GL_LUMINANCE;
				pixelFormat = GL2.GL_LUMINANCE;
				pixelType = GL2.GL_FLOAT;
				pixelBuffer = FloatBuffer.wrap(((DataBufferFloat) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "32bits";
			} else if (bandCount == 3) {
				internalFormat = GL2.GL_RGB;
				pixelFormat = GL2.GL_RGB;
				pixelType = GL2.GL_FLOAT;
				pixelBuffer = FloatBuffer.wrap(((DataBufferFloat) image
						.getRaster().getDataBuffer()).getData());
				image = null;
				imageInfo = "32bits";
			}
		}
		// Prefixes the size, giving for example 640x480 8bits.
		imageInfo = imageWidth + "x" + imageHeight + " " + imageInfo;
	}

	/**
	 * Only flags the change; the next display reruns updateLayout and setupProjection with the new
	 * panel size.
	 */
	public void reshape(GLAutoDrawable drawable, int x, int y, int width,
			int height) {
		reshaped = true;
	}

	/**
	 * Prepares a fresh GL context: byte-aligned row transfers, texturing, one texture name,
	 * identity matrices and the surface scale, then reloadImage so the stored image is uploaded
	 * again into the new texture.
	 */
	public void init(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		// Raster rows are not padded to 4 bytes; a 101-pixel RGB byte row is 303 bytes, which the
		// default alignment of 4 would misread.
		gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
		gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
		gl.glClearColor(0, 0, 0, 1f);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glGenTextures(1, textureIds, 0);
		getCurrentSurfaceScale(surfaceScale);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		reloadImage();
		maxTextureSize = new int[1];
		gl.glGetIntegerv(GL2.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
	}

	/**
	 * Frees the texture together with its context and drops the pending buffer; a later init
	 * re-extracts the pixels through reloadImage.
	 */
	public void dispose(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
		gl.glDeleteTextures(1, textureIds, 0);
		pixelBuffer = null;
	}

	/**
	 * Draws each frame unless AppState.paused is set, in which case the frame is not even cleared.
	 * It recomputes the layout when needed, uploads the texture on the first frame after a load,
	 * draws the image quad and then one overlay: the live or saved selection outline, or the
	 * region boxes in regions mode.
	 */
	public void display(GLAutoDrawable drawable) {
		if (!AppState.paused) {
			GL2 gl = drawable.getGL().getGL2();
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);

			// Drawing needs either a buffer waiting to be uploaded or an already uploaded texture;
			// otherwise only the clear happens.
			if (pixelBuffer != null | textureReady) {
				gl.glEnable(GL2.GL_TEXTURE_2D);

				// A stale layout covers a resized panel, a requested resize, a new image still to
				// upload and a changed orientation; otherwise the existing projection is kept and
				// only the texture matrix is rebuilt, since the pan may have moved.
				if (reshaped | AppState.resizeNeeded | !textureReady | AppState.layoutDirty) {

					updateLayout();
					setupProjection(drawable.getGL().getGL2());
					AppState.layoutDirty = false;
					reshaped = false;
					AppState.resizeNeeded = false;
				} else
					applyViewTransform(gl);

				gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
				// The upload happens once per load: mipmaps give smooth minification when the
				// image is shrunk, GL_NEAREST magnification shows zoomed pixels as sharp blocks,
				// and edge clamping keeps the opposite border from bleeding in. The buffer is
				// dropped afterwards, while the image stays for the readout.
				if (!textureReady) {
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat,
							rasterWidth, rasterHeight, 0, pixelFormat,
							pixelType, pixelBuffer);
					gl.glGenerateMipmap(GL2.GL_TEXTURE_2D);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D,
							GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR_MIPMAP_LINEAR);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D,
							GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
							GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
							GL2.GL_CLAMP_TO_EDGE);
					textureReady = true;
					AppState.loading = false;
					AppState.imageReady = false;
					pixelBuffer = null;
				}
				// White keeps the texture colours unchanged under the default modulate mode and
				// must be reset because the outlines leave a colour set.
				gl.glColor3f(1.0f, 1.0f, 1.0f);
				// The quad is fixed at -1 to 1; which corner gets texture coordinate (0,0) depends
				// on glOriented, so the first raster row shows at the top in both panel modes.
				gl.glBegin(GL2.GL_QUADS);
				if (glOriented) {
					gl.glTexCoord2d(0.0, 0.0);
					gl.glVertex2d(-1.0, 1.0);
					gl.glTexCoord2d(1.0, 0.0);
					gl.glVertex2d(1.0, 1.0);
					gl.glTexCoord2d(1.0, 1.0);
					gl.glVertex2d(1.0, -1.0);
					gl.glTexCoord2d(0.0, 1.0);
					gl.glVertex2d(-1.0, -1.0);
				} else {
					gl.glTexCoord2d(0.0, 0.0);
					gl.glVertex2d(-1.0, -1.0);
					gl.glTexCoord2d(1.0, 0.0);
					gl.glVertex2d(1.0, -1.0);
					gl.glTexCoord2d(1.0, 1.0);
					gl.glVertex2d(1.0, 1.0);
					gl.glTexCoord2d(0.0, 1.0);
					gl.glVertex2d(-1.0, 1.0);
				}
				gl.glEnd();
				gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);

				// Check if a mouse drag is in progress and we are not in
				// regions mode
				if (AppState.dragAnchor != null && !AppState.regionsMode) {
					// Update the saved selection coordinates to reflect the
					// current selection
					AppState.savedLeft = AppState.selectionLeft;
					AppState.savedRight = AppState.selectionRight;
					// Note the Y-axis inversion: selectionTop maps to
					// savedBottom, selectionBottom to savedTop
					AppState.savedBottom = AppState.selectionTop;
					AppState.savedTop = AppState.selectionBottom;
					// Indicate that a valid selection exists
					AppState.hasSelection = true;

					// Scale the selection rectangle coordinates from image
					// space to screen space, applying the current baseScale
					// and zoomLevel
					AppState.rectLeft = (float) ((float) AppState.selectionLeft
							* baseScale * AppState.zoomLevel);
					AppState.rectRight = (float) ((float) AppState.selectionRight
							* baseScale * AppState.zoomLevel);
					AppState.rectBottom = (float) ((float) AppState.selectionTop
							* baseScale * AppState.zoomLevel);
					AppState.rectTop = (float) ((float) AppState.selectionBottom
							* baseScale * AppState.zoomLevel);

					// Clamp selection rectangle boundaries to the scaled image
					// bounds
					if (AppState.rectRight - offsetX >= scaledImageWidth)
						AppState.rectRight = scaledImageWidth + offsetX - 1;
					if (AppState.rectTop - offsetY >= scaledImageHeight)
						AppState.rectTop = scaledImageHeight + offsetY - 1;

					// Apply pan transformation if zoomed in beyond 1x
					if (AppState.zoomLevel > 1.0001) {
						float dx = 0, dy = 0;
						// Adjust for horizontal pan
						if (offsetX == 0) {
							// panX over panScaleX is the pan as a fraction of its half travel,
							// from -1 to 1, and times half the scroll range it becomes the pixel
							// shift from the centred position; with scrollRangeX 800 and the pan
							// at its right end the outline moves 400 pixels left.
							dx = (float) (panX / panScaleX * 0.5 * scrollRangeX);
							AppState.rectLeft -= dx;
							AppState.rectRight -= dx;
						}
						// Adjust for vertical pan
						if (offsetY == 0) {
							dy = (float) (panY / panScaleY * 0.5 * scrollRangeY);
							AppState.rectBottom -= dy;
							AppState.rectTop -= dy;
						}
					}

					// Normalize the selection rectangle coordinates to OpenGL's
					// [-1, 1] range
					AppState.rectLeft = (float) (2.0 * ((AppState.rectLeft - 0.5 * scaledWidth) / (float) scaledWidth));
					AppState.rectBottom = (float) (2.0 * ((AppState.rectBottom - 0.5 * scaledHeight) / (float) scaledHeight));
					AppState.rectRight = (float) (2.0 * ((AppState.rectRight - 0.5 * scaledWidth) / (float) scaledWidth));
					AppState.rectTop = (float) (2.0 * ((AppState.rectTop - 0.5 * scaledHeight) / (float) scaledHeight));

					// Clamp selection rectangle coordinates to ensure they stay
					// within OpenGL's visible range
					if (AppState.rectLeft < -1)
						AppState.rectLeft = -1;
					else if (AppState.rectLeft > 1)
						AppState.rectLeft = 1;
					if (AppState.rectRight > 1)
						AppState.rectRight = 1;
					else if (AppState.rectRight < -1)
						AppState.rectRight = -1;
					if (AppState.rectBottom < -1)
						AppState.rectBottom = -1;
					else if (AppState.rectBottom > 1)
						AppState.rectBottom = 1;
					if (AppState.rectTop > 1)
						AppState.rectTop = 1;
					else if (AppState.rectTop < -1)
						AppState.rectTop = -1;

					// Set the line width for the selection rectangle based on
					// zoom level
					if (baseScale * AppState.zoomLevel < 2)
						gl.glLineWidth(2);
					else
						gl.glLineWidth(1);

					// Set polygon mode to draw outlines of the selection
					// rectangle
					gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
					// Set color to green for the active selection rectangle
					gl.glColor3f(0f, 1f, 0f);

					// Draw the selection rectangle as a polygon
					gl.glBegin(GL2.GL_POLYGON);
					// Vertices of the rectangle are drawn depending on the
					// glOriented flag
					// Adjust Y coordinates based on OpenGL's coordinate system
					if (glOriented) {
						gl.glVertex2d(AppState.rectLeft, -AppState.rectTop); // Top-left
						gl.glVertex2d(AppState.rectRight, -AppState.rectTop); // Top-right
						gl.glVertex2d(AppState.rectRight, -AppState.rectBottom); // Bottom-right
						gl.glVertex2d(AppState.rectLeft, -AppState.rectBottom); // Bottom-left
					} else {
						gl.glVertex2d(AppState.rectLeft, AppState.rectBottom); // Bottom-left
						gl.glVertex2d(AppState.rectRight, AppState.rectBottom); // Bottom-right
						gl.glVertex2d(AppState.rectRight, AppState.rectTop); // Top-right
						gl.glVertex2d(AppState.rectLeft, AppState.rectTop); // Top-left
					}
					gl.glEnd();

					// Reset polygon mode to fill for subsequent drawing
					// operations
					gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);

				} else if (!AppState.useSecondaryBounds && !AppState.regionsMode
						&& AppState.hasSelection
						&& !AppState.mode
								.equals(TalbeVik.stateNames[3])
						&& !AppState.mode
								.equals(TalbeVik.stateNames[4])) {
					// Redraws the stored selection after a drag only when a table row is selected
					// whose second column contains tagNames[0] and the mode is neither
					// stateNames[3] nor stateNames[4]; it uses the saved corners, which
					// applyOrientation keeps in the current orientation.
					if (AppState.selectedRow != -1)
						if (((String) AppState.table[AppState.selectedRow][1])
								.contains(TalbeVik.tagNames[0])) {
							AppState.rectLeft = (float) ((float) AppState.savedLeft
									* baseScale * AppState.zoomLevel);
							AppState.rectRight = (float) ((float) AppState.savedRight
									* baseScale * AppState.zoomLevel);
							AppState.rectBottom = (float) ((float) AppState.savedBottom
									* baseScale * AppState.zoomLevel);
							AppState.rectTop = (float) ((float) AppState.savedTop
									* baseScale * AppState.zoomLevel);
							if (AppState.rectRight - offsetX >= scaledImageWidth)
								AppState.rectRight = scaledImageWidth
										+ offsetX - 1;
							if (AppState.rectTop - offsetY >= scaledImageHeight)
								AppState.rectTop = scaledImageHeight + offsetY
										- 1;
							if (AppState.zoomLevel > 1.0001) {
								float dx = 0, dy = 0;
								if (offsetX == 0) {
									dx = (float) (panX / panScaleX * 0.5 * scrollRangeX);
									AppState.rectLeft -= dx;
									AppState.rectRight -= dx;
								}
								if (offsetY == 0) {
									dy = (float) (panY / panScaleY * 0.5 * scrollRangeY);
									AppState.rectBottom -= dy;
									AppState.rectTop -= dy;
								}
							}
							AppState.rectLeft = (float) (2.0 * ((AppState.rectLeft - 0.5 * scaledWidth) / (float) scaledWidth));
							AppState.rectBottom = (float) (2.0 * ((AppState.rectBottom - 0.5 * scaledHeight) / (float) scaledHeight));
							AppState.rectRight = (float) (2.0 * ((AppState.rectRight - 0.5 * scaledWidth) / (float) scaledWidth));
							AppState.rectTop = (float) (2.0 * ((AppState.rectTop - 0.5 * scaledHeight) / (float) scaledHeight));
							if (AppState.rectLeft < -1)
								AppState.rectLeft = -1;
							else if (AppState.rectLeft > 1)
								AppState.rectLeft = 1;
							if (AppState.rectRight > 1)
								AppState.rectRight = 1;
							else if (AppState.rectRight < -1)
								AppState.rectRight = -1;
							if (AppState.rectBottom < -1)
								AppState.rectBottom = -1;
							else if (AppState.rectBottom > 1)
								AppState.rectBottom = 1;
							if (AppState.rectTop > 1)
								AppState.rectTop = 1;
							else if (AppState.rectTop < -1)
								AppState.rectTop = -1;

							if (baseScale * AppState.zoomLevel < 2)
								gl.glLineWidth(2);
							else
								gl.glLineWidth(1);
							gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
							gl.glColor3f(0f, 1f, 0f);

							gl.glBegin(GL2.GL_POLYGON);
							if (glOriented) {
								gl.glVertex2d(AppState.rectLeft,
										-AppState.rectTop);
								gl.glVertex2d(AppState.rectRight,
										-AppState.rectTop);
								gl.glVertex2d(AppState.rectRight,
										-AppState.rectBottom);
								gl.glVertex2d(AppState.rectLeft,
										-AppState.rectBottom);
							} else {
								gl.glVertex2d(AppState.rectLeft,
										AppState.rectBottom);
								gl.glVertex2d(AppState.rectRight,
										AppState.rectBottom);
								gl.glVertex2d(AppState.rectRight,
										AppState.rectTop);
								gl.glVertex2d(AppState.rectLeft,
										AppState.rectTop);
							}
							gl.glEnd();
							gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
						}
				} else if (AppState.useSecondaryBounds && !AppState.regionsMode
						&& AppState.hasSelection) {
					// Same outline as the branch above, drawn from the saved corners without the
					// table-row and mode conditions whenever useSecondaryBounds is set.
					AppState.rectLeft = (float) ((float) AppState.savedLeft
							* baseScale * AppState.zoomLevel);
					AppState.rectRight = (float) ((float) AppState.savedRight
							* baseScale * AppState.zoomLevel);
					AppState.rectBottom = (float) ((float) AppState.savedBottom
							* baseScale * AppState.zoomLevel);
					AppState.rectTop = (float) ((float) AppState.savedTop
							* baseScale * AppState.zoomLevel);
					if (AppState.rectRight - offsetX >= scaledImageWidth)
						AppState.rectRight = scaledImageWidth + offsetX - 1;
					if (AppState.rectTop - offsetY >= scaledImageHeight)
						AppState.rectTop = scaledImageHeight + offsetY - 1;
					if (AppState.zoomLevel > 1.0001) {
						float dx = 0, dy = 0;
						if (offsetX == 0) {
							dx = (float) (panX / panScaleX * 0.5 * scrollRangeX);
							AppState.rectLeft -= dx;
							AppState.rectRight -= dx;
						}
						if (offsetY == 0) {
							dy = (float) (panY / panScaleY * 0.5 * scrollRangeY);
							AppState.rectBottom -= dy;
							AppState.rectTop -= dy;
						}
					}
					AppState.rectLeft = (float) (2.0 * ((AppState.rectLeft - 0.5 * scaledWidth) / (float) scaledWidth));
					AppState.rectBottom = (float) (2.0 * ((AppState.rectBottom - 0.5 * scaledHeight) / (float) scaledHeight));
					AppState.rectRight = (float) (2.0 * ((AppState.rectRight - 0.5 * scaledWidth) / (float) scaledWidth));
					AppState.rectTop = (float) (2.0 * ((AppState.rectTop - 0.5 * scaledHeight) / (float) scaledHeight));
					if (AppState.rectLeft < -1)
						AppState.rectLeft = -1;
					else if (AppState.rectLeft > 1)
						AppState.rectLeft = 1;
					if (AppState.rectRight > 1)
						AppState.rectRight = 1;
					else if (AppState.rectRight < -1)
						AppState.rectRight = -1;
					if (AppState.rectBottom < -1)
						AppState.rectBottom = -1;
					else if (AppState.rectBottom > 1)
						AppState.rectBottom = 1;
					if (AppState.rectTop > 1)
						AppState.rectTop = 1;
					else if (AppState.rectTop < -1)
						AppState.rectTop = -1;

					if (baseScale * AppState.zoomLevel < 2)
						gl.glLineWidth(2);
					else
						gl.glLineWidth(1);
					gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
					gl.glColor3f(0f, 1f, 0f);

					gl.glBegin(GL2.GL_POLYGON);
					if (glOriented) {
						gl.glVertex2d(AppState.rectLeft, -AppState.rectTop); // top
																// left
						gl.glVertex2d(AppState.rectRight, -AppState.rectTop); // top
																// right
						gl.glVertex2d(AppState.rectRight, -AppState.rectBottom); // bottom
																	// right
						gl.glVertex2d(AppState.rectLeft, -AppState.rectBottom); // bottom
																	// left
					} else {
						gl.glVertex2d(AppState.rectLeft, AppState.rectBottom); // bottom
																// left
						gl.glVertex2d(AppState.rectRight, AppState.rectBottom); // bottom
																// right
						gl.glVertex2d(AppState.rectRight, AppState.rectTop); // top
																// right
						gl.glVertex2d(AppState.rectLeft, AppState.rectTop); // top
																// left
					}
					gl.glEnd();
					gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
				}

				else {
					// In regions mode during a drag, every region box is drawn and then the
					// selection being dragged. Each box's screen bounds, normalised to -1 to 1,
					// are written back into elements 0 to 3 in left, top, right, bottom order.
					if (AppState.dragAnchor != null & AppState.regionsMode) {
						if (AppState.areaBoxes != null) {
							for (int i = 0; i < AppState.areaBoxes.size(); i++) {
								double[] regionArray = (double[]) AppState.areaBoxes.get(i);
								// Region bounds are truncated to whole panel pixels before the pan
								// shift, while the selection corners stay fractional.
								AppState.regionLeft = (int) (regionArray[4]
										* baseScale * AppState.zoomLevel);
								AppState.regionRight = (int) (regionArray[5]
										* baseScale * AppState.zoomLevel);
								AppState.regionTop = (int) (regionArray[6]
										* baseScale * AppState.zoomLevel);
								AppState.regionBottom = (int) (regionArray[7]
										* baseScale * AppState.zoomLevel);
								if (AppState.regionRight - offsetX >= scaledImageWidth)
									AppState.regionRight = scaledImageWidth
											+ offsetX - 1;
								if (AppState.regionBottom - offsetY >= scaledImageHeight)
									AppState.regionBottom = scaledImageHeight
											+ offsetY - 1;
								if (AppState.zoomLevel > 1.0001) {
									float dx = 0, dy = 0;
									if (offsetX == 0) {
										dx = (float) (panX / panScaleX * 0.5 * scrollRangeX);
										AppState.regionLeft -= dx;
										AppState.regionRight -= dx;
									}
									if (offsetY == 0) {
										dy = (float) (panY / panScaleY * 0.5 * scrollRangeY);
										AppState.regionTop -= dy;
										AppState.regionBottom -= dy;
									}
								}
								AppState.regionLeft = (float) (2.0 * ((AppState.regionLeft - 0.5 * scaledWidth) / (float) scaledWidth));
								AppState.regionTop = (float) (2.0 * ((AppState.regionTop - 0.5 * scaledHeight) / (float) scaledHeight));
								AppState.regionRight = (float) (2.0 * ((AppState.regionRight - 0.5 * scaledWidth) / (float) scaledWidth));
								AppState.regionBottom = (float) (2.0 * ((AppState.regionBottom - 0.5 * scaledHeight) / (float) scaledHeight));
								if (AppState.regionLeft < -1)
									AppState.regionLeft = -1;
								else if (AppState.regionLeft > 1)
									AppState.regionLeft = 1;
								if (AppState.regionRight > 1)
									AppState.regionRight = 1;
								else if (AppState.regionRight < -1)
									AppState.regionRight = -1;
								if (AppState.regionTop < -1)
									AppState.regionTop = -1;
								else if (AppState.regionTop > 1)
									AppState.regionTop = 1;
								if (AppState.regionBottom > 1)
									AppState.regionBottom = 1;
								else if (AppState.regionBottom < -1)
									AppState.regionBottom = -1;

								regionArray[0] = AppState.regionLeft;
								regionArray[1] = AppState.regionTop;
								regionArray[2] = AppState.regionRight;
								regionArray[3] = AppState.regionBottom;
								if (baseScale * AppState.zoomLevel < 2)
									gl.glLineWidth(2);
								else
									gl.glLineWidth(1);
								gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
								// Element 8 picks the outline colour: above 2 red, above 1 up to 2
								// yellow, 1 or less green.
								if (regionArray[8] > 2)
									gl.glColor3f(1f, 0f, 0f);
								else if (regionArray[8] > 1
										&& regionArray[8] <= 2)
									gl.glColor3f(1f, 1f, 0f);
								else if (regionArray[8] <= 1)
									gl.glColor3f(0f, 1f, 0f);
								gl.glBegin(GL2.GL_POLYGON);
								if (glOriented) {
									gl.glVertex2d(AppState.regionLeft,
											-AppState.regionBottom);
									gl.glVertex2d(AppState.regionRight,
											-AppState.regionBottom);
									gl.glVertex2d(AppState.regionRight,
											-AppState.regionTop);
									gl.glVertex2d(AppState.regionLeft,
											-AppState.regionTop);
								} else {
									gl.glVertex2d(AppState.regionLeft,
											AppState.regionTop);
									gl.glVertex2d(AppState.regionRight,
											AppState.regionTop);
									gl.glVertex2d(AppState.regionRight,
											AppState.regionBottom);
									gl.glVertex2d(AppState.regionLeft,
											AppState.regionBottom);
								}
								gl.glEnd();
								gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
								regionArray = null;
							}
						}

						// After the boxes, the selection in progress is drawn in green on top,
						// computed as in the drag branch above.
						AppState.rectLeft = (float) ((float) AppState.selectionLeft
								* baseScale * AppState.zoomLevel);
						AppState.rectRight = (float) ((float) AppState.selectionRight
								* baseScale * AppState.zoomLevel);
						AppState.rectBottom = (float) ((float) AppState.selectionTop
								* baseScale * AppState.zoomLevel);
						AppState.rectTop = (float) ((float) AppState.selectionBottom
								* baseScale * AppState.zoomLevel);
						if (AppState.rectRight - offsetX >= scaledImageWidth)
							AppState.rectRight = scaledImageWidth + offsetX - 1;
						if (AppState.rectTop - offsetY >= scaledImageHeight)
							AppState.rectTop = scaledImageHeight + offsetY - 1;
						if (AppState.zoomLevel > 1.0001) {
							float dx = 0, dy = 0;
							if (offsetX == 0) {
								dx = (float) (panX / panScaleX * 0.5 * scrollRangeX);
								AppState.rectLeft -= dx;
								AppState.rectRight -= dx;
							}
							if (offsetY == 0) {
								dy = (float) (panY / panScaleY * 0.5 * scrollRangeY);
								AppState.rectBottom -= dy;
								AppState.rectTop -= dy;
							}
						}
						AppState.rectLeft = (float) (2.0 * ((AppState.rectLeft - 0.5 * scaledWidth) / (float) scaledWidth));
						AppState.rectBottom = (float) (2.0 * ((AppState.rectBottom - 0.5 * scaledHeight) / (float) scaledHeight));
						AppState.rectRight = (float) (2.0 * ((AppState.rectRight - 0.5 * scaledWidth) / (float) scaledWidth));
						AppState.rectTop = (float) (2.0 * ((AppState.rectTop - 0.5 * scaledHeight) / (float) scaledHeight));
						if (AppState.rectLeft < -1)
							AppState.rectLeft = -1;
						else if (AppState.rectLeft > 1)
							AppState.rectLeft = 1;
						if (AppState.rectRight > 1)
							AppState.rectRight = 1;
						else if (AppState.rectRight < -1)
							AppState.rectRight = -1;
						if (AppState.rectBottom < -1)
							AppState.rectBottom = -1;
						else if (AppState.rectBottom > 1)
							AppState.rectBottom = 1;
						if (AppState.rectTop > 1)
							AppState.rectTop = 1;
						else if (AppState.rectTop < -1)
							AppState.rectTop = -1;

						if (baseScale * AppState.zoomLevel < 2)
							gl.glLineWidth(2);
						else
							gl.glLineWidth(1);
						gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
						gl.glColor3f(0f, 1f, 0f);

						gl.glBegin(GL2.GL_POLYGON);
						if (glOriented) {
							gl.glVertex2d(AppState.rectLeft, -AppState.rectTop); // top
																		// left
							gl.glVertex2d(AppState.rectRight, -AppState.rectTop); // top
																		// right
							gl.glVertex2d(AppState.rectRight, -AppState.rectBottom); // bottom
																		// right
							gl.glVertex2d(AppState.rectLeft, -AppState.rectBottom); // bottom
																		// left
						} else {
							gl.glVertex2d(AppState.rectLeft, AppState.rectBottom); // bottom
																	// left
							gl.glVertex2d(AppState.rectRight, AppState.rectBottom); // bottom
																	// right
							gl.glVertex2d(AppState.rectRight, AppState.rectTop); // top
																	// right
							gl.glVertex2d(AppState.rectLeft, AppState.rectTop); // top
																	// left
						}
						gl.glEnd();
						gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
					} else if (AppState.dragAnchor == null
							& AppState.regionsMode) {
						// Outside a drag, regions mode draws only the boxes, with the same
						// mapping, write-back and colours as above.
						if (AppState.areaBoxes != null) {
							for (int i = 0; i < AppState.areaBoxes.size(); i++) {
								double[] regionArray = (double[]) AppState.areaBoxes.get(i);
								AppState.regionLeft = (int) (regionArray[4]
										* baseScale * AppState.zoomLevel);
								AppState.regionRight = (int) (regionArray[5]
										* baseScale * AppState.zoomLevel);
								AppState.regionTop = (int) (regionArray[6]
										* baseScale * AppState.zoomLevel);
								AppState.regionBottom = (int) (regionArray[7]
										* baseScale * AppState.zoomLevel);

								if (AppState.regionRight - offsetX >= scaledImageWidth)
									AppState.regionRight = scaledImageWidth
											+ offsetX - 1;
								if (AppState.regionBottom - offsetY >= scaledImageHeight)
									AppState.regionBottom = scaledImageHeight
											+ offsetY - 1;
								if (AppState.zoomLevel > 1.0001) {
									float dx = 0, dy = 0;
									if (offsetX == 0) {
										dx = (float) (panX / panScaleX * 0.5 * scrollRangeX);
										AppState.regionLeft -= dx;
										AppState.regionRight -= dx;
									}
									if (offsetY == 0) {
										dy = (float) (panY / panScaleY * 0.5 * scrollRangeY);
										AppState.regionTop -= dy;
										AppState.regionBottom -= dy;
									}
								}
								AppState.regionLeft = (float) (2.0 * ((AppState.regionLeft - 0.5 * scaledWidth) / (float) scaledWidth));
								AppState.regionTop = (float) (2.0 * ((AppState.regionTop - 0.5 * scaledHeight) / (float) scaledHeight));
								AppState.regionRight = (float) (2.0 * ((AppState.regionRight - 0.5 * scaledWidth) / (float) scaledWidth));
								AppState.regionBottom = (float) (2.0 * ((AppState.regionBottom - 0.5 * scaledHeight) / (float) scaledHeight));

								if (AppState.regionLeft < -1)
									AppState.regionLeft = -1;
								else if (AppState.regionLeft > 1)
									AppState.regionLeft = 1;
								if (AppState.regionRight > 1)
									AppState.regionRight = 1;
								else if (AppState.regionRight < -1)
									AppState.regionRight = -1;
								if (AppState.regionTop < -1)
									AppState.regionTop = -1;
								else if (AppState.regionTop > 1)
									AppState.regionTop = 1;
								if (AppState.regionBottom > 1)
									AppState.regionBottom = 1;
								else if (AppState.regionBottom < -1)
									AppState.regionBottom = -1;

								regionArray[0] = AppState.regionLeft;
								regionArray[1] = AppState.regionTop;
								regionArray[2] = AppState.regionRight;
								regionArray[3] = AppState.regionBottom;
								if (baseScale * AppState.zoomLevel < 2)
									gl.glLineWidth(2);
								else
									gl.glLineWidth(1);

								gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
								if (regionArray[8] > 2)
									gl.glColor3f(1f, 0f, 0f);
								else if (regionArray[8] > 1 && regionArray[8] <= 2)
									gl.glColor3f(1f, 1f, 0f);
								else if (regionArray[8] <= 1)
									gl.glColor3f(0f, 1f, 0f);
								gl.glBegin(GL2.GL_POLYGON);
								if (glOriented) {
									gl.glVertex2d(AppState.regionLeft,
											-AppState.regionBottom);
									gl.glVertex2d(AppState.regionRight,
											-AppState.regionBottom);
									gl.glVertex2d(AppState.regionRight,
											-AppState.regionTop);
									gl.glVertex2d(AppState.regionLeft,
											-AppState.regionTop);
								} else {
									gl.glVertex2d(AppState.regionLeft,
											AppState.regionTop);
									gl.glVertex2d(AppState.regionRight, AppState.regionTop);
									gl.glVertex2d(AppState.regionRight,
											AppState.regionBottom);
									gl.glVertex2d(AppState.regionLeft,
											AppState.regionBottom);
								}
								gl.glEnd();
								gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
								regionArray = null;
							}
						}
					}

				}

			}

		}
	}

	/**
	 * Queues a RefreshTask2 on the event thread; nothing is drawn by this method itself.
	 */
	public void refresh() {
		SwingUtilities.invokeLater(new RefreshTask2(this));
	}

	/**
	 * Drops the stored image and pending buffer; textureReady is left as it is, so an uploaded
	 * texture keeps being drawn while the pixel readout stops, since it needs the image.
	 */
	public void clearImage() {
		pixelBuffer = null;
		image = null;
	}

	/**
	 * Orientation is applied to the texture matrix, not the quad, so the quad stays fixed and only
	 * the sampling turns. The pan translation is then added to the texture matrix, which is still
	 * current after the switch, so the pan is in texture units (see panScaleX).
	 */
	private void applyViewTransform(GL2 gl) {
		// An out-of-range code is stored back as 1, so later reads of displayOrientation also see
		// 1.
		if (displayOrientation < 1 || displayOrientation > 8)
			displayOrientation = 1;
		switch (displayOrientation) {
		case 1: // Normal on screen
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			break;
		// The matrix maps the quad's texture coordinate s to 1 - s, for example 0.25 to 0.75; as
		// in createOrientationTransform, the last call acts on the coordinate first.
		case 2: // Mirror horizontal (flip horizontally)
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(-1.0f, 1.0f, 1.0f);
			gl.glTranslated(-1.0, 0.0, 0.0);
			break;
		// Rotates by 180 degrees about the texture centre (0.5, 0.5), taking s and t to 1 - s and
		// 1 - t.
		case 3: // Rotate 180 degrees
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glTranslated(0.5, 0.5, 0.0);
			gl.glRotatef(180.0f, 0.0f, 0.0f, 1.0f);
			gl.glTranslated(-0.5, -0.5, 0.0);
			break;
		case 4: // Mirror vertical (flip vertically)
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, -1.0f, 1.0f);
			gl.glTranslated(0.0, -1.0, 0.0);
			break;
		case 5: // Mirror horizontal and rotate 270 CW
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glRotatef(-90.0f, 0.0f, 0.0f, 1.0f);
			gl.glScalef(-1.0f, 1.0f, 1.0f);
			break;
		case 6: // Rotate 90 CW
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glRotatef(-90.0f, 0.0f, 0.0f, 1.0f);
			gl.glTranslated(-1.0, 0.0, 0.0);
			break;
		case 7: // Mirror horizontal and rotate 90 CW
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glRotatef(-90.0f, 0.0f, 0.0f, 1.0f);
			gl.glScalef(1.0f, -1.0f, 1.0f);
			gl.glTranslated(-1.0, -1.0, 0.0);
			break;
		case 8: // Rotate 270 CW (90 CCW)
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glRotatef(90.0f, 0.0f, 0.0f, 1.0f);
			gl.glTranslated(0.0, -1.0, 0.0);
			break;
		}

		// Pan is used only while zoomed in; at zoom 1 the image fits and the matrix holds only the
		// orientation.
		if (AppState.zoomLevel > 1.0001) {
			// Converts the saved scroll values into pan: with scrollRangeX 800, a value of 0 gives
			// minus panScaleX, 400 gives 0 and 800 gives plus panScaleX. A centred axis, one with
			// a non-zero offset, gets no pan.
			if (resetPan) {
				if (offsetX == 0)
					panX = (TalbeVik.savedScrollX / (0.5 * scrollRangeX) - 1.0)
							* panScaleX;
				else
					panX = 0;
				if (offsetY == 0)
					panY = (TalbeVik.savedScrollY / (0.5 * scrollRangeY) - 1.0)
							* panScaleY;
				else
					panY = 0;
				resetPan = false;
			} else {
				// The reverse conversion, value = 0.5 * range * (1 + pan / panScale), keeps the
				// bars and the saved positions in step with the pan; a centred axis is set to 0.
				if (syncScrollBars) {
					if (offsetX == 0) {
						int value = (int) Math.round(0.5 * scrollRangeX
								+ panX / panScaleX * 0.5 * scrollRangeX);
						horizontalScrollBar.setValue(value);
						TalbeVik.savedScrollX = value;
					} else {
						horizontalScrollBar.setValue(0);
						TalbeVik.savedScrollX = 0;
					}
					if (offsetY == 0) {
						int value = (int) Math.round(0.5 * scrollRangeY
								+ panY / panScaleY * 0.5 * scrollRangeY);
						verticalScrollBar.setValue(value);
						TalbeVik.savedScrollY = value;
					} else {
						verticalScrollBar.setValue(0);
						TalbeVik.savedScrollY = 0;
					}
				}
			}
			// glTranslated multiplies on the right, so the pan is added to the quad's texture
			// coordinates before the orientation acts, which keeps panX along the screen's
			// horizontal axis for every orientation.
			gl.glTranslated(panX, panY, 0.0);
		}
	}

	/**
	 * Hands the click to a ZoomClickTask only when a texture is shown and no load, relayout or
	 * resize is waiting, so the zoom is worked out from settled layout values.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {
		if (textureReady & !AppState.imageReady) {
			if (!AppState.layoutDirty & !AppState.resizeNeeded) {
				SwingUtilities.invokeLater(new ZoomClickTask(this, event));
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		mouseInside = true;
	}

	/**
	 * Leaving the panel stops the pixel readout, and a MouseExitTask is queued while an image is
	 * shown.
	 */
	@Override
	public void mouseExited(MouseEvent event) {
		mouseInside = false;
		if (image != null && textureReady) {
			SwingUtilities.invokeLater(new MouseExitTask(this));
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
	}

	/**
	 * Cursor position in scaled-image pixels, after the centring offset is removed or the scroll
	 * value added.
	 */
	private double mouseX, mouseY;

	/**
	 * Converts the cursor position into the raster pixel under it, builds the position and
	 * sample-value strings, and queues a PixelInfoTask. The steps are panel point to scaled-image
	 * point, division by the effective scale to get a pixel in display orientation, a clamp,
	 * undoing the display orientation, and a final clamp to the raster.
	 */
	@Override
	public void mouseMoved(MouseEvent event) {
		if (image != null && textureReady & mouseInside) {
			lastMousePoint = event.getPoint();
			mouseX = lastMousePoint.getX();
			mouseY = lastMousePoint.getY();
			// The centring offset is removed when the image is smaller than the panel. When it is
			// larger, the scroll offset of the canvas's scroll bars is added instead.
			if (offsetX > 0)
				mouseX -= offsetX;
			else if (scaledWidth > panelWidth)
				mouseX += horizontalScrollBar.getValue();
			if (offsetY > 0)
				mouseY -= offsetY;
			else if (scaledHeight > panelHeight)
				mouseY += verticalScrollBar.getValue();
			// Dividing by the effective scale gives image pixels, and subtracting 0.5 before
			// rounding picks the pixel whose cell holds the point; at scale 0.5, a point 200
			// pixels in gives round(399.5) = 400.
			pixelX = (int) Math.round(-0.5 + mouseX
					/ (baseScale * AppState.zoomLevel));
			pixelY = (int) Math.round(-0.5 + mouseY
					/ (baseScale * AppState.zoomLevel));
			if (pixelX < 0)
				pixelX = 0;
			if (pixelY < 0)
				pixelY = 0;
			// The on-screen grid is imageHeight wide for orientations 5 to 8, so the bounds swap.
			if (displayOrientation <= 4) {
				if (pixelX > imageWidth - 1)
					pixelX = imageWidth - 1;
				if (pixelY > imageHeight - 1)
					pixelY = imageHeight - 1;
			} else {
				if (pixelX > imageHeight - 1)
					pixelX = imageHeight - 1;
				if (pixelY > imageWidth - 1)
					pixelY = imageWidth - 1;
			}

			// The position shown is 1-based and in display orientation, taken before the mapping
			// below.
			cursorInfo = "X:"
					+ TalbeVik.coordFormat.format(pixelX + 1) + " Y:"
					+ TalbeVik.coordFormat.format(pixelY + 1);
			// Map the on-screen position back to raster coordinates
			if (displayOrientation != 1) {
				if (displayOrientation == 2)
					pixelX = imageWidth - 1 - pixelX;
				else if (displayOrientation == 3) {
					pixelX = imageWidth - 1 - pixelX;
					pixelY = imageHeight - 1 - pixelY;
				} else if (displayOrientation == 4)
					pixelY = imageHeight - 1 - pixelY;
				else if (displayOrientation == 5) {
					pixelX = imageHeight - 1 - pixelX;
					int tempX = pixelX;
					pixelX = pixelY;
					pixelY = imageHeight - 1 - tempX;
				} else if (displayOrientation == 6) {
					// For orientation 6, an on-screen (10, 20) in a 100 by 50 raster reads raster
					// x 20 and y 50 - 1 - 10 = 39.
					int tempX = pixelX;
					pixelX = pixelY;
					pixelY = imageHeight - 1 - tempX;
				} else if (displayOrientation == 7) {
					pixelY = imageWidth - 1 - pixelY;
					int tempX = pixelX;
					pixelX = pixelY;
					pixelY = imageHeight - 1 - tempX;
				} else if (displayOrientation == 8) {
					int tempX = pixelY;
					pixelY = pixelX;
					pixelX = imageWidth - 1 - tempX;
				}
			}
			// A final clamp keeps getSampleFloat inside the raster whatever the mapping produced.
			if (pixelX < 0)
				pixelX = 0;
			if (pixelY < 0)
				pixelY = 0;
			if (pixelX > imageWidth - 1)
				pixelX = imageWidth - 1;
			if (pixelY > imageHeight - 1)
				pixelY = imageHeight - 1;
			// Values are read with getSampleFloat from band 0, or bands 0 to 2, and formatted by
			// type: byte with valueFormat, both short types with coordFormat, int with
			// integerFormat, and float or double, the codes from TYPE_FLOAT up, with
			// scientificFormat.
			if (bandCount == 1) {
				if (dataType == DataBuffer.TYPE_BYTE)
					pixelValue = "M:"
							+ TalbeVik.valueFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
				else if (dataType == DataBuffer.TYPE_USHORT
						| dataType == DataBuffer.TYPE_SHORT)
					pixelValue = "M:"
							+ TalbeVik.coordFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
				else if (dataType == DataBuffer.TYPE_INT)
					pixelValue = "M:"
							+ TalbeVik.integerFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
				else if (dataType >= DataBuffer.TYPE_FLOAT)
					pixelValue = "M:"
							+ TalbeVik.scientificFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
			} else if (bandCount == 3) {
				if (dataType == DataBuffer.TYPE_BYTE) {
					pixelValue = "R:"
							+ TalbeVik.valueFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
					pixelValue += " G:"
							+ TalbeVik.valueFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											1));
					pixelValue += " B:"
							+ TalbeVik.valueFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											2));
				} else if (dataType == DataBuffer.TYPE_USHORT
						| dataType == DataBuffer.TYPE_SHORT) {
					pixelValue = "R:"
							+ TalbeVik.coordFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
					pixelValue += " G:"
							+ TalbeVik.coordFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											1));
					pixelValue += " B:"
							+ TalbeVik.coordFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											2));
				} else if (dataType == DataBuffer.TYPE_INT) {
					pixelValue = "R:"
							+ TalbeVik.integerFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
					pixelValue += " G:"
							+ TalbeVik.integerFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											1));
					pixelValue += " B:"
							+ TalbeVik.integerFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											2));
				} else if (dataType >= DataBuffer.TYPE_FLOAT) {
					pixelValue = "R:"
							+ TalbeVik.scientificFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											0));
					pixelValue += " G:"
							+ TalbeVik.scientificFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											1));
					pixelValue += " B:"
							+ TalbeVik.scientificFormat.format(image
									.getRaster().getSampleFloat(pixelX, pixelY,
											2));
				}
			}
			// The readout is published through a PixelInfoTask queued on the event thread.
			SwingUtilities.invokeLater(new PixelInfoTask(this));
		}
	}
}
