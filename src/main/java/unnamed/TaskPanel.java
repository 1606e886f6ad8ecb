/*
 * Builds a side panel that lets the user draw area select boxes on the displayed image and then
 * runs one of six image tasks on them, chosen by the exact task name string. The constructor lays
 * out the controls, runs a preparation job and waits for it, then loops. Each pass waits on a
 * mouse-handler flag and turns each finished drag into a box in the shared AppState.areaBoxes
 * list. Button clicks arrive in actionPerformed: CALCULATE starts a worker on the panel's
 * single-thread executor, OK collects its result and ends the loop, CANCEL stops the worker and
 * ends the loop, and UNDO or REMOVE delete boxes. The loop and the handlers talk only through
 * AppState flags and the taskRunning field, and releaseResources clears the shared state once the
 * panel is finished.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * Serves as the ActionListener for its own buttons and as the PropertyChangeListener of whichever
 * worker is current, so worker progress reaches the bar through propertyChange.
 */
public class TaskPanel extends JPanel implements ActionListener, PropertyChangeListener
{
	/**
	 * Smallest accepted box width and height, in the same units as AppState.pressX and releaseX.
	 * It is set per task in the constructor: 16 for most tasks, 32 for star colors, and 128 for
	 * single area sampling. The value is also baked into sizeHint.
	 */
	private int minBoxSize;
	
	static final Color lightBlue = new Color(190, 225, 255);
	
	/**
	 * Text color of the message area while a calculation runs.
	 */
	static final Color lightYellow = new Color(255, 255, 150);
	
	/**
	 * Default text color of the message area.
	 */
	static final Color lightPeach = new Color(255, 225, 190);
	
	/**
	 * Static, so every TaskPanel instance shares one value; releaseResources sets it to null.
	 */
	public static String sharedMessage;
	
	/**
	 * Selects every task-specific branch by exact equals on six fixed strings. A name that matches
	 * none of them leaves requiredBoxes and minBoxSize at 0 and stepMessage null.
	 */
	String taskName;
	
	/**
	 * Split-pane divider position saved by attachToViewer and restored by detachFromViewer; it
	 * stays 0 if detach runs without a prior attach.
	 */
	private int savedDividerLocation;
	
	String sourceName;
	
	/**
	 * Input array handed to every worker. Index 1 must be a BufferedImage, because its size and
	 * band count are read here. For star color calibration, index 30 must hold a double array of
	 * length 3.
	 */
	Object[] taskData;
	
	/**
	 * Passed unchanged to each SampleBackgroundTask that CALCULATE creates.
	 */
	private int sampleCount;
	
	/**
	 * Band count of the raster at taskData[1], filled in just before the box loop starts.
	 */
	int numBands;
	
	private int requiredBoxes; // # of boxes the user has to create for this task
	
	/**
	 * stepMessage heads the message area and is chosen per task. sizeWarning and sizeHint make up
	 * the too-small text, and sizeHint embeds minBoxSize, so 16 gives "at least 16x16 pixels".
	 */
	String stepMessage, sizeWarning, sizeHint;
	
	/**
	 * Copied from the CREATE ARTIFICIAL FLAT check box when OK is pressed in the vignetting task
	 * with a worker present; it stays false in every other path.
	 */
	public boolean useArtificialFlat;
	
	/**
	 * Status strings recomputed by updateStatus just before a message object is queued with this
	 * panel. requirementText and remainingText describe missing boxes, and createdText gives the
	 * count already drawn.
	 */
	String requirementText, remainingText, createdText;
	
	private JButton okButton, calculateButton, cancelButton;
	
	JButton undoButton;
	
	/**
	 * Created only for the light pollution and vignetting tasks and null for the others. Yellow
	 * drops boxes whose index-8 score is above 1; red drops those above 2.
	 */
	JButton removeRedButton, removeYellowButton;
	
	/**
	 * Also created only for those two tasks. Its item listener is attached before
	 * setSelected(true), so the listener runs once during construction.
	 */
	JToggleButton showCorrectedToggle;
	
	JLabel flexibilityLabel; // for light pollution modeling
	
	JSlider flexibilitySlider; // for light pollution modeling
	
	/**
	 * Range 0 to 100; it is reset to 0 before each calculation and then moved only by
	 * propertyChange.
	 */
	JProgressBar progressBar;
	
	private JCheckBox artificialFlatCheck;
	
	private JLabel calibrationModeLabel;
	
	/**
	 * Its selected entry, cast to String, is passed to StarColorCalibrationTask as the calibration
	 * mode.
	 */
	JComboBox calibrationModeCombo;
	
	JLabel kappaLabel;
	
	/**
	 * Integer slider in hundredths; CALCULATE divides by 100, so 150 becomes kappa 1.5.
	 */
	JSlider starRejectionSlider;
	
	JLabel magentaGreenLabel;
	
	/**
	 * Range -100..100, which CALCULATE turns into -1.0..1.0; the slider starts disabled.
	 */
	JSlider magentaGreenSlider;
	
	JLabel blueRedLabel;
	
	/**
	 * Same -1.0..1.0 scale; its value is sent to the star color worker twice, as blueRed and as
	 * temperatureIndex.
	 */
	JSlider blueRedSlider;
	
	JLabel bgGrLabel;
	
	JLabel brGrLabel;
	
	JLabel slopeOneLabel;
	
	/**
	 * Range 0..200 in hundredths; the default 100 means slope 1.0.
	 */
	JSlider slopeOneSlider;
	
	JLabel constantOneLabel;
	
	/**
	 * Range -100..100 in hundredths, giving a constant of -1.0..1.0.
	 */
	JSlider constantOneSlider;
	
	JLabel slopeTwoLabel;
	
	/**
	 * Range 100..300 in hundredths; the default 200 means slope 2.0.
	 */
	JSlider slopeTwoSlider;
	
	JLabel constantTwoLabel;
	
	/**
	 * Same -1.0..1.0 constant scale as constantOneSlider.
	 */
	JSlider constantTwoSlider;
	
	/**
	 * Set to true whenever the box list gains or loses an entry; nothing in this class sets it
	 * back to false.
	 */
	boolean boxesChanged = true;
	
	ArrayList boxList;
	
	/**
	 * Filled from VignetteModelFitter.MODEL_NAMES. CALCULATE passes the selected index plus one as
	 * the model ID, so the first entry becomes model 1.
	 */
	JComboBox vignettingModelCombo; // for vignetting
	
	/**
	 * Owned by this panel. The preparation job and every calculation queue behind one another on
	 * its single thread, and releaseResources shuts it down.
	 */
	ExecutorService taskExecutor;
	
	/**
	 * Static, so building a new panel replaces the text area that every user of
	 * TaskPanel.outputArea sees; releaseResources sets it to null.
	 */
	public static JTextArea outputArea;
	
	/**
	 * Status box at the top of the panel; during a calculation its text is replaced by waitText.
	 */
	JTextArea messageArea;
	
	/**
	 * savedMessageText and savedMessageColor copy the message area's text and color right before
	 * waitText replaces them.
	 */
	String savedMessageText, waitText;
	
	Color savedMessageColor;
	
	/**
	 * Result of the light pollution or vignetting worker, fetched on OK. It is null before that
	 * and again after CANCEL.
	 */
	Object[] taskResult;
	
	/**
	 * sampleResult holds the background or star color calibration result; sampleBackgroundResult
	 * holds the sampling worker's result.
	 */
	private Object[] sampleResult, sampleBackgroundResult;
	
	/**
	 * Image-space box corners from getBoxCoordinates, one row {pressX, releaseX, pressY, releaseY}
	 * per box. They are set by OK in the two sampling tasks once enough boxes exist.
	 */
	public int[][] sampleCoordinates;
	
	/**
	 * When false, OK in a sampling task without a prior CALCULATE shows a refusal instead of
	 * accepting the drawn boxes as they are.
	 */
	private boolean sampleAllowed;
	
	/**
	 * When true, each accepted drag replaces the whole box list, so at most one drawn box remains.
	 * In the sampling task it also raises minBoxSize to 128.
	 */
	private boolean singleAreaMode;
	
	/**
	 * Current worker per task type; only the one matching taskName is ever created. Each new run
	 * replaces the previous worker after this panel's listener has been removed from it.
	 */
	LightPollutionTask lightPollutionWorker;
	
	private CalibrateBackgroundTask backgroundWorker;
	
	private StarColorCalibrationTask starColorWorker;
	
	private SampleBackgroundTask sampleWorker;
	
	/**
	 * Forwarded to NeutralizeBackgroundTask during construction.
	 */
	private boolean useSecondTask;
	
	VignettingModelTask vignettingWorker;
	
	/**
	 * Keeps the constructor's box loop alive. It is set true just before the loop and false by
	 * CANCEL, or by OK once enough boxes exist.
	 */
	private boolean taskRunning;
	
	/**
	 * Once true, updateStatus posts nothing more, so later loop passes cannot overwrite the
	 * cancelled display.
	 */
	private boolean taskCancelled = false;
	
	/**
	 * Static progress dialog handle shared by all panels; OK, CALCULATE, CANCEL and
	 * releaseResources each release it and set it to null.
	 */
	public static ProgressDialog currentHandle = null;
	
	/**
	 * A non-null boxes array is preloaded, one row {pressX, releaseX, pressY, releaseY} per box.
	 * The constructor returns only after the box loop ends. It must therefore run off the Swing
	 * event thread, because OK and CANCEL, which end the loop, are dispatched on that thread.
	 */
	public TaskPanel(String sourceName, Object[] taskData, String taskName, int sampleCount, boolean sampleAllowed, boolean singleAreaMode, boolean useSecondTask, int[][] boxes)
	{
		this.taskName = taskName;
		this.sampleCount = sampleCount;
		this.sampleAllowed = sampleAllowed;
		this.singleAreaMode = singleAreaMode;
		this.useSecondTask = useSecondTask;
		
		// Per-task setup: how many boxes CALCULATE and OK demand, the heading text, and the
		// minimum box size.
		if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") ) 
		{
			requiredBoxes = 5; 
			stepMessage = "Creating light pollution model";
			minBoxSize = 16;
		}
		else if ( this.taskName.equals("Calibrate Background Task") ) 
		{
			requiredBoxes = 4; 
			stepMessage = "Calibrating background";
			minBoxSize = 16;
		} 
		else if ( this.taskName.equals("Star Color Calibration Task") )
		{
			requiredBoxes = 1;
			stepMessage = "Calibrating star colors";
			minBoxSize = 32;
		}
		else if ( this.taskName.equals("Sample Background Task") ) 
		{
			requiredBoxes = 1; 
			// Outside single area mode, several small boxes are sampled; in single area mode, one
			// large box of at least 128x128 is required.
			if ( !this.singleAreaMode )
			{ 
				stepMessage = "Sampling background";
				minBoxSize = 16;
			}
			else
			{
				stepMessage = "Create 1 area select box";
				minBoxSize = 128;
			}
		}
		else if ( this.taskName.equals("Remove Vignetting Task") )
		{
			requiredBoxes = 8; 
			stepMessage = "Removing vignetting"; 
			minBoxSize = 16; 
		} 
		else if ( this.taskName.equals("Stack Sample Illumination Correction Task") )
		{
			// With zero required boxes, every size comparison against requiredBoxes passes, so
			// this task never reports boxes as missing.
			requiredBoxes = 0; 
			stepMessage = "sampling background";
			minBoxSize = 16;
		} 
		
		sizeWarning = "Area select box is too small,";
		sizeHint = "it needs to be at least " + minBoxSize + "x" + minBoxSize + " pixels";
		
		this.sourceName = sourceName;
		
		this.taskData = taskData;
		
		// Turns the shared drawing state on and starts an empty box list, discarding whatever
		// boxes AppState still held.
		AppState.boxDrawingEnabled = AppState.regionsMode = true;
		AppState.areaBoxes = new ArrayList();
		
		boxesChanged = true;
		
		// Preloaded boxes go in only after the list exists. Their status message is posted later,
		// just before the loop starts.
		if ( boxes != null )
		{
			addBoxes(boxes);
		}
		
		setFont(TalbeVik.guiFont);
		
		messageArea = new JTextArea(9, 10); 
		messageArea.setMargin(new Insets(5, 5, 5, 5));
		messageArea.setEditable(false);
		messageArea.setFont(TalbeVik.guiFont);
		messageArea.setBackground(Color.DARK_GRAY);
		messageArea.setForeground(lightPeach);
		
		// Preferred, maximum and minimum are all 300x180, so the message area keeps its size
		// whatever text it holds.
		Dimension dim = new Dimension(300, 180);
		messageArea.setPreferredSize(dim);
		messageArea.setMaximumSize(dim);
		messageArea.setMinimumSize(dim);
		
		requirementText = "Please make at least " + requiredBoxes + " area select boxes";
		// Without preloaded boxes this is simply requiredBoxes, giving "5 still needed" for light
		// pollution.
		remainingText = (requiredBoxes - AppState.areaBoxes.size()) + " still needed";
		
		messageArea.append(System.lineSeparator());
		messageArea.append(stepMessage);
		messageArea.append(System.lineSeparator() + System.lineSeparator());
		messageArea.append(requirementText);
		messageArea.append(System.lineSeparator() + System.lineSeparator());
		messageArea.append(remainingText);
		messageArea.append(System.lineSeparator() + System.lineSeparator());
		messageArea.append("");
		messageArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
		
		// Built once and swapped into the message area at the start of every calculation.
		waitText = System.lineSeparator() + "PLEASE WAIT... " + System.lineSeparator() + System.lineSeparator() + "calculation in progress..." + System.lineSeparator() + System.lineSeparator() + "Click on cancel to abort." + System.lineSeparator() + System.lineSeparator();
		
		taskExecutor = Executors.newSingleThreadExecutor(); // run 1 task at a time
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true); 
		progressBar.setIndeterminate(false);
		progressBar.setFont(TalbeVik.guiFont);

		outputArea = new JTextArea(10, 10); 
		outputArea.setMargin(new Insets(5, 5, 5, 5));
		outputArea.setEditable(false);
		outputArea.setFont(TalbeVik.guiFont);
		outputArea.setBackground(Color.DARK_GRAY);
		outputArea.setForeground(new Color(204, 255, 255));
		
		// ALWAYS_UPDATE moves the caret to the end on every append, even when the text is added
		// off the event thread, so the scroll pane follows the newest output.
		DefaultCaret caret = (DefaultCaret) outputArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		okButton = new JButton("OK & SAVE");
		okButton.setActionCommand("Ok");
		okButton.addActionListener(this);
		okButton.setFont(TalbeVik.guiFont);
		okButton.setForeground(new Color(25, 100, 25));
		
		calculateButton = new JButton("CALCULATE");
		calculateButton.setActionCommand("calculate");
		calculateButton.addActionListener(this);
		calculateButton.setFont(TalbeVik.guiFont);
		calculateButton.setForeground(Color.BLUE);
		
		// Only the light pollution and vignetting tasks get the outlier removal buttons and the
		// corrected-image toggle.
		if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") | this.taskName.equals("Remove Vignetting Task") )
		{
			removeYellowButton = new JButton("REMOVE YELLOW");
			removeYellowButton.setActionCommand("RemoveOneSigma");
			removeYellowButton.addActionListener(this);
			removeYellowButton.setFont(TalbeVik.guiFont);
			removeYellowButton.setForeground(Color.BLACK);
			removeYellowButton.setBackground(Color.YELLOW);
			
			removeRedButton = new JButton("REMOVE RED");
			removeRedButton.setActionCommand("RemoveTwoSigma");
			removeRedButton.addActionListener(this);
			removeRedButton.setFont(TalbeVik.guiFont);
			removeRedButton.setForeground(Color.BLACK);
			removeRedButton.setBackground(Color.RED);
			
			if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") )
			{
				// The flexibility slider runs from 1 to 16 and starts at 1. CALCULATE reads its
				// integer value and hands it to LightPollutionTask.
				int value = 1;
				
				flexibilityLabel = new JLabel("FLEXIBILITY : " + TalbeVik.integerFormat.format(value)); // default: 1
				flexibilitySlider = new JSlider(1, 16, value);
				flexibilitySlider.addChangeListener(new FlexibilitySliderListener(this));
				flexibilityLabel.setFont(TalbeVik.guiFont);
				flexibilityLabel.setForeground(new Color(102, 255, 255));
			}
			else if ( this.taskName.equals("Remove Vignetting Task") )
			{
				// The vignetting task gets a model chooser and the artificial flat option instead
				// of the flexibility slider.
				vignettingModelCombo = new JComboBox(VignetteModelFitter.MODEL_NAMES);
				vignettingModelCombo.setFont(TalbeVik.guiFont);
				vignettingModelCombo.setToolTipText("select the appropriate model");
				vignettingModelCombo.setSelectedIndex(0);
				
				artificialFlatCheck = new JCheckBox("CREATE ARTIFICIAL FLAT");
				artificialFlatCheck.setFont(TalbeVik.guiFont);
				artificialFlatCheck.setForeground(new Color(102, 255, 255));
			}
			
			showCorrectedToggle = new JToggleButton("SHOW CORRECTED IMAGE");
			showCorrectedToggle.setFont(TalbeVik.guiFont);
			showCorrectedToggle.setForeground(new Color(25, 100, 25));
			showCorrectedToggle.setBackground(Color.WHITE);
			showCorrectedToggle.addItemListener(new CorrectionModeChangeListener(this));
			// Selecting the toggle after its listener is registered makes the item listener fire
			// for this first state change.
			showCorrectedToggle.setSelected(true);
		}
		
		// Star color calibration gets a mode chooser, a kappa slider, and two groups of slope and
		// constant sliders, each paired with a label.
		if ( this.taskName.equals("Star Color Calibration Task") )
		{
			calibrationModeLabel = new JLabel("CALIBRATION MODE");
			calibrationModeLabel.setFont(TalbeVik.guiFont);
			calibrationModeLabel.setForeground(new Color(102, 255, 255));
			calibrationModeCombo = new JComboBox(StarColorCalibrationWorker2.MODEL_NAMES);
			// Index 2 of StarColorCalibrationWorker2.MODEL_NAMES is the default. That array must have at
			// least three entries.
			calibrationModeCombo.setSelectedIndex(2);
			calibrationModeCombo.setFont(TalbeVik.guiFont);
			calibrationModeCombo.addActionListener(new ModeSelectionListener(this));
			
			kappaLabel = new JLabel("STAR REJECTION KAPPA: " + TalbeVik.decimalFormat.format(2d));
			kappaLabel.setFont(TalbeVik.guiFont);
			kappaLabel.setForeground(new Color(204, 255, 255));
			starRejectionSlider = new JSlider(25, 800, 200); // From 25 to 800 => 0.25 to 8.0, default: 200=2.0
			starRejectionSlider.addChangeListener(new KappaSliderListener(this));
			
			magentaGreenLabel = new JLabel("MAGENTA - GREEN: " + TalbeVik.decimalFormat.format(0d));
			magentaGreenLabel.setFont(TalbeVik.guiFont);
			magentaGreenLabel.setForeground(new Color(204, 255, 255));
			magentaGreenSlider = new JSlider(-100, 100, 0);
			magentaGreenSlider.addChangeListener(new ContrastSliderListener(this));
			
			blueRedLabel = new JLabel("BLUE - RED: " + TalbeVik.decimalFormat.format(0d));
			blueRedLabel.setFont(TalbeVik.guiFont);
			blueRedLabel.setForeground(new Color(204, 255, 255));
			blueRedSlider = new JSlider(-100, 100, 0);
			blueRedSlider.addChangeListener(new BlueRedSliderListener(this));
			
			bgGrLabel = new JLabel("B-G versus G-R");
			bgGrLabel.setFont(TalbeVik.guiFont);
			bgGrLabel.setForeground(new Color(102, 255, 255));
			slopeOneLabel = new JLabel("SLOPE: " + TalbeVik.decimalFormat.format(1d));
			slopeOneLabel.setFont(TalbeVik.guiFont);
			slopeOneLabel.setForeground(new Color(204, 255, 255));
			
			slopeOneSlider = new JSlider(0, 200, 100);
			slopeOneSlider.addChangeListener(new SlopeOneSliderListener(this));
			
			constantOneLabel = new JLabel("MAGENTA - GREEN: CONSTANT: " + TalbeVik.decimalFormat.format((long) 0));
			constantOneLabel.setFont(TalbeVik.guiFont);
			constantOneLabel.setForeground(new Color(204, 255, 255));
			constantOneSlider = new JSlider(-100, 100, 0);
			constantOneSlider.addChangeListener(new ConstantOneSliderListener(this));
			
			brGrLabel = new JLabel("B-R versus G-R");
			brGrLabel.setFont(TalbeVik.guiFont);
			brGrLabel.setForeground(new Color(102, 255, 255));
			slopeTwoLabel = new JLabel("SLOPE: " + TalbeVik.decimalFormat.format(2d));
			slopeTwoLabel.setFont(TalbeVik.guiFont);
			slopeTwoLabel.setForeground(new Color(204, 255, 255));
			
			slopeTwoSlider = new JSlider(100, 300, 200);
			slopeTwoSlider.addChangeListener(new SlopeTwoSliderListener(this));
			
			constantTwoLabel = new JLabel("MAGENTA - GREEN: CONSTANT: " + TalbeVik.decimalFormat.format((long) 0));
			constantTwoLabel.setFont(TalbeVik.guiFont);
			constantTwoLabel.setForeground(new Color(204, 255, 255));
			constantTwoSlider = new JSlider(-100, 100, 0);
			constantTwoSlider.addChangeListener(new ConstantTwoSliderListener(this));
			
			// Starting state: the magenta-green pair is disabled while both slope and constant
			// groups are enabled.
			magentaGreenLabel.setEnabled(false);
			magentaGreenSlider.setEnabled(false);
			bgGrLabel.setEnabled(true);
			brGrLabel.setEnabled(true);
			slopeOneLabel.setEnabled(true);
			slopeOneSlider.setEnabled(true);
			constantOneLabel.setEnabled(true);
			constantOneSlider.setEnabled(true);
			slopeTwoLabel.setEnabled(true);
			slopeTwoSlider.setEnabled(true);
			constantTwoLabel.setEnabled(true);
			constantTwoSlider.setEnabled(true);
		}
		
		cancelButton = new JButton("CANCEL");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(TalbeVik.guiFont);
		cancelButton.setForeground(new Color(100, 66, 33));
		
		undoButton = new JButton("UNDO AREA SELECTBOX");
		undoButton.setActionCommand("undoCrop");
		undoButton.addActionListener(this);
		undoButton.setFont(TalbeVik.guiFont);
		undoButton.setForeground(Color.BLACK);
		

		// Row heights differ per task. Each rowHeights array has one entry per grid row placed
		// below, starting with the 180-pixel message area in row 0.
		GridBagLayout gridBagLayout = new GridBagLayout();
		
		if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") )
		{
			gridBagLayout.columnWidths = new int[]{250};
			gridBagLayout.columnWeights = new double[]{1.0};
			
			gridBagLayout.rowHeights = new int[]{180, 32, 37, 37, 37, 37, 42, 37, 32, 20, 20, 10}; 
			gridBagLayout.rowWeights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
		}
		else if ( this.taskName.equals("Remove Vignetting Task") )
		{
			gridBagLayout.columnWidths = new int[]{250};
			gridBagLayout.columnWeights = new double[]{1.0};
			
			gridBagLayout.rowHeights = new int[]{180, 32, 37, 37, 37, 37, 42, 37, 37, 40, 30, 10}; 
			gridBagLayout.rowWeights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
		}
		else if ( this.taskName.equals("Calibrate Background Task") | this.taskName.equals("Sample Background Task") | this.taskName.equals("Stack Sample Illumination Correction Task") )
		{
			gridBagLayout.columnWidths = new int[]{250};
			gridBagLayout.columnWeights = new double[]{1.0};
			
			gridBagLayout.rowHeights = new int[]{180, 32, 37, 37, 37, 42, 10};
			gridBagLayout.rowWeights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
		}
		else if ( this.taskName.equals("Star Color Calibration Task") )
		{
			gridBagLayout.columnWidths = new int[]{250};
			gridBagLayout.columnWeights = new double[]{1.0};
			
			// In rowWeights, row 7, which holds the calibration mode combo, gets weight 0, so
			// extra height goes to the other rows.
			gridBagLayout.rowHeights = new int[]{180, 32, 37, 37, 37, 37, 24, 37, 20, 20, 20, 20, 20, 20, 28, 20, 20, 20, 20, 28, 20, 20, 20, 20, 10};
			gridBagLayout.rowWeights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
		}
		
		this.setLayout(gridBagLayout);
		
		this.setBackground(Color.BLACK);
		
		// Rows 0 to 2 are the same for every task: message area, CALCULATE, then UNDO.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		this.add(messageArea, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		this.add(calculateButton, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0); // top, left, bottom, right
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		this.add(undoButton, gridBagConstraints);
		gridBagConstraints = null;
		
		// The output scroll pane is built once here, fixed at 300x300, and placed in the last row
		// of whichever layout applies.
		JScrollPane outputScrollPane = new JScrollPane(outputArea);
		outputScrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		outputScrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
		Dimension dim1 = new Dimension(300, 300);
		outputScrollPane.setPreferredSize(dim1);
		outputScrollPane.setMaximumSize(dim1);
		outputScrollPane.setMinimumSize(dim1);
		
		// Light pollution rows: 3 cancel, 4 OK, 5 progress, 6 corrected toggle, 7 and 8 removal
		// buttons, 9 and 10 flexibility label and slider, 11 output.
		if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") )
		{			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(cancelButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(okButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(progressBar, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(showCorrectedToggle, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 7;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(removeYellowButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 8;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridwidth = 1;
			this.add(removeRedButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 9;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(flexibilityLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 10;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(flexibilitySlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 11;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH; 
			this.add(outputScrollPane, gridBagConstraints);
			gridBagConstraints = null;			
		}
		else if ( this.taskName.equals("Remove Vignetting Task") )
		{
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(cancelButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(okButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(progressBar, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(showCorrectedToggle, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 7;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(removeYellowButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 8;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0);
			this.add(removeRedButton, gridBagConstraints);
			gridBagConstraints = null;
		
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 9;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0);
			gridBagConstraints.gridwidth = 1;
			this.add(vignettingModelCombo, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.gridy = 10;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0);
			this.add(artificialFlatCheck, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 11;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(outputScrollPane, gridBagConstraints);
			gridBagConstraints = null;	
		}
		else if ( this.taskName.equals("Calibrate Background Task") | this.taskName.equals("Sample Background Task") | this.taskName.equals("Stack Sample Illumination Correction Task") )
		{
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(cancelButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(okButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(progressBar, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH; 
			this.add(outputScrollPane, gridBagConstraints);
			gridBagConstraints = null;			
		}
		else if ( this.taskName.equals("Star Color Calibration Task") )
		{
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(cancelButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0); 
			gridBagConstraints.gridwidth = 1;
			this.add(okButton, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(progressBar, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(calibrationModeLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 7;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(calibrationModeCombo, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 8;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(10, 0, 0, 0);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(starRejectionSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 9;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(kappaLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 10;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(10, 0, 0, 0);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(magentaGreenSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 11;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(magentaGreenLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 12;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(10, 0, 0, 0);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(blueRedSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 13;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(blueRedLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 14;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0);
			gridBagConstraints.fill = GridBagConstraints.CENTER;
			this.add(bgGrLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 15;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(slopeOneSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 16;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(slopeOneLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 17;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(constantOneSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 18;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(constantOneLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 19;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0);
			gridBagConstraints.fill = GridBagConstraints.CENTER;
			this.add(brGrLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 20;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(slopeTwoSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 21;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(slopeTwoLabel, gridBagConstraints);
			gridBagConstraints = null;
						
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 22;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			this.add(constantTwoSlider, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 23;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			this.add(constantTwoLabel, gridBagConstraints);
			gridBagConstraints = null;
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 24;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0); 
			gridBagConstraints.fill = GridBagConstraints.BOTH; 
			this.add(outputScrollPane, gridBagConstraints);
			gridBagConstraints = null;
		}
		
		// ShowTaskPanel is queued on the event thread, so it runs while this thread continues with
		// the preparation step below.
		SwingUtilities.invokeLater(new ShowTaskPanel(this));
		
		// Preparation for every task except star color: NeutralizeBackgroundTask runs on the
		// panel's executor, and this thread blocks on get() until it completes. Interruption,
		// failure or cancellation clicks CANCEL and returns before the box loop, so the
		// constructor ends without ever listening to the mouse.
		if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") | this.taskName.equals("Remove Vignetting Task") | this.taskName.equals("Calibrate Background Task") | this.taskName.equals("Sample Background Task") | this.taskName.equals("Stack Sample Illumination Correction Task") ) 
		{
			NeutralizeBackgroundTask backgroundTask = new NeutralizeBackgroundTask(this, this.taskData, this.useSecondTask);
			taskExecutor.submit(backgroundTask);
			
			SwingUtilities.invokeLater(new PreparationStartedMessage(this));
			
			try 
			{
				Object res = backgroundTask.get();
				res = null;
			} 
			catch (InterruptedException ex)
			{
				cancelButton.doClick();
				return;
			} 
			catch (ExecutionException ex) 
			{
				WorkerErrorDialog.showWorkerError(ex, new String("NeutralizeBackgroundOfImageAndSendToViewerTask"));
				cancelButton.doClick();
				return;
			} catch (CancellationException ex) 
			{
				cancelButton.doClick();
				return;
			}
		}
		else if ( this.taskName.equals("Star Color Calibration Task") )
		{
			// Star color calibration requires taskData[30] to be a double array. Null means
			// background calibration has not run yet, and a length other than 3 means the data is
			// not RGB. Both cases show a warning, click CANCEL and return.
			if ( this.taskData[30] == null )
			{
				JTextArea msgArea = new JTextArea();
				msgArea.setEditable(false);
				msgArea.setFont(TalbeVik.guiFont);
				msgArea.setBackground(Color.DARK_GRAY); 
				msgArea.setForeground(new Color(204, 255, 255));
				
				msgArea.append(System.lineSeparator());
				msgArea.append("Please execute the \"calibrate background\" tool first");
				msgArea.append(System.lineSeparator() + System.lineSeparator());
				msgArea.append("The \"calibrate background\" tool will calculate accurate background values");
				msgArea.append(System.lineSeparator());
				msgArea.append("and these are needed for an accurate star color calibration");
				msgArea.append(System.lineSeparator() + System.lineSeparator());
				
				JOptionPane.showMessageDialog(TalbeVik.mainFrame, msgArea, "First perfrom background calibration", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
				msgArea = null;
				
				cancelButton.doClick();
				return;
			}
			else if ( ((double[]) this.taskData[30]).length != 3 )
			{
				JTextArea msgArea = new JTextArea();
				msgArea.setEditable(false);
				msgArea.setFont(TalbeVik.guiFont);
				msgArea.setBackground(Color.DARK_GRAY); 
				msgArea.setForeground(new Color(204, 255, 255));
				
				msgArea.append(System.lineSeparator());
				msgArea.append("This is not RGB data,");
				msgArea.append(System.lineSeparator() + System.lineSeparator());
				msgArea.append("so this task can't be executed");
				msgArea.append(System.lineSeparator() + System.lineSeparator());
				
				JOptionPane.showMessageDialog(TalbeVik.mainFrame, msgArea, "NO RGB data", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
				msgArea = null;
				
				cancelButton.doClick();
				return;
			}
			
			CloneImageTask getOriginalImageData = new CloneImageTask(this, this.taskData);
			// This task goes to the shared AppState executor, not the panel's own executor. As in
			// the branch above, a failure here clicks cancel and returns before the mouse loop.
			AppState.taskExecutor.submit(getOriginalImageData);
			
			SwingUtilities.invokeLater(new StarColorPreparationStartedMessage(this));
			
			try 
			{
				getOriginalImageData.get();
			} 
			catch (InterruptedException ex)
			{
				cancelButton.doClick();
				return;
			} 
			catch (ExecutionException ex) 
			{
				WorkerErrorDialog.showWorkerError(ex, new String("MakeCloneOfImageAndSendToViewerTask"));
				cancelButton.doClick();
				return;
			} 
			catch (CancellationException ex) 
			{
				cancelButton.doClick();
				return;
			} 
		}
		
		// From here on the box loop is about to begin, so the selection flag is raised and the
		// view zoom is reset.
		AppState.selectionStarted = true;
		
		// This same three-flag test chooses between the OpenGL viewer and the plain image panel
		// throughout the class. Listener attachment, repaints and removal must always target the
		// same component.
		if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
		{
			AppState.glViewer.resetZoom();
		}
		else
		{
			AppState.imagePanel.resetZoom();
		}
		
		if ( this.taskName.equals("Remove Light Pollution/ Gradients Task") | this.taskName.equals("Remove Vignetting Task") | this.taskName.equals("Calibrate Background Task") | this.taskName.equals("Sample Background Task") | this.taskName.equals("Stack Sample Illumination Correction Task") ) 
		{
			// The ready message differs only for star color calibration, which has its own message
			// object.
			SwingUtilities.invokeLater(new AreaSelectionReadyMessage(this));
		}
		else if ( this.taskName.equals("Star Color Calibration Task") )
		{
			SwingUtilities.invokeLater(new StarColorSelectionReadyMessage(this));
		}
		
		// Band count and image size come from taskData[1]. The size is published in AppState only
		// while the loop runs and is reset to 0 when it ends.
		this.numBands = ( (BufferedImage) this.taskData[1] ).getRaster().getNumBands();
		
		AppState.imageWidth = ( (BufferedImage) this.taskData[1] ).getWidth(); // update image dimensions
		AppState.imageHeight = ( (BufferedImage) this.taskData[1] ).getHeight();
		
		if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
		{				
			// The shared mouse handler is attached only for the life of the loop. The loop reads
			// triggered, dragFinished and the press and release coordinates from AppState.
			AppState.glViewer.addMouseListener(AppState.mouseHandler);
			AppState.glViewer.addMouseMotionListener(AppState.mouseHandler);
			
			AppState.glViewer.display();
		}
		else
		{
			AppState.imagePanel.addMouseListener(AppState.mouseHandler);
			AppState.imagePanel.addMouseMotionListener(AppState.mouseHandler);
			
			AppState.imagePanel.repaint();
		}
		
		this.taskRunning = true;
		
		if ( boxes != null ) // boxes passed in were already added above
		{
			// Posts the status for the preloaded boxes right away: either the created count, or
			// how many boxes are still needed.
			if ( AppState.areaBoxes.size() >= requiredBoxes )
			{
				updateStatus(false, false);
			}
			else
			{
				updateStatus(true, false);
			}
		}
		
		// Each pass clears triggered, then polls it every 5 ms until a mouse event or a button
		// handler sets it. It then repaints and handles at most one finished drag. The loop ends
		// after OK or CANCEL clears taskRunning and sets triggered to wake it.
		while ( taskRunning )
		{
			AppState.mouseHandler.triggered = false; // wait until the flag is set again
			
			while ( !AppState.mouseHandler.triggered )
			{
				// An interrupt is ignored here; only the triggered flag ends the wait.
				try { Thread.sleep(5); } catch (InterruptedException e1) {}
			}
			
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				AppState.glViewer.display();
			}
			else
			{
				AppState.imagePanel.repaint();
			}
			
			// A finished drag is size-checked before it becomes a box. Width and height are
			// release minus press, so a drag toward the upper left gives negative values and is
			// rejected like a small box. With minBoxSize 16, a drag from (100,100) to (110,130)
			// gives rw 10 and gets the too-small warning.
			if ( AppState.dragFinished )
			{
				int rw = AppState.releaseX - AppState.pressX;
				int rh = AppState.releaseY - AppState.pressY;
				
				if ( rw < minBoxSize || rh < minBoxSize )
				{
					if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
					{
						AppState.glViewer.display();
					}
					else
					{
						AppState.imagePanel.repaint();
					}
					
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						updateStatus(false, true); // too small warning
					}
					else
					{
						updateStatus(true, true); // too small warning
					}
				}
				else
				{
					// Box layout: 0 pressDx, 1 pressDy, 2 desiredWidth, 3 desiredHeight, 4 pressX,
					// 5 releaseX, 6 pressY, 7 releaseY, 8 the score tested by the REMOVE buttons.
					// Index 8 is left at 0 here.
					double[] cropRect = new double[9];
					cropRect[0] = AppState.pressDx;
					cropRect[1] = AppState.pressDy;
					cropRect[2] = AppState.desiredWidth;
					cropRect[3] = AppState.desiredHeight;
					cropRect[4] = AppState.pressX;
					cropRect[5] = AppState.releaseX;
					cropRect[6] = AppState.pressY;
					cropRect[7] = AppState.releaseY;
					
					// Normal mode appends the box; single area mode keeps only the newest one.
					if ( !this.singleAreaMode )
					{
						AppState.areaBoxes.add(cropRect);
						
						boxesChanged = true;
					}
					else // only one box is kept
					{
						AppState.areaBoxes.clear();
						AppState.areaBoxes.add(cropRect);
						
						boxesChanged = true;
					}
					
					cropRect = null;
					
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						updateStatus(false, false);
					}
					else
					{
						updateStatus(true, false);
					}
				}
			}
			else
			{
				// Any other wake-up, including one caused by a button handler, only refreshes the
				// status text and leaves the list untouched.
				if ( AppState.areaBoxes.size() >= requiredBoxes )
				{
					updateStatus(false, false);
				}
				else
				{
					updateStatus(true, false);
				}
			}
			
			// Redrawing on every pass keeps the on-screen boxes in step with the list after any
			// add or reject.
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				AppState.glViewer.display(); // repaint all crop rectangles at each loop
			}
			else
			{
				AppState.imagePanel.repaint(); // repaint all crop rectangles at each loop
			}
		}

		// After the loop, the mouse handler is removed from the same component it was attached to,
		// so drags no longer reach AppState.
		if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
		{
			AppState.glViewer.removeMouseListener(AppState.mouseHandler); // disable mousehandler
			AppState.glViewer.removeMouseMotionListener(AppState.mouseHandler); // disable mousehandler
			
			AppState.glViewer.display();
		}
		else
		{
			AppState.imagePanel.removeMouseListener(AppState.mouseHandler); // disable mousehandler
			AppState.imagePanel.removeMouseMotionListener(AppState.mouseHandler); // disable mousehandler
			
			AppState.imagePanel.repaint();
		}
		
		AppState.imageWidth = 0;
		AppState.imageHeight = 0;
	}
	
	/**
	 * Chooses one of four queued messages: the first flag picks between "still needed" and
	 * "created", and the second adds the too-small warning. The text fields are rebuilt just
	 * before queuing, so requiredBoxes 5 with 3 boxes gives "2 still needed". Once taskCancelled
	 * is set, nothing is posted.
	 */
	private void updateStatus(boolean status1, boolean status2) // status1: more boxes needed; status2: box too small warning
	{		
		if ( !taskCancelled )
		{
			if ( status1 & !status2 )
			{
				requirementText = "Please make at least " + requiredBoxes + " area select boxes";
				remainingText = (requiredBoxes - AppState.areaBoxes.size()) + " still needed";
				
				SwingUtilities.invokeLater(new RemainingBoxesMessage(this));
			}
			else if ( status1 & status2 ) // too small warning
			{
				requirementText = "Please make at least " + requiredBoxes + " area select boxes";
				remainingText = (requiredBoxes - AppState.areaBoxes.size()) + " still needed";
				
				SwingUtilities.invokeLater(new RemainingBoxesTooSmallMessage(this));
			}
			else if ( !status1 & !status2 )
			{
				createdText = AppState.areaBoxes.size() + " area select boxes created";
				
				SwingUtilities.invokeLater(new CreatedBoxesMessage(this));
			}
			else if ( !status1 & status2 ) // too small warning
			{
				createdText = AppState.areaBoxes.size() + " area select boxes created";
				
				SwingUtilities.invokeLater(new CreatedBoxesTooSmallMessage(this));
			}
		}
	}
	
	/**
	 * Shows this panel in place of the console. The panel goes into the task scroll pane, which
	 * replaces the console panel in the card panel. The right panel is then removed from the split
	 * pane, after its divider position has been saved.
	 */
	final void attachToViewer()
	{
		this.setOpaque(true); 
	
		TalbeVik.taskScrollPane.setViewportView(this);
		TalbeVik.taskScrollPane.setVisible(true);
		TalbeVik.cardPanel.remove(TalbeVik.consolePanel);
		TalbeVik.cardPanel.add(TalbeVik.taskScrollPane);
		TalbeVik.cardPanel.updateUI();
		TalbeVik.consolePanel.setVisible(false);
		
		savedDividerLocation = TalbeVik.splitPane.getDividerLocation();
		
		TalbeVik.splitPane.remove(TalbeVik.rightPanel);
	}
	
	/**
	 * Reverses attachToViewer step by step, putting the right panel back at the divider position
	 * saved there.
	 */
	final void detachFromViewer()
	{
		TalbeVik.consolePanel.setVisible(true);
		TalbeVik.cardPanel.remove(TalbeVik.taskScrollPane);
		TalbeVik.cardPanel.add(TalbeVik.consolePanel);
		TalbeVik.cardPanel.updateUI();
		TalbeVik.taskScrollPane.setVisible(false);
		TalbeVik.taskScrollPane.remove(this);
		
		TalbeVik.splitPane.setRightComponent(TalbeVik.rightPanel);
		TalbeVik.splitPane.setDividerLocation(savedDividerLocation);
	}
	
	/**
	 * Null until OK fetches a light pollution or vignetting result, and null again after CANCEL or
	 * releaseResources.
	 */
	public Object[] getTaskResult()
	{
		return taskResult;
	}
	
	/**
	 * Null until OK fetches a background or star color result, and null again after CANCEL or
	 * releaseResources.
	 */
	public Object[] getSampleResult()
	{
		return sampleResult;
	}
	
	/**
	 * Appends one box per row, taking indexes 0 to 3 of each row as pressX, releaseX, pressY,
	 * releaseY. The other fields and the score stay 0. Each row needs at least four entries, and
	 * an empty array adds nothing. These boxes bypass the minBoxSize check that drawn boxes face.
	 */
	public void addBoxes(int[][] boxes)
	{
		for ( int i = 0; i < boxes.length; i++ )
		{
			double[] cropRect = new double[9];
			cropRect[4] = boxes[i][0]; // pressX
			cropRect[5] = boxes[i][1]; // releaseX
			cropRect[6] = boxes[i][2]; // pressY
			cropRect[7] = boxes[i][3]; // releaseY
			cropRect[8] = 0;
			
			AppState.areaBoxes.add(cropRect);
			
			boxesChanged = true;
		}
	}
	
	/**
	 * Converts every stored box, in list order, to image coordinates. If the active viewer's
	 * orientation value is not 1, both corners go through that viewer's orientation transform and
	 * each axis is reordered so start is the smaller value. Otherwise the stored values are
	 * truncated to int. Every value is then capped from above by the image size.
	 */
	public int[][] getBoxCoordinates() // result row dimension is 4 for pressX, releaseX, pressY, releaseY
	{
		int imageWidth = ( (BufferedImage) this.taskData[1] ).getWidth();
		int imageHeight = ( (BufferedImage) this.taskData[1] ).getHeight();
		
		int[][] result = new int[AppState.areaBoxes.size()][4];
		
		for ( int i = 0; i < AppState.areaBoxes.size(); i++ )
		{
			double[] cropRect = (double[]) AppState.areaBoxes.get(i);
			
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				if ( AppState.glViewer.orientation != 1 )
				{
					// getMatrix fills {m00, m10, m01, m11, m02, m12}, so the lines below compute
					// x' = m00*x + m01*y + m02 and y' = m10*x + m11*y + m12 for both corners.
					AffineTransform affineTransform = ImageCanvas.createOrientationTransform(ImageCanvas.orientation, ImageCanvas.imageWidth, ImageCanvas.imageHeight, true);
					
					double[] flatmat = new double[6];
					affineTransform.getMatrix(flatmat);
					affineTransform = null;
					
					// result indexes: 0: pressX, 1: releaseX, 2: pressY, 3: releaseY
	
					double xReal = (flatmat[0] * cropRect[4]) + (flatmat[2] * cropRect[6]) + flatmat[4];
					double yReal = (flatmat[1] * cropRect[4]) + (flatmat[3] * cropRect[6]) + flatmat[5];
					double wReal = (flatmat[0] * cropRect[5]) + (flatmat[2] * cropRect[7]) + flatmat[4];
					double hReal = (flatmat[1] * cropRect[5]) + (flatmat[3] * cropRect[7]) + flatmat[5];
					
					// A flip or rotation can put the release corner before the press corner, and
					// swapping restores start <= end. With flatmat {-1,0,0,1,100,0}, pressX 10 and
					// releaseX 40 map to 90 and 60, which are swapped to 60..90.
					if ( wReal < xReal )
					{
						double swap = wReal;
						wReal = xReal;
						xReal = swap;
						swap = 0;
					}
					
					if ( hReal < yReal )
					{
						double swap = hReal;
						hReal = yReal;
						yReal = swap;
						swap = 0;
					}
					
					// Transformed values are rounded to the nearest integer, while the
					// untransformed branch below truncates. A value of 12.7 gives 13 here but 12
					// there.
					result[i][0] = (int) Math.round(xReal); // pressX;
					result[i][1] = (int) Math.round(wReal); // releaseX;
					result[i][2] = (int) Math.round(yReal); // pressY;
					result[i][3] = (int) Math.round(hReal); // releaseY;
					 
					xReal = 0;					
				}
				else 
				{
					result[i][0] = (int) cropRect[4]; // pressX;
					result[i][1] = (int) cropRect[5]; // releaseX;
					result[i][2] = (int) cropRect[6]; // pressY;
					result[i][3] = (int) cropRect[7]; // releaseY;
				}
			}
			else
			{			
				if ( AppState.imagePanel.frameIndex != 1 )
				{
					AffineTransform affineTransform = ImageViewPanel.orientationTransform(ImageViewPanel.stepCount, ImageViewPanel.refX, ImageViewPanel.refY, true);
					
					double[] flatmat = new double[6];
					affineTransform.getMatrix(flatmat);
					affineTransform = null;
										
					// Same affine mapping and corner reordering as the OpenGL branch, but using
					// the image panel's transform.
					double xReal = (flatmat[0] * cropRect[4]) + (flatmat[2] * cropRect[6]) + flatmat[4];
					double yReal = (flatmat[1] * cropRect[4]) + (flatmat[3] * cropRect[6]) + flatmat[5];
					double wReal = (flatmat[0] * cropRect[5]) + (flatmat[2] * cropRect[7]) + flatmat[4];
					double hReal = (flatmat[1] * cropRect[5]) + (flatmat[3] * cropRect[7]) + flatmat[5];
					
					if ( wReal < xReal )
					{
						double swap = wReal;
						wReal = xReal;
						xReal = swap;
						swap = 0;
					}
					if ( hReal < yReal )
					{
						double swap = hReal;
						hReal = yReal;
						yReal = swap;
						swap = 0;
					}
					
					result[i][0] = (int) Math.round(xReal); // pressX;
					result[i][1] = (int) Math.round(wReal); // releaseX;
					result[i][2] = (int) Math.round(yReal); // pressY;
					result[i][3] = (int) Math.round(hReal); // releaseY;
					
					xReal = 0;
				}
				else 
				{
					result[i][0] = (int) cropRect[4]; // pressX;
					result[i][1] = (int) cropRect[5]; // releaseX;
					result[i][2] = (int) cropRect[6]; // pressY;
					result[i][3] = (int) cropRect[7]; // releaseY;
				}
			}
			
			cropRect = null;
			
			// clamp to the image width and height
			
			if ( result[i][0] > imageWidth - 2 )
			{
				// With image width 1000, a pressX of 1200 becomes 998 and a releaseX of 1300
				// becomes 999. When both ends are capped, the box stays one pixel wide; the same
				// holds vertically.
				result[i][0] = imageWidth - 2;
			}
			if ( result[i][1] > imageWidth - 1 )
			{
				result[i][1] = imageWidth - 1;
			}
			if ( result[i][2] > imageHeight - 2 )
			{
				result[i][2] = imageHeight - 2;
			}
			if ( result[i][3] > imageHeight - 1 ) 
			{
				result[i][3] = imageHeight - 1;
			}
		}
		
		return result; 
	}
	
	/**
	 * Tears the panel down: detaches this listener from any existing worker, releases the progress
	 * handle, and switches the shared drawing state off. It then shuts the executor down, nulls
	 * controls and results, and queues PanelReleasedUpdate. Read results with getTaskResult or
	 * getSampleResult before calling this, because both become null here.
	 */
	public void releaseResources()
	{
		messageArea = null;
		
		if ( lightPollutionWorker != null )
		{
			lightPollutionWorker.removePropertyChangeListener(this);
			lightPollutionWorker = null;
		}
		
		if ( backgroundWorker != null )
		{
			backgroundWorker.removePropertyChangeListener(this);
			backgroundWorker = null;
		}
		
		if ( sampleWorker != null )
		{
			sampleWorker.removePropertyChangeListener(this);
			sampleWorker = null;
		}
		
		if ( vignettingWorker != null )
		{
			vignettingWorker.removePropertyChangeListener(this);
			vignettingWorker = null;
		}
		
		if ( starColorWorker != null )
		{
			starColorWorker.removePropertyChangeListener(this);
			starColorWorker = null;
		}
		
		if ( currentHandle != null )
		{
			currentHandle.release();
			currentHandle = null;
		}
		 
		// The box list becomes null rather than empty, so any code reading AppState.areaBoxes
		// after this call must check for null.
		AppState.boxDrawingEnabled = AppState.regionsMode = false;
		AppState.areaBoxes = null;
		
		sourceName = null;
		taskData = null;
		
		requirementText = null;
		remainingText = null;
		createdText = null;
		sizeWarning = null;
		sizeHint = null;
		
		okButton = null;
		calculateButton = null;
		cancelButton = null; 
		removeYellowButton = null; 
		removeRedButton = null;
		undoButton = null;
		
		progressBar = null;
		flexibilityLabel = null;
		flexibilitySlider = null;
		
		// shutdown lets a task that is running or already queued finish; it does not interrupt it.
		taskExecutor.shutdown();
		taskExecutor = null;
		outputArea = null;
		sharedMessage = null;
		
		taskResult = null;
		sampleResult = null;
		sampleBackgroundResult = null;
		sampleCoordinates = null;
		
		calibrationModeLabel = null;
		calibrationModeCombo = null;
		magentaGreenLabel = null;
		magentaGreenSlider = null;
		blueRedLabel = null;
		blueRedSlider = null;
		
		kappaLabel = null;
		starRejectionSlider = null;
		
		artificialFlatCheck = null;
		
		SwingUtilities.invokeLater(new PanelReleasedUpdate(this));
	}
	
	/**
	 * Copies the current worker's "progress" value onto the bar and ignores every other property.
	 * The name is compared by reference with the literal, which matches a firing side that uses
	 * the same literal, because Java interns string literals.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		if ( "progress" == evt.getPropertyName() ) 
		{
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
        }
	}
	
	/**
	 * Dispatches on the action command, testing each of the six commands in turn. OK, CALCULATE
	 * and CANCEL each start by clearing pending AppState and releasing the shared progress handle.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) 
	{	
		if ("Ok".equals(evt.getActionCommand()))
		{	
			AppState.clearPendingState();
			
			if ( currentHandle != null )
			{
				currentHandle.release();
				currentHandle = null;
			}
			
			// OK fetches the worker's result with a blocking get(), so it waits if the calculation
			// is still running. An execution failure shows an error dialog and leaves the result
			// null, while interruption and cancellation are silent. The loop ends only when enough
			// boxes exist; otherwise it is just woken to refresh the status.
			if ( taskName.equals("Remove Light Pollution/ Gradients Task") )
			{
				if ( lightPollutionWorker != null )
				{
					taskResult = null; // delete old one, we want to refill this array
					
					try {
						taskResult = lightPollutionWorker.get();
					} catch (InterruptedException ex) {
					} catch(ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("CreateLightPollutionModelAndShowResultTask"));
					} catch (CancellationException ex) {}
					
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						// dragFinished is cleared before the wake-up, so the loop does not treat
						// it as a fresh drag and add the last drawn box again.
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
						
						taskRunning = false; // signal to while loop that mouse drag detection should end now
					}
					else
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
					}
				}
				else
				{
					// Without a worker, no calculation has run, so there is nothing to accept;
					// only a message is shown.
					SwingUtilities.invokeLater(new NoLightPollutionResultMessage(this));
				}
			}
			else if ( taskName.equals("Calibrate Background Task") )
			{
				if ( backgroundWorker != null )
				{
					sampleResult = null; // delete old one, we want to refill this array
					
					try {
						sampleResult = backgroundWorker.get();
					} catch (InterruptedException ex) {
					} catch(ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("CalibrateBackgroundAndShowResultTask"));
					} catch (CancellationException ex) {}
					
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
						
						taskRunning = false; // signal to while loop that mouse drag detection should end now
					}
					else
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
					}
				}
				else
				{
					SwingUtilities.invokeLater(new NoBackgroundResultMessage(this));
				}
			}
			else if ( taskName.equals("Star Color Calibration Task") )
			{
				if ( starColorWorker != null )
				{
					sampleResult = null; // delete old one, we want to refill this array
					
					try {
						sampleResult = (Object[]) starColorWorker.get();
					} catch (InterruptedException ex) {
					} catch(ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("CalibrateStarColorsAndShowResultTask"));
					} catch (CancellationException ex) {}
					
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
						
						taskRunning = false; // signal to while loop that mouse drag detection should end now
					}
					else
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
					}
				}
				else
				{
					SwingUtilities.invokeLater(new NoStarColorResultMessage(this));	
				}
			}
			else if ( taskName.equals("Sample Background Task") | taskName.equals("Stack Sample Illumination Correction Task") )
			{
				// The sampling tasks accept OK in two ways: after a CALCULATE, whose result is
				// fetched, or, when sampleAllowed is true, with the drawn boxes alone. Either way
				// sampleCoordinates is filled from getBoxCoordinates once enough boxes exist.
				if ( sampleWorker != null )
				{
					sampleBackgroundResult = null; // delete old one, we want to refill this array
					sampleCoordinates = null;
					
					try {
						sampleBackgroundResult = sampleWorker.get();
					} catch (InterruptedException ex) {
					} catch(ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("SampleBackgroundTask"));
					} catch (CancellationException ex) {}
					
					// The image-space coordinates are taken before the loop ends, while the viewer
					// orientation still matches the drawn boxes.
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						sampleCoordinates = getBoxCoordinates(); // [box][0=pressX, 1=releaseX, 2=pressY, 3=releaseY]
						
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
						
						taskRunning = false; // signal to while loop that mouse drag detection should end now
					}
					else
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
						
						SwingUtilities.invokeLater(new SampleResultTooFewBoxesMessage(this));
					}
				}
				else
				{
					if ( !sampleAllowed )
					{
						SwingUtilities.invokeLater(new SampleNotAllowedMessage(this));
					}
					else
					{
						if ( AppState.areaBoxes.size() >= requiredBoxes )
						{
							sampleCoordinates = getBoxCoordinates(); // [box][0=pressX, 1=releaseX, 2=pressY, 3=releaseY]
							
							AppState.dragFinished = false;
							AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
							
							taskRunning = false; // signal to while loop that mouse drag detection should end now
						}
						else
						{
							AppState.dragFinished = false;
							AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
							
							SwingUtilities.invokeLater(new SampleSelectionTooFewBoxesMessage(this));
						}
					}
				}
			}
			else if ( taskName.equals("Remove Vignetting Task") )
			{
				if ( vignettingWorker != null )
				{
					// The artificial flat choice is captured at OK time, not at CALCULATE time.
					if ( artificialFlatCheck.isSelected() )
					{
						useArtificialFlat = true;
					}
					else 
					{
						useArtificialFlat = false;
					}
					
					taskResult = null; // delete old one, we want to refill this array
					
					try {
						taskResult = vignettingWorker.get();
					} catch (InterruptedException ex) {
					} catch(ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("CreateVignettModelAndShowResultTask"));
					} catch (CancellationException ex) {}
					
					if ( AppState.areaBoxes.size() >= requiredBoxes )
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
						
						taskRunning = false; // signal to while loop that mouse drag detection should end now
					}
					else
					{
						AppState.dragFinished = false;
						AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
					}
				}
				else
				{
					SwingUtilities.invokeLater(new NoVignettingResultMessage(this));
				}
			}
			
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				AppState.glViewer.display(); // update
			}
			else
			{
				AppState.imagePanel.repaint(); // update
			}
		}
		
		// Each task runs the same steps. With too few boxes, a message is shown. If the previous
		// worker is still running, a busy message is shown. Otherwise the bar is reset, the
		// message area's text and color are saved, waitText is shown, and a fresh worker with this
		// panel as progress listener goes to the executor.
		if ("calculate".equals(evt.getActionCommand()))
		{	
			AppState.clearPendingState();
			
			if ( currentHandle != null )
			{
				currentHandle.release();
				currentHandle = null;
			}
			
			if ( taskName.equals("Remove Light Pollution/ Gradients Task") )
			{	
				if ( AppState.areaBoxes.size() >= requiredBoxes )
				{
					if ( lightPollutionWorker != null )
					{
						if ( !lightPollutionWorker.isDone() )
						{
							SwingUtilities.invokeLater(new LightPollutionBusyMessage(this));
						}
						else
						{
							
							progressBar.setValue(0);
							
							// Flexibility is read at the moment CALCULATE is pressed, so moving
							// the slider later affects only the next run.
							int flexibility = flexibilitySlider.getValue();
							
							savedMessageColor = messageArea.getForeground();
							savedMessageText = messageArea.getText();
							
							messageArea.setFont(TalbeVik.messageFont);
							messageArea.setForeground(lightYellow);
							messageArea.setText(waitText);
							
							// The finished worker's listener is removed before the new one is
							// created, so it can no longer change the bar.
							lightPollutionWorker.removePropertyChangeListener(this);
							lightPollutionWorker = null;
							lightPollutionWorker = new LightPollutionTask(this, taskData, flexibility, true);
							
							lightPollutionWorker.addPropertyChangeListener(this);
							
							taskExecutor.submit(lightPollutionWorker); // runs light pollution task
						}
					}
					else
					{
						progressBar.setValue(0);
						
						int flexibility = flexibilitySlider.getValue();
						
						savedMessageColor = messageArea.getForeground();
						savedMessageText = messageArea.getText();
						
						messageArea.setFont(TalbeVik.messageFont);
						messageArea.setForeground(lightYellow);
						messageArea.setText(waitText);
						
						// First run: no previous worker exists, so there is no listener to remove.
						lightPollutionWorker = new LightPollutionTask(this, taskData, flexibility, true);
						lightPollutionWorker.addPropertyChangeListener(this);
						
						taskExecutor.submit(lightPollutionWorker); // runs light pollution task
					}
				}
				else
				{
					SwingUtilities.invokeLater(new LightPollutionTooFewBoxesMessage(this));
				}
			}
			else if ( taskName.equals("Calibrate Background Task") )
			{
				if ( AppState.areaBoxes.size() >= requiredBoxes )
				{
					if ( backgroundWorker != null )
					{
						if ( !backgroundWorker.isDone() )
						{
							SwingUtilities.invokeLater(new BackgroundBusyMessage(this));
						}
						else
						{
							progressBar.setValue(0);
							
							savedMessageColor = messageArea.getForeground();
							savedMessageText = messageArea.getText();
							
							messageArea.setFont(TalbeVik.messageFont);
							messageArea.setForeground(lightYellow);
							messageArea.setText(waitText);
							
							backgroundWorker.removePropertyChangeListener(this);
							backgroundWorker = null;
							// The background calibration worker takes only the panel and taskData;
							// no slider values are involved.
							backgroundWorker = new CalibrateBackgroundTask(this, taskData);
							
							backgroundWorker.addPropertyChangeListener(this);
							
							taskExecutor.submit(backgroundWorker); // runs background task
						}
					}
					else
					{
						progressBar.setValue(0);
						
						savedMessageColor = messageArea.getForeground();
						savedMessageText = messageArea.getText();
						
						messageArea.setFont(TalbeVik.messageFont);
						messageArea.setForeground(lightYellow);
						messageArea.setText(waitText);
						
						backgroundWorker = new CalibrateBackgroundTask(this, taskData);
						backgroundWorker.addPropertyChangeListener(this);
						
						taskExecutor.submit(backgroundWorker); // runs background task
					}
				}
				else
				{
					SwingUtilities.invokeLater(new BackgroundTooFewBoxesMessage(this));
				}
			}
			else if ( taskName.equals("Star Color Calibration Task") )
			{	
				if ( AppState.areaBoxes.size() >= requiredBoxes )
				{
					if ( starColorWorker != null )
					{
						if ( !starColorWorker.isDone() )
						{
							SwingUtilities.invokeLater(new StarColorBusyMessage(this));
						}
						else
						{
							
							progressBar.setValue(0);
							
							savedMessageColor = messageArea.getForeground();
							savedMessageText = messageArea.getText();
							
							messageArea.setFont(TalbeVik.messageFont);
							messageArea.setForeground(lightYellow);
							messageArea.setText(waitText);
							
							starColorWorker.removePropertyChangeListener(this);
							starColorWorker = null;
							
							// Slider values are hundredths: a magenta-green of 25 gives 0.25,
							// slope two at 250 gives 2.5, and kappa at 150 gives 1.5.
							double magentaGreen = magentaGreenSlider.getValue() / 100d;
							double blueRed = blueRedSlider.getValue() / 100d;
							
							double slope1 = slopeOneSlider.getValue() / 100d;
							double constant1 = constantOneSlider.getValue() / 100d;
							
							double slope2 = slopeTwoSlider.getValue() / 100d;
							double constant2 = constantTwoSlider.getValue() / 100d;
							
							// temperatureIndex is read from the blue-red slider, so it always
							// carries the same value as blueRed.
							double temperatureIndex = blueRedSlider.getValue() / 100d;
							
							// The mode string is looked up by the selected index and passed as
							// text, not as an index.
							String calibrationMode = (String) calibrationModeCombo.getItemAt(calibrationModeCombo.getSelectedIndex());
							
							double kappa = starRejectionSlider.getValue() / 100d;
							
							starColorWorker = new StarColorCalibrationTask(this, this.taskData, magentaGreen, blueRed, slope1, constant1, slope2, constant2, temperatureIndex, calibrationMode, kappa);
							starColorWorker.addPropertyChangeListener(this);
							
							taskExecutor.submit(starColorWorker); // runs color calibration
						}
					}
					else
					{
						progressBar.setValue(0);
						
						savedMessageColor = messageArea.getForeground();
						savedMessageText = messageArea.getText();
						
						messageArea.setFont(TalbeVik.messageFont);
						messageArea.setForeground(lightYellow);
						messageArea.setText(waitText);
						
						double magentaGreen = magentaGreenSlider.getValue()/ 100d;
						double blueRed = blueRedSlider.getValue() / 100d;
						
						double slope1 = slopeOneSlider.getValue() / 100d;
						double constant1 = constantOneSlider.getValue() / 100d;
						
						double slope2 = slopeTwoSlider.getValue() / 100d;
						double constant2 = constantTwoSlider.getValue() / 100d;
						
						double temperatureIndex = blueRedSlider.getValue() / 100d;
						
						String calibrationMode = (String) calibrationModeCombo.getItemAt(calibrationModeCombo.getSelectedIndex());
						
						double kappa = starRejectionSlider.getValue() / 100d;
						
						starColorWorker = new StarColorCalibrationTask(this, this.taskData, magentaGreen, blueRed, slope1, constant1, slope2, constant2, temperatureIndex, calibrationMode, kappa);
						starColorWorker.addPropertyChangeListener(this);
						taskExecutor.submit(starColorWorker); // runs color calibration
					}
				}
				else
				{
					SwingUtilities.invokeLater(new StarColorTooFewBoxesMessage(this));
				}
			}
			else if ( taskName.equals("Sample Background Task") | taskName.equals("Stack Sample Illumination Correction Task") )
			{
				if ( AppState.areaBoxes.size() >= requiredBoxes )
				{
					if ( sampleWorker != null )
					{
						if ( !sampleWorker.isDone() )
						{
							SwingUtilities.invokeLater(new SampleBusyMessage(this));
						}
						else
						{
							progressBar.setValue(0);
							
							savedMessageColor = messageArea.getForeground();
							savedMessageText = messageArea.getText();
							
							messageArea.setFont(TalbeVik.messageFont);
							messageArea.setForeground(lightYellow);
							messageArea.setText(waitText);
							
							sampleWorker.removePropertyChangeListener(this);
							sampleWorker = null;
							
							// Each sampling run gets the sampleCount given to the constructor.
							sampleWorker = new SampleBackgroundTask(this, taskData, this.sampleCount);
							sampleWorker.addPropertyChangeListener(this);
							
							taskExecutor.submit(sampleWorker); // runs background sampling
						}
					}
					else
					{
						progressBar.setValue(0);
						
						savedMessageColor = messageArea.getForeground();
						savedMessageText = messageArea.getText();
						
						messageArea.setFont(TalbeVik.messageFont);
						messageArea.setForeground(lightYellow);
						messageArea.setText(waitText);
						
						sampleWorker = new SampleBackgroundTask(this, taskData, sampleCount);
						sampleWorker.addPropertyChangeListener(this);
						taskExecutor.submit(sampleWorker); // runs background sampling
					}
				}
				else
				{
					SwingUtilities.invokeLater(new SampleCalculationTooFewBoxesMessage(this));
				}
			}
			else if ( taskName.equals("Remove Vignetting Task") )
			{	
				if ( AppState.areaBoxes.size() >= requiredBoxes )
				{
					if ( vignettingWorker != null )
					{
						if ( !vignettingWorker.isDone() )
						{
							SwingUtilities.invokeLater(new VignettingBusyMessage(this));
						}
						else
						{
							progressBar.setValue(0);
							
							savedMessageColor = messageArea.getForeground();
							savedMessageText = messageArea.getText();
							
							messageArea.setFont(TalbeVik.messageFont);
							messageArea.setForeground(lightYellow);
							messageArea.setText(waitText);
							
							// Combo indexes start at 0 and model IDs at 1, so the third entry,
							// index 2, becomes model 3.
							int modelID = vignettingModelCombo.getSelectedIndex() + 1; 
							
							vignettingWorker.removePropertyChangeListener(this);
							vignettingWorker = null;
							
							vignettingWorker = new VignettingModelTask(this, taskData, modelID, true);
							
							vignettingWorker.addPropertyChangeListener(this);
							
							taskExecutor.submit(vignettingWorker); // runs vignetting task
						}
					}
					else
					{
						progressBar.setValue(0);
						
						savedMessageColor = messageArea.getForeground();
						savedMessageText = messageArea.getText();
						
						messageArea.setFont(TalbeVik.messageFont);
						messageArea.setForeground(lightYellow);
						messageArea.setText(waitText);
						
						int modelID = vignettingModelCombo.getSelectedIndex() + 1; 
						
						vignettingWorker = new VignettingModelTask(this, taskData, modelID, true);
						vignettingWorker.addPropertyChangeListener(this);
						
						taskExecutor.submit(vignettingWorker); // runs vignetting task
					}
				}
				else
				{
					SwingUtilities.invokeLater(new VignettingTooFewBoxesMessage(this));
				}
			}
		}
		
		// Cancels a running worker with cancel(true), which may interrupt it, then detaches this
		// listener and drops the worker. taskResult and sampleResult are cleared, while
		// sampleBackgroundResult and sampleCoordinates stay as they are. The loop is woken and
		// ended, and CancelledUpdate is queued on the event thread.
		if ("cancel".equals(evt.getActionCommand()))
		{
			AppState.clearPendingState();
			
			if ( currentHandle != null )
			{
				currentHandle.release();
				currentHandle = null;
			}
			
			if ( taskName.equals("Remove Light Pollution/ Gradients Task") )
			{	
				if ( lightPollutionWorker != null ) // try to cancel light pollution task
				{
					if ( !lightPollutionWorker.isDone() )
					{
						lightPollutionWorker.cancel(true);
					}
					lightPollutionWorker.removePropertyChangeListener(this);
					lightPollutionWorker = null;
				}
			}
			else if ( taskName.equals("Calibrate Background Task") )
			{	
				if ( backgroundWorker != null ) // try to cancel background task
				{
					if ( !backgroundWorker.isDone() )
					{
						backgroundWorker.cancel(true);
					}
					backgroundWorker.removePropertyChangeListener(this);
					backgroundWorker = null;
				}
			}
			else if ( taskName.equals("Star Color Calibration Task") )
			{	
				if ( starColorWorker != null ) // try to cancel color calibration task
				{
					if ( !starColorWorker.isDone() )
					{
						starColorWorker.cancel(true);
					}
					starColorWorker.removePropertyChangeListener(this);
					starColorWorker = null;
				}
			}
			else if ( taskName.equals("Sample Background Task") | taskName.equals("Stack Sample Illumination Correction Task") )
			{	
				if ( sampleWorker != null ) // try to cancel sampling task
				{
					if ( !sampleWorker.isDone() )
					{
						sampleWorker.cancel(true);
					}
					sampleWorker.removePropertyChangeListener(this);
					sampleWorker = null;
				}
			}
			else if ( taskName.equals("Remove Vignetting Task") )
			{	
				if ( vignettingWorker != null ) // try to cancel vignetting task
				{
					if ( !vignettingWorker.isDone() )
					{
						vignettingWorker.cancel(true);
					}
					vignettingWorker.removePropertyChangeListener(this);
					vignettingWorker = null;
				}
			}
			
			taskResult = null;
			sampleResult = null;
			
			AppState.dragFinished = false;
			AppState.mouseHandler.triggered = true; // wakes up the wait loop in the constructor
			
			taskCancelled = true; // abort any pending result status updates
			taskRunning = false; // signal to while loop that mouse drag detection should end now
			
			SwingUtilities.invokeLater(new CancelledUpdate(this));
		}
		
		// Removes the most recently added box. With an empty list, nothing changes and no message
		// appears. The message is queued before the removal but runs later on the event thread.
		if ("undoCrop".equals(evt.getActionCommand()))
		{
			if ( AppState.areaBoxes != null )
			{
				if ( AppState.areaBoxes.size() > 0 )
				{
					SwingUtilities.invokeLater(new UndoBoxMessage(this));
					AppState.areaBoxes.remove(AppState.areaBoxes.size() - 1); // last box
					
					boxesChanged = true;
				}
			}
			else
			{
				SwingUtilities.invokeLater(new NoBoxesMessage(this));
			}
			
			if ( AppState.areaBoxes.size() >= requiredBoxes )
			{
				updateStatus(false, false);
			}
			else
			{
				updateStatus(true, false);
			}
			
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				AppState.glViewer.display(); // repaint after undo
			}
			else
			{
				AppState.imagePanel.repaint(); // repaint after undo
			}
		}
		
		// Drops every box whose index-8 score is above 1. After each removal the index steps back,
		// so the element that slid into that slot is tested too: scores [3, 0, 1.5] leave [0].
		// Boxes added by drags or addBoxes score 0, so they stay unless their score is changed.
		if ("RemoveOneSigma".equals(evt.getActionCommand()))
		{
			if ( AppState.areaBoxes != null )
			{
				for ( int i = 0; i < AppState.areaBoxes.size(); i++ )
				{
					double[] cropRect = (double[]) AppState.areaBoxes.get(i); 
					if ( cropRect[8] > 1 )
					{
						AppState.areaBoxes.remove(i);
						
						i = i - 1;
						
						boxesChanged = true;
					}
					cropRect = null;
				}
			}
			
			if ( AppState.areaBoxes.size() >= requiredBoxes )
			{
				updateStatus(false, false);
			}
			else
			{
				updateStatus(true, false);
			}
			
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				AppState.glViewer.display(); // repaint after removal
			}
			else
			{
				AppState.imagePanel.repaint(); // repaint after removal
			}
		}
		
		// Same walk with a threshold of 2, so boxes scored up to 2 survive: scores [3, 0, 1.5]
		// become [0, 1.5].
		if ("RemoveTwoSigma".equals(evt.getActionCommand()))
		{
			if ( AppState.areaBoxes != null )
			{
				for ( int i = 0; i < AppState.areaBoxes.size(); i++ )
				{
					double[] cropRect = (double[]) AppState.areaBoxes.get(i); 
					if ( cropRect[8] > 2 )
					{
						AppState.areaBoxes.remove(i);
						
						i = i - 1;
						
						boxesChanged = true;
					}
					cropRect = null;
				}
			}
			
			// After removal the status is recomputed, so dropping outliers can bring the panel
			// back below requiredBoxes and into the "still needed" message.
			if ( AppState.areaBoxes.size() >= requiredBoxes )
			{
				updateStatus(false, false);
			}
			else
			{
				updateStatus(true, false);
			}
			
			if ( TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled )
			{
				AppState.glViewer.display(); // repaint after removal
			}
			else
			{
				AppState.imagePanel.repaint(); // repaint after removal
			}
		}
	}

}
