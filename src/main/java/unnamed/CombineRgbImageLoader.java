/*
 * Loads a list of image files on a SwingWorker thread and turns each one into grayscale channel
 * records for an RGB combine, then appends them to a caller-owned list that is capped at six. For
 * each file, loadImages runs a GeneralImageLoader, converts to float if needed and runs a
 * location/scale estimate. It polls every sub-worker every 100 ms and checks for its own
 * cancellation between polls. Multi-band images are split into one record per band. A
 * FilterNamePanel is shown for each result. done runs on the event thread, merges the results and
 * resets the busy indicator that the constructor started.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class CombineRgbImageLoader extends SwingWorker {

    /**
     * File objects to load, processed in list order by loadImages; dropped in done.
     */
    private ArrayList files;
    /**
     * Caller's list that receives Object[4] records; done adds records only while it holds fewer
     * than six.
     */
    private ArrayList channels;
    /**
     * Dialog for the file being processed; recreated per file and closed at the end of that file's
     * iteration, or in done if an early return left it open.
     */
    private ProgressDialog progressDialog;

    protected CombineRgbImageLoader(ArrayList files, ArrayList channels) {
	this.files = files;
	this.channels = channels;

	// Paired with finish and reset at the end of done.
	WorkerPools.busyIndicator.start();
    }

    /**
     * Returns a list of Object[4] records {source file, chosen name, image record, filter}, one
     * per accepted result, or null once this worker is cancelled. An empty files list gives an
     * empty list.
     */
    protected ArrayList loadImages() {
	ArrayList loadedImages = new ArrayList();
	for (int i = 0; i < files.size(); i++) {
	    File file = (File) files.get(i);
	    progressDialog = new ProgressDialog("Please wait, loading image " + file.getName(),
		    TalbeVik.mainFrame);
	    // Slider values are thousandths, so a low slider at 1500 passes 1.5.
	    double bgl = WorkerPools.levelSliders.lowSlider.getValue() / (double) 1000;
	    double bgm = WorkerPools.levelSliders.midSlider.getValue() / (double) 1000;
	    double bgh = WorkerPools.levelSliders.highSlider.getValue() / (double) 1000;
	    boolean bp = false;
	    if (TalbeVik.optionCheckBox1.isSelected()) {
		bp = true;
	    }
	    boolean isDuplicate = false;
	    if (TalbeVik.optionCheckBox2.isSelected()) {
		isDuplicate = true;
	    }
	    String master = TalbeVik.masterCombo.getItemAt(TalbeVik.masterCombo
		    .getSelectedIndex());
	    String flat = TalbeVik.flatCombo.getItemAt(TalbeVik.flatCombo.getSelectedIndex());
	    String type = ImageFormatDetector.detectFormat(file);
	    boolean demos = false;
	    boolean rotation = false;
	    boolean transformed = false;

	    GeneralImageLoader loader = null;
	    // Loads using only the first frame label and frame kind, with no demosaic, rotation or
	    // transform. The result is collected through get after the polling loop below.
	    loader = new GeneralImageLoader(type, "linearImage", demos, file, 
	    bgl, bgm, bgh, bp, master, flat, isDuplicate, transformed, rotation, null, null, false, 
	    null, null, false, null, null, false, null, null, false,
	    (Object[][][]) null, 0, null, TalbeVik.frameLabels[0], null, false, false, false, 1d, 1d, null, false, WorkerPools.loaderSettings,
		    null, null, null, "getComposition", false, 0d, TalbeVik.frameKinds[0], false, null, false);
	    loader.execute();

	    File loadedFile = null;
	    // Polls every 100 ms instead of blocking in get.
	    while (!loader.isDone()) {
		try {
		    Thread.sleep(100);
		} catch (InterruptedException ignore) {
		    loader.cancel(true);
		    loader = null;
		}
	    }
	    Object[] img = null;
	    try {
		img = (Object[]) loader.get();
		// For dark-scaled loads, the background array from slot 42 is stored in column 10 of the
		// frameTable row whose column-0 path equals the loaded file. Only the first matching row
		// is updated.
		if (loader.isDarkScaled()) {
		    double[] backgrounds = null;
		    if (img[42] != null) {
			backgrounds = (double[]) img[42];
		    }
		    loadedFile = loader.getFrameFile();
		    int ll = WorkerPools.frameTable.length;
		    for (int b = 0; b < ll; b++) {
			File fi = (File) WorkerPools.frameTable[b][0];
			if (loadedFile.toString().equals(fi.toString())) {
			    WorkerPools.frameTable[b][10] = backgrounds;
			    backgrounds = null;
			    fi = null;
			    break;
			}
		    }
		    backgrounds = null;
		}
	    } catch (InterruptedException e) {
		cancel(true);
	    } catch (ExecutionException e) {
		WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
		cancel(true);
	    } catch (CancellationException e) {
		cancel(true);
	    }
	    loader = null;

	    // Every failure path above calls cancel(true), so one failed file discards the whole
	    // batch, including records already collected.
	    if (isCancelled())
		return null;

	    boolean conv = false;
	    // An 8-bit image, or a float image whose maximum is 3.2, is converted to TYPE_FLOAT on
	    // converterPool; a float image with maximum 0.9 is kept as is.
	    if (((BufferedImage) img[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
		conv = true;
	    } else {
		if (Statistics.maxPixelValue(img) > 1d) {
		    conv = true;
		}
	    }
	    if (conv) {
		ImageConversionWorker converter = new ImageConversionWorker(img, DataBuffer.TYPE_FLOAT, 1d, true);
		WorkerPools.converterPool.submit(converter);

		// Interrupts are ignored here; only this worker's cancellation stops the wait and also
		// cancels the converter.
		while (!converter.isDone()) {
		    try {
			Thread.sleep(100);
		    } catch (InterruptedException ignore) {
		    }
		    if (isCancelled()) {
			converter.cancel(true);
			converter = null;
			img = null;
			return null;
		    }
		}
		try {
		    img = (Object[]) converter.get();
		} catch (InterruptedException e) {
		    cancel(true);
		} catch (ExecutionException e) {
		    WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
		    cancel(true);
		} catch (CancellationException e) {
		    cancel(true);
		}
		converter = null;
		if (isCancelled()) {
		    img = null;
		    return null;
		}
	    }

	    String[] filterOptions = null;
	    String filterOption = null;
	    // Joins the filter option strings with the fixed separator into one string for
	    // FilterNamePanel, so {"a","b"} becomes "a", the separator, then "b".
	    if (img[43] != null) {
		filterOptions = (String[]) img[43];
		if (filterOptions != null) {
		    int llf = filterOptions.length;
		    for (int f = 0; f < llf; f++) {
			if (f == 0) {
			    filterOption = filterOptions[f];
			} else {
			    filterOption = filterOption + "fjroekwpfkqlfdfj94j3d0sdjs83" + filterOptions[f];
			}
		    }
		}
		filterOptions = null;
	    }
	    int w = ((BufferedImage) img[1]).getWidth();
	    int h = ((BufferedImage) img[1]).getHeight();
	    int cchans = ((BufferedImage) img[1]).getRaster().getNumBands();
	    // A single-band image is estimated as a whole; otherwise each band is copied into its own
	    // gray image and handled separately in the else branch.
	    if (cchans == 1) {
		String frameLabel = TalbeVik.frameLabels[1];
		java.lang.String frameType = TalbeVik.frameTypes[1];
		boolean isGabor = false;
		int newX = -1;
		int newY = -1;
		int minN = -1;
		boolean useRefChan = true;
		LocationScaleEstimateWorker anaGrayScale = new LocationScaleEstimateWorker(img, null, frameLabel, frameType,
			isGabor, newX, newY, minN, useRefChan, DataBuffer.TYPE_FLOAT, (int[][]) null, true);
		WorkerPools.estimatorPool.submit(anaGrayScale);
		while (!anaGrayScale.isDone()) {
		    try {
			Thread.sleep(100);
		    } catch (InterruptedException ignore) {
		    }
		    if (isCancelled()) {
			anaGrayScale.cancel(true);
			anaGrayScale = null;
			return null;
		    }
		}
		double[][] estimatedValues = null;
		try {
		    estimatedValues = (double[][]) anaGrayScale.get();
		} catch (InterruptedException e) {
		    cancel(true);
		} catch (ExecutionException e) {
		    WorkerErrorDialog.showWorkerError(e, new String(
			    "LokationAndScaleEstimateWorker"));
		    cancel(true);
		} catch (CancellationException e) {
		    cancel(true);
		}
		anaGrayScale = null;
		if (isCancelled()) {
		    estimatedValues = null;
		    return null;
		}
		// The first row of the estimate goes into slot 6, and the maximum recomputed from the
		// float data goes into slot 23.
		img[6] = estimatedValues[0];
		estimatedValues = null;
		img[23] = Statistics.maxPixelValue(img);

		// dialog to get the result file name
		FilterNamePanel namePanel = new FilterNamePanel(file.getName(), -1, filterOption);
		filterOption = null;
		if (namePanel.isAccepted()) {
		    // Result files that are not accepted are simply left out of the returned list.
		    Object[] imageToAdd = new Object[4];
		    imageToAdd[0] = file;
		    imageToAdd[1] = namePanel.getFileName();
		    imageToAdd[2] = img;
		    imageToAdd[3] = namePanel.getFilter();
		    loadedImages.add(imageToAdd);
		    imageToAdd = null;
		}
		namePanel.clearReferences();
		namePanel = null;
	    } else {
		// Keeps the source data type and copies band c sample by sample into a new single-band
		// image of the same size.
		int dType = ((BufferedImage) img[1]).getRaster().getDataBuffer().getDataType();
		for (int c = 0; c < cchans; c++) {
		    BufferedImage newImg = ImageFactory.createGrayImage(w, h, dType);
		    for (int ky = 0; ky < h; ky++) {
			for (int kx = 0; kx < w; kx++) {
			    double tempPix = ((BufferedImage) img[1]).getRaster().getSampleDouble(kx, ky, c);
			    newImg.getRaster().setSample(kx, ky, 0, tempPix);
			}
		    }
		    // Builds a 47-slot record in the same layout as img. Slots 0 to 3 are filled here,
		    // slots 6 and 23 after estimation, and the rest stay null.
		    Object[] channelImg = new Object[47];
		    channelImg[0] = "temporary channel of RGB combine";
		    channelImg[1] = newImg;
		    newImg = null;
		    channelImg[2] = Integer.valueOf(0);
		    channelImg[3] = "GRAY";
		    String frameLabel = TalbeVik.frameLabels[1];
		    java.lang.String frameType = TalbeVik.frameTypes[1];
		    boolean isGabor = false;
		    int newX = -1;
		    int newY = -1;
		    int minN = -1;
		    boolean useRefChan = true;
		    LocationScaleEstimateWorker anaGrayScale = new LocationScaleEstimateWorker(channelImg, null, frameLabel,
			    frameType, isGabor, newX, newY, minN, useRefChan, DataBuffer.TYPE_FLOAT, (int[][]) null, true);
		    WorkerPools.estimatorPool.submit(anaGrayScale);
		    while (!anaGrayScale.isDone()) {
			try {
			    Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
			if (isCancelled()) {
			    anaGrayScale.cancel(true);
			    anaGrayScale = null;
			    return null;
			}
		    }
		    double[][] estimatedValues = null;
		    try {
			estimatedValues = (double[][]) anaGrayScale.get();
		    } catch (InterruptedException e) {
			cancel(true);
		    } catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String(
				"LokationAndScaleEstimateWorker"));
			cancel(true);
		    } catch (CancellationException e) {
			cancel(true);
		    }
		    anaGrayScale = null;
		    if (isCancelled()) {
			estimatedValues = null;
			return null;
		    }
		    channelImg[6] = estimatedValues[0];
		    estimatedValues = null;
		    channelImg[23] = Statistics.maxPixelValue(channelImg);

		    // dialog to get the result file name
		    FilterNamePanel namePanel = new FilterNamePanel(file.getName(), c + 1, filterOption);
		    if (namePanel.isAccepted()) {
			Object[] imageToAdd = new Object[4];
			imageToAdd[0] = file;
			imageToAdd[1] = namePanel.getFileName();
			imageToAdd[2] = channelImg;
			imageToAdd[3] = namePanel.getFilter();
			loadedImages.add(imageToAdd);
			imageToAdd = null;
		    }
		    namePanel.clearReferences();
		    namePanel = null;
		    channelImg = null;
		}
		filterOption = null;
	    }

	    // Early returns skip this close, which is why done also closes a leftover dialog.
	    progressDialog.close();
	    progressDialog = null;
	}
	return loadedImages;
    }

    /**
     * Adds records until channels holds six; the first record beyond that shows a limit message
     * through CombineRgbWorker and drops the rest. For example, with 4 channels already present
     * and 3 new records, 2 are added and the message appears. A cancelled run makes get throw
     * CancellationException, so it adds nothing.
     */
    @Override
    public void done() {
	try {
	    ArrayList tmp = (java.util.ArrayList) get();
	    for (int i = 0; i < tmp.size(); i++) {
		if (channels.size() < 6) {
		    Object[] toAdd = (Object[]) tmp.get(i);
		    channels.add(toAdd);
		    toAdd = null;
		} else {
		    JTextArea txt1 = new JTextArea();
		    txt1.append("    " + System.lineSeparator());
		    txt1.append("    " + "maximum number of channels" + "    " + System.lineSeparator());
		    txt1.append("    " + "is: " + 6 + System.lineSeparator());
		    txt1.append("    " + " " + System.lineSeparator());
		    txt1.append("    " + "Please load less channels..." + "    " + System.lineSeparator());
		    txt1.append("    " + " " + System.lineSeparator());
		    CombineRgbWorker rgb1 = new CombineRgbWorker(txt1);
		    rgb1.execute();
		    txt1 = null;
		    rgb1 = null;
		    break;
		}
	    }
	    tmp = null;
	} catch (InterruptedException e) {
	} catch (ExecutionException e) {
	    WorkerErrorDialog.showWorkerError(e, new String("CombineRGBImageLoader"));
	} catch (CancellationException e) {
	}
	if (progressDialog != null) {
	    progressDialog.close();
	    progressDialog = null;
	}
	// Drops references and finishes the busy indicator on every outcome, including errors and
	// cancellation.
	files = null;
	channels = null;
	WorkerPools.busyIndicator.finish();
	WorkerPools.busyIndicator.reset();
    }

    /**
     * Runs the whole loading pipeline on the worker thread; done consumes its result.
     */
    @Override
    protected Object doInBackground() {
	return loadImages();
    }

}
