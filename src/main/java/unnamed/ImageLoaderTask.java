package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

//========================
//Abstract class definition
//========================
@SuppressWarnings("ALL")
public abstract class ImageLoaderTask extends SwingWorker implements PropertyChangeListener {

	// primary variables
    protected File file;
	protected double blackPoint;
	protected double whitePoint;
	protected double gamma;
	protected boolean autoStretch;
	protected boolean forceCfa;
	protected boolean showProgress;
	protected boolean useDark;
	protected boolean useBadPixelMap;
	protected boolean useBias;
	protected boolean useFlat;
	protected boolean applyRegistration;
	protected boolean normalize;
	protected boolean drizzle;
	protected String demosaicAlgorithm;
	protected String cfaPatternName;
	protected Object registrationTable[][][];
    protected int frameIndex;

	// Image-Calibration variables
	protected File darkFile;
	protected File badPixelMapFile;
	protected File biasFile;
	protected File flatFile;
	protected String darkImageType;
    protected String badPixelMapImageType;
	protected String biasImageType;
	protected String flatImageType;
    protected Object[] normalizationData;
	protected String normalizationMethod;
	protected String keywordF;
    protected double pixelScale;
    protected double drizzleScale;
	protected String dropShape;

	protected boolean multiBandBlend;
	protected boolean bayerDrizzle;

	protected String keywordH;
	protected String blendMode;
    protected String resamplerName;
    protected String compositionType;
    protected String compositionOperation;
	protected boolean blendEnabled;
	protected double blendWeight;
	protected String frameType;
    protected boolean scaleDark;
	protected double darkScaleFactors[];
	protected boolean flagO;
    protected Object[] extraData;

	/*
	* Class-Constructor method for this class
	* that assigns the import variables
	* received as arguments...
	*/
    public ImageLoaderTask(final File file, final double blackPoint, final double whitePoint,
		final double gamma, final boolean autoStretch, final String demosaicAlgorithm,
		final String cfaPatternName, final boolean forceCfa, final boolean showProgress,
		final boolean useDark, final File darkFile, final String darkImageType,
		final boolean useBadPixelMap, final File badPixelMapFile, final String badPixelMapImageType,
		final boolean useBias, final File biasFile, final String biasImageType,
		final boolean useFlat, final File flatFile, final String flatImageType,
		final boolean applyRegistration, final Object[][][] registrationTable,
        final int frameIndex, final Object[] normalizationData, final String normalizationMethod,
		final String keywordF, final boolean normalize, final boolean drizzle,
        final boolean bayerDrizzle, final double pixelScale, final double drizzleScale, final String dropShape,
		final boolean multiBandBlend, final String keywordH, final String blendMode,
		final String resamplerName, final String compositionType, final String compositionOperation,
		final boolean blendEnabled, final double blendWeight,
		final String frameType, final boolean scaleDark, final double[] darkScaleFactors, final boolean flagO) {

		// assign the File object
		this.file = file;

		// check for file-existence, and display warning if file doesn't exist...
		if (!this.file.exists()) {
			// This runs inside the constructor, so the warning dialog blocks whichever thread
			// creates the task until the user closes it.
			JTextArea warningArea = new JTextArea();					// create new JTextArea for warning
			warningArea.setEditable(false);								// do not allow change
			warningArea.setFont(TalbeVik.monoFont);  // set warningArea's font
			warningArea.setBackground(Color.DARK_GRAY);  // set the warningArea's background color
			warningArea.setForeground(new Color(204, 255, 255));         // set the warningArea's foreground color
			warningArea.append(System.lineSeparator());
			warningArea.append("     " + System.lineSeparator());
			warningArea.append("This file doesn't seem to exist!" + System.lineSeparator());
			warningArea.append("     " + System.lineSeparator());
			warningArea.append("Image Loader is cancelled..." + System.lineSeparator());
			warningArea.append("     " + System.lineSeparator());
			// show warningArea to the user and cancel loading process
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, warningArea, "File doesn't exist", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
			warningArea = null; // clear warningArea as soon as possible
			// The task is cancelled before it is submitted, so it never starts loading; the
			// remaining fields are still assigned so the object stays consistent.
			cancel(true);
		}

		// new fields
        this.blackPoint = blackPoint;
		this.whitePoint = whitePoint;
		this.gamma = gamma;
		this.autoStretch = autoStretch;
		this.demosaicAlgorithm = demosaicAlgorithm;
		this.cfaPatternName = cfaPatternName;
		this.forceCfa = forceCfa;
		this.showProgress = showProgress;
		this.useDark = useDark;
		this.useBadPixelMap = useBadPixelMap;
		this.useBias = useBias;
		this.useFlat = useFlat;
		this.darkFile = darkFile;
		this.badPixelMapFile = badPixelMapFile;
		this.biasFile = biasFile;
		this.flatFile = flatFile;
		this.darkImageType = darkImageType;
		this.badPixelMapImageType = badPixelMapImageType;
		this.biasImageType = biasImageType;
		this.flatImageType = flatImageType;
		this.applyRegistration = applyRegistration;
        this.registrationTable = registrationTable;
        this.frameIndex = frameIndex;
        this.normalizationData = normalizationData;
		this.normalizationMethod = normalizationMethod;
		this.keywordF = keywordF;
		this.normalize = normalize;
		this.pixelScale = pixelScale;
        this.drizzleScale = drizzleScale;
		this.dropShape = dropShape;
        this.drizzle = drizzle;
        this.keywordH = keywordH;
        this.multiBandBlend = multiBandBlend;
        this.blendMode = blendMode;
        this.bayerDrizzle = bayerDrizzle;
        this.resamplerName = resamplerName;
        this.compositionType = compositionType;
        this.compositionOperation = compositionOperation;
		this.blendEnabled = blendEnabled;
		this.blendWeight = blendWeight;
        this.frameType = frameType;
        this.scaleDark = scaleDark;
		this.darkScaleFactors = darkScaleFactors;
		this.flagO = flagO;
        // Fixed 47-slot array whose positions are read by index elsewhere; slot 24 carries
        // frameType and slots 43 and 44 take cached strings.
        this.extraData = new Object[47]; // create an array for extra-data
		this.extraData[24] = this.frameType;
		// see if there is a frameCache to load from...
		if (WorkerPools.frameCache != null) {
			// create string to make things a little easier
			String cacheKey = file.toString();
			// create integer for frameCache-row
			int level = 0;
			// loop until cacheKey matches the file of a cache row
			while (level < WorkerPools.frameCache.length) {
				// The cache is matched on the file's path string; the first matching row wins, and
				// rows with a null cached column leave that slot null.
				if ((cacheKey.equals(((File) WorkerPools.frameCache[level][0]).toString()))) {
					if (WorkerPools.frameCache[level][1] != null) {
						this.extraData[43] = (String[]) WorkerPools.frameCache[level][1];
					}
					if (WorkerPools.frameCache[level][2] != null) {
						this.extraData[44] = (String[]) WorkerPools.frameCache[level][2];
					}
					break;
				}
				level++;
			}
			cacheKey = null; // set cacheKey equal to null
		}
    }
	//========================
	//Instance method definitions
	//========================
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Identity comparison with a string literal; it matches because the property name
		// "progress" fired by SwingWorker is the same interned literal.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			// Progress events are delivered on the event thread, so updating the progress bar here
			// is done on the correct thread.
			TalbeVik.progressBar.setValue(progress);
		}
	}

	/**
	 * Base implementation returns null; subclasses override it to do the actual load, and with
	 * showProgress set a null result would reach displayFrame.
	 */
	public Object[] loadData() {
		return null;
	}

    @Override
    public void done() {

	    // Forces the progress bar to 100 even when the load failed or was cancelled.
	    setProgress(100);

	    try {
		    // Without showProgress the result is fetched only so failures are reported; with it
		    // the loaded frame is also sent to the viewer.
		    if (!this.showProgress) {
                get();
		    } else if (this.showProgress) {
				displayFrame((Object[]) get());
		    }
	    } catch (InterruptedException ignore) {
		    // do nothing
	    } catch (ExecutionException e) {
		    WorkerErrorDialog.showWorkerError(e, new String("ImageLoaderTask"));
	    } catch (CancellationException ignore) {
		    // do nothing
	    }

	    // clear as many variable objects as possible
	    this.file = null;
		this.demosaicAlgorithm = null;
		this.cfaPatternName = null;
	    this.darkFile = null;
	    this.badPixelMapFile = null;
	    this.biasFile = null;
	    this.flatFile = null;
	    this.darkImageType = null;
        this.badPixelMapImageType = null;
		this.biasImageType = null;
		this.flatImageType = null;
	    this.registrationTable = null;
        this.normalizationData = null;
	    this.normalizationMethod = null;
		this.keywordF = null;
		this.dropShape = null;
		this.keywordH = null;
		this.blendMode = null;
        this.resamplerName = null;
        this.compositionType = null;
		this.frameType = null;

    }

	/*
	* A method to display a frame of data to the image viewer...
	*/
	public static void displayFrame(Object[] inputData) {
		// Cleared before a new preview starts, so other code sees the preview as unfinished until
		// the new worker completes.
		PreviewStretchWorker.finished = false;
		if (WorkerPools.previewWorker == null) {
			// instantiate new worker and execute
			WorkerPools.previewWorker = new PreviewStretchWorker(inputData, false, (File) inputData[16]);
			WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
			WorkerPools.executor.submit(WorkerPools.previewWorker);
		} else if (WorkerPools.previewWorker != null) {
			if (WorkerPools.previewWorker.isDone()) {
				// instantiate new worker and execute
				WorkerPools.previewWorker = new PreviewStretchWorker(inputData, false, (File) inputData[16]);
				WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
				WorkerPools.executor.submit(WorkerPools.previewWorker);
			} else {
				// A running preview is cancelled and replaced, so only the most recent frame is
				// ever stretched and shown.
				if (!WorkerPools.previewWorker.isDone()) {
					// attempt to stop worker
					WorkerPools.previewWorker.cancel(true);
					WorkerPools.previewWorker.removePropertyChangeListener(WorkerPools.previewWorker);
					// instantiate new worker for previewData and execute
					WorkerPools.previewWorker = new PreviewStretchWorker(inputData, false, (File) inputData[16]);
					WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
					WorkerPools.executor.submit(WorkerPools.previewWorker);
				}
			}
		}
		// clear previewData as soon as possible...
		inputData = null;
		// rebuild the side panels unless they are hidden
		if (!WorkerPools.panelsHidden) {
			// Both panels are emptied and rebuilt on every display, so components are not added
			// twice.
			WorkerPools.controlsPanel.removeAll();
			WorkerPools.infoPanel.removeAll();
			GridBagLayout wLayout = new GridBagLayout();
			WorkerPools.infoPanel.setLayout(wLayout);
			// Now lay it out with grid-bag
			GridBagConstraints wConstraints = new GridBagConstraints();
			wConstraints.fill = GridBagConstraints.HORIZONTAL;
			wConstraints.gridx = 0;
			wConstraints.gridy = 0;
			WorkerPools.infoPanel.add(WorkerPools.titleComponent, wConstraints);
			wConstraints = null;
			wConstraints = new GridBagConstraints();
			wConstraints.fill = GridBagConstraints.HORIZONTAL;
			wConstraints.gridx = 0;
			wConstraints.gridy = 1;
			WorkerPools.infoPanel.add(TalbeVik.secondaryPanel, wConstraints);
			wConstraints = null;
			// add the headerComponent to the controlsPanel
			wConstraints = new GridBagConstraints();
			wConstraints.gridx = 0;
			wConstraints.gridy = 0;
			WorkerPools.controlsPanel.add(WorkerPools.headerComponent, wConstraints);
			// clear wConstraints as soon as possible...
			wConstraints = null;
			WorkerPools.controlsPanel.updateUI();
			// add infoPanel
			TalbeVik.mainPanel.add(WorkerPools.infoPanel);
			TalbeVik.mainPanel.updateUI();
		}
	}

	@Override
	public Object doInBackground() {
		return loadData();
	}

}
