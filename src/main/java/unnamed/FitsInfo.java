/*
 * Reads a FITS file with the nom.tam.fits library and extracts display metadata into the fields of
 * a FitsInfo instance: size, image dimensions and plane count, bit depth and colour format,
 * camera, filter, observation date, exposure, gain, CFA pattern, frame type and background/noise
 * statistics. loadFits does all the work in one pass. It reads every HDU, classifies which ones
 * hold plain or tile-compressed images, decides whether the file is a three-plane stack, then
 * scans header keywords and finally the raw card text for values the typed lookups missed. Callers
 * check the returned flag and then read the results through the getters; reset clears most fields
 * between files.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.PaddingException;
import nom.tam.util.Cursor;

/**
 * Holds the metadata of one loaded FITS file; the fields are only meaningful after loadFits has
 * returned true, and they keep the last file's values until reset or the next load overwrites
 * them.
 */
public class FitsInfo {
    private String imageFormat;

    private String fileSize;

    private int[] dimensions;

    private String camera;

    /**
     * Defaults to "no"; loadFits replaces it with a CFAIMAGE or CFAPAT value and forces it back to
     * "no" for multi-plane images.
     */
    private String cfaPattern = "no";

    private String dateObs;

    private double exposure;

    private double gain;

    private boolean calFrame = false;

    /**
     * Only loadFits writes mapped, calFrame and stacked, and only ever to true, through the
     * frame-type keyword chain.
     */
    private boolean mapped = false;

    private boolean stacked = false;

    /**
     * Value of the first matching map, calibration or stack keyword in the last HDU that had one.
     */
    private String frameType = null;

    /**
     * Null when no BG statistics were found; otherwise one value for a single-plane image, or four
     * for a three-plane one (three planes plus a BG-L value).
     */
    private double[] background = null;

    /**
     * Filled by the same rule as background, using the NOISE keywords.
     */
    private double[] noise = null;

    private String filter;

    public FitsInfo() {

    }
//Getters

    public String getImageFormat() {
        return imageFormat;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getDateObs() {
        return dateObs;
    }

    public double getGain() {
        return gain;
    }

    public double getExposure() {
        return exposure;
    }

    public int[] getDimensions() {
        return dimensions;
    }

    public String getCamera() {
        return camera;
    }

    public String getCfaPattern() {
        return cfaPattern;
    }

    public boolean isCalFrame() {
        return calFrame;
    }

    public boolean isMapped() {
        return mapped;
    }

    public boolean isStacked() {
        return stacked;
    }



    public String getFilter() {
        return filter;
    }

    public String getFrameType() {
        return frameType;
    }

    public double[] getBackground() {
        return background;
    }

    public double[] getNoise() {
        return noise;
    }

    /**
     * Clears the per-file strings and arrays before another file is loaded; exposure, gain, filter
     * and the three frame flags are left as they are, and cfaPattern becomes null rather than its
     * initial "no".
     */
    public void reset() {
        imageFormat = null;
        dimensions = null;
        fileSize = null;
        camera = null;
        cfaPattern = null;
        dateObs = null;
        frameType = null;
        background = null;
        noise = null;
    }

    /**
     * Returns a two-element array: element 0 is a Boolean success flag, and element 1 is a
     * JTextArea holding an error message when loading failed. All metadata goes into this object's
     * fields, and the steps run in a fixed order because later ones reuse earlier results: the
     * image classification feeds the dimension and bit depth loops, and the plane count in
     * dimension decides how BG and NOISE cards are read.
     */
    public Object[] loadFits(File file) {

        // exitcode 1 marks any layout other than a stack of three 2D image HDUs; later loops then
        // stop at the first image HDU instead of walking all of them.
        int exitcode = 0;
        Object[] obj = new Object[2];
        // Create a new fits file object
        Fits fits = null;
        BasicHDU[] hduArray;

        // These options let the read tolerate headers the library can repair and extra bytes after
        // the last HDU instead of failing.
        FitsFactory.setAllowHeaderRepairs(true);
        FitsFactory.setAllowTerminalJunk(true);

        try {
            // Initialize Fits file
            fits = new Fits(file);

            // Try to read the fits
            hduArray = fits.read();

            // Make sure to close fits  stream
            fits.close();
            fits = null;

        } catch (PaddingException e) {
            // A PaddingException means the last HDU was cut short; its truncated HDU is added back
            // and the file read again, so the partial data can still be inspected.
            try {
                fits.addHDU(e.getTruncatedHDU());
                hduArray = fits.read();
            } catch (FitsException e1) {
                JTextArea textArea = new JTextArea();
                textArea.append("This fits file seems to be incomplete and/or corrupt !!!");
                obj[0] = false;
                obj[1] = textArea;
                return obj;
            }
        } catch (FitsException e) {
            JTextArea textArea = new JTextArea();
            textArea.append("This fits file seems to be incomplete and/or corrupt !!!");
            obj[0] = false;
            obj[1] = textArea;
            return obj;
        } catch (IOException e) {
            JTextArea textArea = new JTextArea();
            textArea.append("IO error encountered while loading fits file");
            obj[0] = false;
            obj[1] = textArea;
            return obj;
        }

        boolean isStack = false;

        // Create an array which keeps track of which hdu's are compressed
        // images.
        boolean isCompressed[] = new boolean[hduArray.length];

        // Create a boolean array which keeps the track on which of the hdu's
        // are images.
        boolean isImage[] = new boolean[hduArray.length];

        // Create two dimensional array to keep track of the axis. (dim1 = NAXIS1
        // dim2 = NAXIS2, dim3 = NAXIS3
        int[][] axis = new int[hduArray.length][];

        // Create some counters to keep tabs on the amount of image nodes we
        // found2
        int compressedHDU = 0;
        int imageHDU = 0;


        boolean monochrome = false;
        // Initialize all boolean to false and check for image/compressedImage
        try {
            // Classifies each HDU that has axes. It is a compressed image when its header has
            // ZIMAGE set to true, and an uncompressed image when it is the primary HDU or its
            // XTENSION value contains IMAGE. imageHDU and compressedHDU count the two kinds
            // separately.
            for (int x = 0; x < hduArray.length; x++) {
                // Change all bool to false
                isCompressed[x] = false;
                // Get the dimensions axis of all hdu instances
                axis[x] = hduArray[x].getAxes();

                // If axis isn't null statement is true (continue)
                if (axis[x] != null) {
                    // If statement where each hdu gets checked or it contains
                    // z-image
                    if (hduArray[x].getHeader().containsKey("ZIMAGE")) {
                        // Get the boolean value for the z-image
                        isCompressed[x] = hduArray[x].getHeader().getBooleanValue("ZIMAGE");
                        // If image is compressed ...
                        if (isCompressed[x]) {
                            // Increment the compressed image counter2
                            compressedHDU++;
                            // set corresponding value in isImage to true
                            isImage[x] = true;
                            // Set the boolean for file contains
                            // imageHDU or compressedHDU containing data.
                            monochrome = true;
                        }
                    }
                    // If image isn't compressed check which hdu contains an image
                    if (!isCompressed[x]) {
                        // If it isn't the primary hdu
                        if (x != 0) {
                            // Check if it contains an image and set all
                            // needed stuff when it does.
                            if (hduArray[x].getHeader().getStringValue("XTENSION").contains("IMAGE")) {
                                imageHDU++;
                                isImage[x] = true;
                                monochrome = true;
                            }
                        } else {
                            // if it is the primary hdu just increment the
                            // counters and set the image var to true.
                            imageHDU++;
                            isImage[x] = true;
                            monochrome = true;
                        }
                    }
                }
            }
        } catch (FitsException e) {
            JTextArea textArea = new JTextArea();
            textArea.append("This fits file seems to be incomplete and/or corrupt");
            obj[0] = false;
            obj[1] = textArea;
            return obj;
        }

        // No HDU qualified as an image, so there is nothing to describe and loading fails with a
        // message.
        if (!monochrome) {
            JTextArea textArea = new JTextArea();
            textArea.append("This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
            obj[0] = false;
            obj[1] = textArea;
            return obj;
        }

        // Exactly three image HDUs, with every HDU that has axes being 2D, are read as a
        // three-plane stack, for example separate colour frames; any other count sets exitcode 1.
        // The single bar is Java's non-short-circuit boolean or, which here gives the same result
        // as ||.
        if (compressedHDU == 3 | imageHDU == 3) {
            boolean is2D = true;
            for (int x = 0; x < axis.length; x++) {
                if (axis[x] != null && axis[x].length != 2) {
                    is2D = false;
                }
            }
            if (is2D) {
                isStack = true;
            } else {
                    /* Can be two cases,
                    either there are three 3D fits
                    or there are three 3D + more fits */
                exitcode = 1;
            }
        } else if (compressedHDU > 3 | imageHDU > 3) {
            exitcode = 1;
        } else if (compressedHDU == 1 | imageHDU == 1) {
            exitcode = 1;
        } else if (compressedHDU == 2 | imageHDU == 2) {
            //either a 3 hdu compressed one 
            // or two normal imageHDU's
            exitcode = 1;
        }

        // Size is given in whole mebibytes by integer division, so 5,500,000 bytes gives "5" and
        // anything under 1,048,576 bytes gives "0".
        fileSize = Long.toString(file.length() / (1024 * 1024));

        int width = 0;
        int height = 0;
        int dimension = 1;
        dimensions = new int[2];
        int count = 0;

        // Loop trough the image HDUs to get the image dimensions
        for (int x = 0; x < hduArray.length; x++) {
            // Width and height come from NAXIS1/NAXIS2, or from ZNAXIS1/ZNAXIS2 for compressed
            // HDUs, and a zero third-axis value is taken to mean there is no third axis. A third
            // axis gives the plane count directly, e.g. NAXIS3 = 3 for one cube. Otherwise each 2D
            // image HDU adds one, so a stack of three 1000x800 frames ends with dimension 3 and
            // dimensions {1000, 800}.
            if (isImage[x]) {
                if (!isCompressed[x]) {
                    width = hduArray[x].getHeader().getIntValue("NAXIS1");
                    height = hduArray[x].getHeader().getIntValue("NAXIS2");
                    if (hduArray[x].getHeader().getIntValue("NAXIS3") != 0) {
                        dimension = hduArray[x].getHeader().getIntValue("NAXIS3");
                        if (isStack) {
                            break;
                        }
                    } else {
                        count++;
                        dimension = count;
                    }
                    dimensions[0] = width;
                    dimensions[1] = height;
                } else {
                    width = hduArray[x].getHeader().getIntValue("ZNAXIS1");
                    height = hduArray[x].getHeader().getIntValue("ZNAXIS2");
                    if (hduArray[x].getHeader().getIntValue("ZNAXIS3") != 0) {
                        dimension = hduArray[x].getHeader().getIntValue("ZNAXIS3");
                        if (isStack) {
                            break;
                        }
                    } else {
                        count++;
                        dimension = count;
                    }
                    dimensions[0] = width;
                    dimensions[1] = height;
                }
                // With exitcode 1 only the first image HDU is measured, so a file with one 2D
                // image keeps dimension 1.
                if (exitcode == 1) {
                    break;
                }
            }
        }

        // exposure part
        exposure = 0;
        // Every HDU is visited and a later one overwrites an earlier value. Within one HDU EXPTIME
        // wins over EXPOSURE, and a zero reading counts as absent, leaving exposure at 0 when
        // neither card gives a value.
        for (int x = 0; x < hduArray.length; x++) {
            if (hduArray[x].getHeader().getDoubleValue("EXPTIME") != 0) {
                exposure = hduArray[x].getHeader().getDoubleValue("EXPTIME");
            } else if (hduArray[x].getHeader().getDoubleValue("EXPOSURE") != 0) {
                exposure = hduArray[x].getHeader().getDoubleValue("EXPOSURE");
                // For the camera name checked here EXPOSURE is taken as milliseconds, so 30000
                // becomes 30 seconds; the null check keeps toUpperCase from being called on a
                // missing CAMERA value.
                if (!(hduArray[x].getHeader().getStringValue("CAMERA") == null)) {
                    // Check if filelist contains a qhy file,
                    // ms versus qhy
                    if (hduArray[x].getHeader().getStringValue("CAMERA").toUpperCase().contains("QHY")) {
                        exposure = exposure / 1000;
                    }
                }
            }
        }
        // gain part
        gain = 0;
        // Within one HDU the first present key of GAIN, EGAIN, ISO and ISOSPEED is used; an HDU
        // with none of them keeps the value from earlier HDUs.
        for (int x = 0; x < hduArray.length; x++) {
            if (hduArray[x].getHeader().containsKey("GAIN")) {
                gain = hduArray[x].getHeader().getDoubleValue("GAIN");
            } else if (hduArray[x].getHeader().containsKey("EGAIN")) {
                gain = hduArray[x].getHeader().getDoubleValue("EGAIN");
            } else if (hduArray[x].getHeader().containsKey("ISO")) {
                gain = hduArray[x].getHeader().getDoubleValue("ISO");
            } else if (hduArray[x].getHeader().containsKey("ISOSPEED")) {
                gain = hduArray[x].getHeader().getDoubleValue("ISOSPEED");
            }
        }

        // FIlter part
        for (int x = 0; x < hduArray.length; x++) {
            // reset the value of the amount of filters to 0
            int filterAmount = 0;
            // Get the total amount of filters that were used for the capture
            if (hduArray[x].getHeader().getIntValue("FILTNUM") != 0) {
                // FILTNUM gives how many FILTER-n cards to join with spaces, so FILTNUM = 2 with
                // FILTER-1 = L and FILTER-2 = Ha gives "L Ha". A plain FILTER card in the same HDU
                // then replaces that list.
                filterAmount = hduArray[x].getHeader().getIntValue("FILTNUM");
            }
            // If the filter amount exists (is different from 0) then do this
            if (filterAmount != 0) {
                // Create loop that goes from 0 to the amount of filters
                for (int i = 0; i < filterAmount; i++) {
                    String filterID = "FILTER-" + (i + 1);
                    if (hduArray[x].getHeader().getStringValue(filterID) != null) {
                        // The first filter starts the list
                        if (i == 0) {
                            filter = hduArray[x].getHeader().getStringValue(filterID);
                        } else {
                            filter = filter + " " + hduArray[x].getHeader().getStringValue(filterID);
                        }
                    }
                }
            }
            // Extra check for fits header with one filter
            if (hduArray[x].getHeader().getStringValue("FILTER") != null) {
                filter = hduArray[x].getHeader().getStringValue("FILTER");
            }
            // Check for Name of camera
            if (hduArray[x].getHeader().getStringValue("INSTRUME") != null) {
                // INSTRUME is preferred over CAMERA as the camera name; camera, DATE-OBS, CFAIMAGE
                // and the frame-type values are each overwritten by every later HDU that has them.
                camera = hduArray[x].getHeader().getStringValue("INSTRUME");
            } else if (hduArray[x].getHeader().getStringValue("CAMERA") != null) {
                camera = hduArray[x].getHeader().getStringValue("CAMERA");
            }
            if (hduArray[x].getHeader().getStringValue("DATE-OBS") != null) {
                dateObs = hduArray[x].getHeader().getStringValue("DATE-OBS");
            }
            // Only the first matching keyword in this order counts per HDU: REJ-MAP, NOR-MAP and
            // WEI-MAP set mapped, CALFRAME sets calFrame, and STACK and INTEGRAT set stacked. The
            // matched keyword's value becomes frameType.
            if (hduArray[x].getHeader().getStringValue("REJ-MAP") != null) {
                mapped = true;
                frameType = hduArray[x].getHeader().getStringValue("REJ-MAP");
            } else if (hduArray[x].getHeader().getStringValue("NOR-MAP") != null) {
                mapped = true;
                frameType = hduArray[x].getHeader().getStringValue("NOR-MAP");
            } else if (hduArray[x].getHeader().getStringValue("WEI-MAP") != null) {
                mapped = true;
                frameType = hduArray[x].getHeader().getStringValue("WEI-MAP");
            } else if (hduArray[x].getHeader().getStringValue("CALFRAME") != null) {
                calFrame = true;
                frameType = hduArray[x].getHeader().getStringValue("CALFRAME");
            } else if (hduArray[x].getHeader().getStringValue("STACK") != null) {
                stacked = true;
                frameType = hduArray[x].getHeader().getStringValue("STACK");
            } else if (hduArray[x].getHeader().getStringValue("INTEGRAT") != null) {
                stacked = true;
                frameType = hduArray[x].getHeader().getStringValue("INTEGRAT");
            }
            if (hduArray[x].getHeader().getStringValue("CFAIMAGE") != null) {
                cfaPattern = hduArray[x].getHeader().getStringValue("CFAIMAGE");
            }
            // A second pass over the text of each header card catches values the typed lookups
            // above left null and also reads capture details written as COMMENT cards.
            Cursor iter = hduArray[x].getHeader().iterator();
            while (iter.hasNext()) {
                String tempStr = iter.next().toString();
                if (filter == null) {
                    if (tempStr.contains("FILTER")) {
                        // A card string is split after the first '='. A quoted value is taken
                        // between the first and last quote, otherwise the text before a '/'
                        // comment, otherwise the whole remainder, so "INSTRUME= 'Cam A' / model"
                        // yields "Cam A" and "FILTER = Red / note" yields "Red". The same split is
                        // reused for INSTRUME, CAMERA and DATE-OBS below.
                        String temp = tempStr.substring(tempStr.indexOf("=") + 1);
                        if (temp.contains("'")) {
                            filter = temp.substring(temp.indexOf("'") + 1, temp.lastIndexOf("'")).trim();
                        } else if (temp.contains("/") && !temp.contains("'")) {
                            filter = temp.substring(0, temp.indexOf("/")).trim();
                        } else {
                            filter = temp.trim();
                        }
                    }
                }
                if (camera == null) {
                    if (tempStr.contains("INSTRUME")) {
                        String temp = tempStr.substring(tempStr.indexOf("=") + 1);
                        if (temp.contains("'")) {
                            camera = temp.substring(temp.indexOf("'") + 1, temp.lastIndexOf("'")).trim();
                        } else if (temp.contains("/") && !temp.contains("'")) {
                            camera = temp.substring(0, temp.indexOf("/")).trim();
                        } else {
                            camera = temp.trim();
                        }
                    }
                }
                if (camera == null) {
                    if (tempStr.contains("CAMERA")) {
                        String temp = tempStr.substring(tempStr.indexOf("=") + 1);
                        if (temp.contains("'")) {
                            camera = temp.substring(temp.indexOf("'") + 1, temp.lastIndexOf("'")).trim();
                        } else if (temp.contains("/") && !temp.contains("'")) {
                            camera = temp.substring(0, temp.indexOf("/")).trim();
                        } else {
                            camera = temp.trim();
                        }
                    }
                }
                if (camera == null) {
                    if (tempStr.contains("COMMENT Camera Model")) {
                        // The camera model comment has its value after a colon, e.g. "COMMENT
                        // Camera Model: Cam A" yields "Cam A".
                        camera = tempStr.substring(tempStr.indexOf(":") + 1).trim();
                    }
                }
                if (tempStr.contains("COMMENT Capture Time")) {
                    // The +2 skips the colon and the space after it. This value replaces any
                    // DATE-OBS found earlier, and when it does not parse in the expected day-name
                    // form the raw text is kept instead.
                    String temp = tempStr.substring(tempStr.indexOf(":") + 2);
                    // HH is the 0-23 hour field, read and written, so afternoon times keep their hour
                    // in the "yyyy:MM:dd HH:mm:ss" form that FitsFrameSaver reads back.
                    SimpleDateFormat readPattern = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
                    Date date1 = null;
                    try {
                        date1 = readPattern.parse(temp);
                        SimpleDateFormat writePattern = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                        dateObs = writePattern.format(date1);
                        date1 = null;
                        readPattern = null;
                        writePattern = null;
                    } catch (ParseException e) {
                        dateObs = temp.trim();
                    }
                    temp = null;
                }
                if (tempStr.contains("COMMENT Shutter Speed")) {
                    String exposureComm = tempStr.substring(tempStr.indexOf(":") + 1);
                    if (exposureComm.contains("sec")) {
                        // Drops the unit: indexOf("s") finds the s of "sec", and the -1 also
                        // removes the space before it, so " 30 sec" becomes " 30" and parses to
                        // 30.0. This overwrites the exposure taken from EXPTIME or EXPOSURE.
                        exposureComm = exposureComm.substring(0, exposureComm.indexOf("s") - 1);
                    }
                    // A fraction is divided out, e.g. "1/250" gives 0.004.
                    int slash = exposureComm.indexOf("/");
                    exposure = slash < 0 ? Double.valueOf(exposureComm.trim())
                            : Double.valueOf(exposureComm.substring(0, slash).trim()) / Double.valueOf(exposureComm.substring(slash + 1).trim());
                }
                if (tempStr.contains("COMMENT ISO")) {
                    String gainComm = tempStr.substring(tempStr.indexOf(":") + 1);
                    try {
                        gain = Double.valueOf(gainComm.trim());
                    } catch (NumberFormatException n) {
                        // Without a colon indexOf returns -1, so the substring above is the whole
                        // card and fails to parse. The number is then taken right after "ISO", so
                        // "COMMENT ISO 800" still gives 800, and anything else gives 0.
                        gainComm = tempStr.substring(tempStr.indexOf("ISO") + 3);
                        try {
                            gain = Double.valueOf(gainComm.trim());
                        } catch (NumberFormatException e) {
                            gain = 0;
                        }
                    }
                }
                // Try to extract date obs from tempStr
                if (dateObs == null) {
                    if (tempStr.contains("DATE-OBS")) {
                        // Used only when no earlier source set dateObs, including a capture time
                        // comment seen on a previous card.
                        String temp = tempStr.substring(tempStr.indexOf("=") + 1);
                        if (temp.contains("'")) {
                            dateObs = temp.substring(temp.indexOf("'") + 1, temp.lastIndexOf("'")).trim();
                        } else if (temp.contains("/") && !temp.contains("'")) {
                            dateObs = temp.substring(0, temp.indexOf("/")).trim();
                        } else {
                            dateObs = temp.trim();
                        }
                    }
                }
                if (tempStr.contains("CFAPAT")) {
                    String temp = tempStr.substring(tempStr.indexOf("=") + 1);
                    if (temp.contains("'")) {
                        // Commas between colour letters are stripped, so 'R,G,G,B' becomes "RGGB";
                        // an unquoted value keeps everything after '=', including any trailing
                        // comment.
                        String pattern = temp.substring(temp.indexOf("'") + 1, temp.lastIndexOf("'")).trim();
                        if (pattern.contains(",")) {
                            pattern = pattern.replace(",", "");
                        }
                        cfaPattern = pattern;
                    } else {
                        cfaPattern = temp.trim();
                    }
                }

                if (tempStr.contains("BG")) {
                    // Relies on dimension from the measuring loop: one plane reads BG, and three
                    // planes read BG-1 to BG-3 plus BG-L into four slots. Any other plane count
                    // leaves background untouched, and a zero BG or BG-1 is treated as absent. The
                    // card text test only decides when to look; the values come from typed lookups
                    // on the same header.
                    if (dimension == 1) {
                        if (hduArray[x].getHeader().getDoubleValue("BG") != 0) {
                            background = new double[1];
                            background[0] = hduArray[x].getHeader().getDoubleValue("BG");
                        }
                    } else if (dimension == 3) {
                        if (hduArray[x].getHeader().getDoubleValue("BG-1") != 0) {
                            background = new double[4];
                            background[0] = hduArray[x].getHeader().getDoubleValue("BG-1");
                            background[1] = hduArray[x].getHeader().getDoubleValue("BG-2");
                            background[2] = hduArray[x].getHeader().getDoubleValue("BG-3");
                            background[3] = hduArray[x].getHeader().getDoubleValue("BG-L");
                        }
                    }
                }

                if (tempStr.contains("NOISE")) {
                    // Same rule as the BG block, with NOISE, NOISE-1 to NOISE-3 and NOISE-L.
                    if (dimension == 1) {
                        if (hduArray[x].getHeader().getDoubleValue("NOISE") != 0) {
                            noise = new double[1];
                            noise[0] = hduArray[x].getHeader().getDoubleValue("NOISE");
                        }
                    } else if (dimension == 3) {
                        if (hduArray[x].getHeader().getDoubleValue("NOISE-1") != 0) {
                            noise = new double[4];
                            noise[0] = hduArray[x].getHeader().getDoubleValue("NOISE-1");
                            noise[1] = hduArray[x].getHeader().getDoubleValue("NOISE-2");
                            noise[2] = hduArray[x].getHeader().getDoubleValue("NOISE-3");
                            noise[3] = hduArray[x].getHeader().getDoubleValue("NOISE-L");
                        }
                    }
                }
            }
        }
        // Set camera to not available if there is no name present
        if (camera == null) {
            // Callers get the literal "notAvailable" when no camera card or comment was found.
            camera = "notAvailable";
        }

        // Last fallback for the date. For an HDU whose CAMERA contains the checked name and that
        // has both DATE and TIME, the date is rebuilt as year-month-day plus the TIME text. Any
        // exception while slicing, for example from a DATE with only one separator, leaves "not
        // supported".
        if (dateObs == null) {
            dateObs = "N/A";
            try {
                // Check if filelist contains a qhy file,
                // check for qhy
                for (int x = 0; x < hduArray.length; x++) {
                    if (hduArray[x].getHeader().getStringValue("CAMERA") != null) {
                        if (hduArray[x].getHeader().getStringValue("CAMERA").toUpperCase().contains("QHY")) {
                            // Both need to be not null
                            if (hduArray[x].getHeader().getStringValue("DATE") != null &&
                                    hduArray[x].getHeader().getStringValue("TIME") != null) {
                                String date = hduArray[x].getHeader().getStringValue("DATE");
                                String year;
                                String month;
                                String day;
                                String time;
                                // The slash form is read as month/day/year and the dash form as
                                // day-month-year; one-digit parts get a leading zero, so M/D/YYYY
                                // and D-M-YYYY both become YYYY-0M-0D.
                                if (date.indexOf("-") == -1) {
                                    // It is /
                                    int pos1 = date.indexOf("/");
                                    if (pos1 == -1) {
                                        // A DATE with neither separator keeps "N/A".
                                        dateObs = "N/A";
                                    } else {
                                        month = date.substring(0, pos1);
                                        if (month.length() == 1) {
                                            month = "0" + month;
                                        }
                                        int pos2 = date.indexOf("/", pos1 + 1);
                                        day = date.substring(pos1 + 1, pos2);
                                        if (day.length() == 1) {
                                            day = "0" + day;
                                        }
                                        // Add +1 to position to skip the /
                                        year = date.substring(pos2 + 1);
                                        date = year + "-" + month + "-" + day;
                                        month = null;
                                        day = null;
                                        year = null;
                                        time = hduArray[x].getHeader().getStringValue("TIME");
                                        this.dateObs = date + " " + time;
                                        time = null;
                                        date = null;
                                    }
                                } else {
                                    int pos1 = date.indexOf("-");
                                    day = date.substring(0, pos1);
                                    if (day.length() == 1) {
                                        day = "0" + day;
                                    }
                                    int pos2 = date.indexOf("-", pos1 + 1);
                                    month = date.substring(pos1 + 1, pos2);
                                    if (month.length() == 1) {
                                        month = "0" + month;
                                    }
                                    // Add +1 to position to skip the -
                                    year = date.substring(pos2 + 1);
                                    date = year + "-" + month + "-" + day;
                                    month = null;
                                    day = null;
                                    year = null;
                                    time = hduArray[x].getHeader().getStringValue("TIME");
                                    this.dateObs = date + " " + time;
                                    time = null;
                                    date = null;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                this.dateObs = "not supported";
            }
        }

        imageFormat = "";
        // Get the format of the images first
        int bitpix = -1;
        // Bit depth comes from ZBITPIX of the first compressed image HDU, or BITPIX of an
        // uncompressed one. With exitcode 0 the loop continues past uncompressed HDUs, so the last
        // image HDU's value wins. Math.abs folds the negative floating-point codes into their bit
        // count, so -32 reads as 32.
        for (int x = 0; x < hduArray.length; x++) {
            if (isImage[x]) {
                if (isCompressed[x]) {
                    bitpix = Math.abs(hduArray[x].getHeader().getIntValue("ZBITPIX"));
                    break;
                } else {
                    bitpix = Math.abs(hduArray[x].getHeader().getIntValue("BITPIX"));
                    if (exitcode == 1) {
                        break;
                    }
                }
            }
        }
        // Round non-standard bit depths down to the nearest standard one
        if (bitpix > 8 && bitpix < 16) {
            // For example a BITPIX of 12 becomes 8 and 24 becomes 16, while 8, 16, 32 and 64 pass
            // unchanged.
            bitpix = 8;
        } else if (bitpix > 16 && bitpix < 32) {
            bitpix = 16;
        } else if (bitpix > 32 && bitpix < 64) {
            bitpix = 32;
        }

        // If dimension is greater then 1 aka 3 then it is rgb so no cfa pattern
        // needs to be given
        if (dimension > 1) {
            // Overrides any CFAIMAGE or CFAPAT value read above whenever more than one plane was
            // counted.
            cfaPattern = "no";
        }
        // Start checking the format of the fitsfile,
        String format = "RGB";
        // CTYPE3 of the last image HDU that has it names the colour format; without one, a
        // multi-plane image is labelled RGB.
        for (int x = 0; x < hduArray.length; x++) {
            if (isImage[x]) {
                if (hduArray[x].getHeader().getStringValue("CTYPE3") != null) {
                    format = hduArray[x].getHeader().getStringValue("CTYPE3");
                }
            }
        }
        String temp = Integer.toString(bitpix) + "b";
        // A single plane is labelled gray, so a 16-bit one-plane image gives "16b GRAY" and a
        // three-plane 32-bit stack without CTYPE3 gives "32b RGB".
        if (dimension <= 1) {
            imageFormat = temp + " GRAY";
        } else {
            imageFormat = temp + " " + format;
        }
        temp = null;
        // Success is signalled only here, and obj[1] stays null on this path.
        obj[0] = true;
        return obj;
    }
}
