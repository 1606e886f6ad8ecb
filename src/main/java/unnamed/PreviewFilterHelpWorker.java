package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Worker with no result and no intermediate values (both type arguments are Void); all of its
 * output is written into fields of the panel it was given.
 */
class PreviewFilterHelpWorker extends SwingWorker<Void, Void> {
	/**
	 * Target panel: doInBackground assigns its filterInstructions, textPane, closeButton and
	 * scrollPane fields and adds components to it, so those fields are only filled in once the
	 * task has run.
	 */
	final FilterPreviewPanel	helpWindow;

	/**
	 * Stores the panel; nothing is built until the worker is executed.
	 */
	PreviewFilterHelpWorker(FilterPreviewPanel f1) {
		this.helpWindow = f1;
	}

	/*
	 * Main task. Executed in background thread.
	 */
	@Override
	protected Void doInBackground() {
		// The progress dialog is kept in the panel's filterInstructions field for the length of
		// the load and is closed and cleared as the last step before returning.
		this.helpWindow.filterInstructions = new ProgressDialog2("Loading preview filter instructions with images, please wait...", TalbeVik.mainFrame);
		// One variable per picture shown in the help page; each stays null until its resource is
		// read successfully.
		java.awt.image.BufferedImage m42NoStretch, m42Black, m42DppNoBlack, m42DdpBlack, m42DdpSatNoProt, m42DdpSatProt, m42DdpSatCon20, m42DdpSatCon20Hl30, m42DdpSatCon20Hl30Sharp10,
				previewZoomButtons, previewImageSummary;
		String m42NoStretchPath = "file://images/M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg";
		m42NoStretch = null;
		// The leading slash makes the path absolute from the classpath root. An IOException while
		// decoding is swallowed and leaves the variable null. A missing resource gives a null
		// stream, and ImageIO.read rejects a null input with IllegalArgumentException, which this
		// catch does not handle.
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg")) {
			m42NoStretch = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		// Same three-name pattern as above, for the image with a modified black point.
		String m42BlackPath = "file://images/M42-crop-black--0degCW-0.5x-MNC-NS.jpg";
		m42Black = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-black--0degCW-0.5x-MNC-NS.jpg")) {
			m42Black = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		
		// Picture shown on the right of the DDP stretch comparison row, next to the one read
		// below.
		String m42DdpBlackPath = "file://images/M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg";
		m42DdpBlack = null;
		try
		(
			InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg");	
		)
		{
			m42DdpBlack = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		
		// Picture shown on the left of the DDP stretch comparison row, before the
		// black-point-corrected version read above.
		String m42DppNoBlackPath = "file://images/M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg";
		m42DppNoBlack = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg")) {
			m42DppNoBlack = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		
		// Saturation pair: this one is the left image, with SAT.TH at 0%. The protected version
		// read next is reused as the left image of the contrast row.
		String m42DdpSatNoProtPath = "file://images/M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg";
		m42DdpSatNoProt = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg")) {
			m42DdpSatNoProt = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		
		String m42DdpSatProtPath = "file://images/M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg";
		m42DdpSatProt = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg")) {
			m42DdpSatProt = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		
		// Contrast picture, shown on the right of the contrast row and again on the left of the
		// highlights row.
		String m42DdpSatCon20Path = "file://images/M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg";
		m42DdpSatCon20 = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg")) {
			m42DdpSatCon20 = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}
		
		// Highlights picture, shown on the right of the highlights row and again on the left of
		// the sharpening row.
		String m42DdpSatCon20Hl30Path = "file://images/M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg";
		m42DdpSatCon20Hl30 = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg")) {
			m42DdpSatCon20Hl30 = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}

		// Last picture in the stretch sequence, shown on the right of the sharpening row.
		String m42DdpSatCon20Hl30Sharp10Path = "file://images/M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg";
		m42DdpSatCon20Hl30Sharp10 = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg")) {
			m42DdpSatCon20Hl30Sharp10 = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}

		// Screenshot for the zoom button section, drawn at the larger 1100 by 723 size.
		String previewZoomButtonsPath = "file://images/previewZoomButtons.jpg";
		previewZoomButtons = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/previewZoomButtons.jpg")) {
			previewZoomButtons = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}

		// Summary picture closing the page, drawn at 1100 by 774.
		String previewImageSummaryPath = "file://images/summaryPreview.jpg";
		previewImageSummary = null;
		try (InputStream resourceImage = getClass().getResourceAsStream("/images/summaryPreview.jpg")) {
			previewImageSummary = ImageIO.read(resourceImage);
		} catch (IOException e1) {
		}

		// Sizes written into the img width and height attributes. Every two-picture row uses 541
		// by 380 per image, so one row needs 2 × 541 = 1082 pixels of image plus cell padding. The
		// two full-width pictures use 1100 with their own heights.
		int width541 = 541;
		int height380 = 380;
		int width1100 = 1100;
		int height723 = 723;
		int width1100_v2 = 1100;
		int height774 = 774;

		// This will contain the dialog layout
		this.helpWindow.textPane = new JTextPane();

		// allows us to use HTML tags
		this.helpWindow.textPane.setContentType("text/html");
		// A 5 pixel inset keeps the outermost table off the pane's edges.
		this.helpWindow.textPane.setMargin(new Insets(5, 5, 5, 5));
		// Read-only, so the help text cannot be edited while it is shown.
		this.helpWindow.textPane.setEditable(false);

		// The font and colours set here apply to the component itself; the HTML also sets face,
		// size and colour through its own font tags.
		this.helpWindow.textPane.setFont(TalbeVik.h);
		// Color.DARK_GRAY is RGB 64,64,64, which is hex 404040, the same value as the body and
		// cell backgrounds in the markup. This keeps the component background and the page
		// background the same.
		this.helpWindow.textPane.setBackground(Color.DARK_GRAY);
		// RGB 204,255,255 is hex ccffff, the colour the markup gives to all text in its font tags.
		this.helpWindow.textPane.setForeground(new Color(204, 255, 255));

		// The page alternates two kinds of block. Text sections are single-cell tables with a
		// black table background and 404040 cells, so they look framed. Picture rows are centred
		// tables whose cells each hold one img, with its src taken from the path strings above and
		// its size from the width and height constants. Adding a section means copying one of
		// these blocks and, for a new picture, adding a matching resource read and cache entry.
		String HELPCONTENTS = "<html>" + 
				"<body style=\"background-color:404040\">" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"Preview filter slider instructions:" + 
				"<br><br>" + 
				"Why a preview filter?" + 
				"<br><br>" + 
				"Ideally, we want to process linear data and only make the data non-linear in the final stages of data processing. Linear data is the data that is recorded directly by the sensor of your camera without having applied any corrections to the data like a S-curve/log conversion. The purpose of applying such a conversion to the data is to match it to our eyes perception of the signal. A preview filter, enables us to keep working with linear data in a large part of our data processing, while having the possibility of previewing what the data looks like after such a conversion." + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"Black (B) slider: adjust black point" + 
				"<br><br>" + 
				"The black point plays a very important role in the stretching of the data. It can be really helpfull to see what kind of signal is in the data. The auto DDP stretch will set this for you to a suitable value, but you can easily fine tune the value using the zoom function of the slider. This setting is applied to the data before the DDP stretch." + 
				"<br><br>" + 
				"Left image: the linear data without any adjustments." + 
				"<br><br>" + 
				"Right image: the linear image with a modified black point. Notice that the image is darker now." + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" +
				"<center>" + 
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" + 
				"<tr>" + 
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" + 
				"<img src=\"" + m42NoStretchPath + "\" alt=\"linear image\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" + 
				"</td>" + 
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" + 
				"<img src=\"" + m42BlackPath + "\" alt=\"image with adjusted black point\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" + 
				"</td>" + 
				"</td>" + 
				"</tr>" + 
				"</table>" + 
				"</center>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"White (W) slider: adjust white point" + 
				"<br><br>" + 
				"For light frames, you should always keep this at the maximum of the slider, otherwise you will compress the dynamic range of the data and most likely increase the amount of burnt out stars. This setting is applied to the data before the DDP stretch and can be usefull when investigating other frame types, like flat, dark and/or bias frames" + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"Gamma (G) slider: adjust gamma correction" + 
				"<br><br>" + 
				"For stretching light frames with DDP, it's best to leave the gamma at 1. This setting is applied to the data before the DDP stretch." + 
				"The setting of 1 (default) will not alter the data. Adjusting the gamma can be usefull when investigating other frame types like flat (especially), dark, and/or bias frames. The reset button will reset the gamma value to 1.0." + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"DDP selectbox, DDP = Digital Development Process" + 
				"<br><br>" + 
				"All sliders below this checkbox are DDP sliders. The black, white and gamma sliders are not part of DDP and they are always applied as part of the image preview before the DDP stretch is applied to the data. Usually, only the black point is altered before the DDP stretch, so in that case the DDP sliders are applied to linear data that is only black point corrected to start with." + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"auto DDP selectbox" + 
				"<br><br>" + 
				"If you load a new frame by selecting one in the file list window or by using one of the image viewer modes, an auto DDP stretch will be applied on the frame. The auto DPP stretch will adjust the " + 
				"<br><br>" + 
				"- black(B) point," + 
				"<br>" + 
				"- DDP stretch(ST)" + 
				"<br>" + 
				"- DDP base(BA)" +
				"<br><br> " +
				"values. The gamma(G) is set at 1 and the white(W) point is set at the maximum of the data range." + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"saturation selectbox, for HSL color saturation" + 
				"<br><br> " + 
				"If you enable saturation, you can adjust the amount of saturation with the" +
				"< saturation(SAT) slider and you can protect the sky background with the sat. threshold(SAT. TH) slider" + 
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"Auto DDP modes" + 
				"<br><br>" + 
				"The automatic DDP consists of 3 parameters:" + 
				"<br><br>" + 
				"DDP Strength (ST):" + 
				"<br>" + 
				"-20% BG, targets background at 20% of the dynamic range" + 
				"<br>" + 
				"-15% BG, targets background at 15% of the dynamic range" + 
				"<br>" + 
				"-10% BG, targets background at 10% of the dynamic range" + 
				"<br><br>" + 
				"DDP base (BA): use a base pedestal of 2,5% of the dynamic range or not." + 
				"<br><br>" + 
				"Black Point (B):" +
				"<br>" + 
				"Together with the DDP strength, this determines the width of the histogram on the left hand side of the histogram peak" +
				"<br>" + 
				"-3 sigma, gives a wider histogram and stronger stretch." + 
				"<br>" + 
				"-5 sigma, gives a narrower histogram and weaker stretch." +  
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"DDP Strength (ST): adjust DDP stretch" + 
				"<br><br>" + 
				"The lower the value, the stronger the stretch. The auto DPP stretch will set this to a suitable value, but you can easily finetune this with the zoom function of the slider. " +
				"<br><br>" + 
				"Left image: the linear data stretched with DDP but without the black point corrected." + 
				"<br><br>" + 
				"Right image: the linear data stretched with DDP with the black point corrected using one of the auto DPP settings. Notice that we now have a good impression of the signal in the data, so the black point plays a vital role in stretching the data. Both images had the same ST & BA values applied for the DPP Strength and Base." +  
				"</font>" + 
				"</td></tr>" + 
				"</table>" + 
				"<center>" + 
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" + 
				"<tr>" + 
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" + 
				"<img src=\"" + m42DppNoBlackPath + "\" alt=\"linear image\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" + 
				"</td>" + 
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" + 
				"<img src=\"" + m42DdpBlackPath + "\" alt=\"image with adjusted black point\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" + 
				"</td>" + 
				"</td>" + 
				"</tr>" + 
				"</table>" + 
				"</center>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" + 
				"<tr><td bgcolor=\"#404040\">" + 
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" + 
				"DDP Base (BA): adjust DDP base level" + 
				"<br><br>" + 
				"Setting a base level will help in showing faint signals. The downside, however, is a slight loss of contrast. Normal values are 1-5% of the data range. So for a data range of 65535 (16bits), 2,5% would be 1638." +  
				"</font>" + 
				"</td></tr>" + 
				"</table>" +
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"DDP Saturation (SAT): adjust DDP saturation" +
				"<br><br>" +
				"This is a saturation percentage. Normal values are in the range of 10-30% depending on the initial colour saturation of the data. Star cores that already have very high saturation are protected automatically. Only applicable to colour data and if the saturation checkbox is enabled." +  
				"</font>" +
				"</td></tr>" +
				"</table>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"DDP Saturation Threshold (SAT.TH): adjust DDP saturation background protection threshold" + 
				"<br><br>" +  
				"This is a percentage of the data range. If your background (peak of the histogram) is at 15% of the histogram, you will protect the background by setting this value a bit higher than 15%, for instance at 20%. This slider is very usefull to apply saturation to nebula, galaxies and stars, while preventing the injection of unwanted chromatic noise into the background. " + 
				"Only applicable to colour data and if the saturation checkbox is enabled." +
				"<br><br>" + 
				"Left image: the linear data stretched with auto DDP and saturation SAT at 20% and the threshold SAT.TH at 0%" + 
				"<br><br>" + 
				"Right image: the linear data stretched with auto DDP and saturation SAT at 20% and the threshold SAT.TH at 25%, notice that the main object and the brights stars have the same color saturation, but that the background is more neutral by having prevented the injection of saturation in the low light areas of the image." + 
				"</font>" +
				"</td></tr>" +
				"</table>" +
				"<center>" + 
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" + 
				"<tr>" + 
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" + 
				"<img src=\"" + m42DdpSatNoProtPath + "\" alt=\"linear image\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" + 
				"</td>" + 
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" + 
				"<img src=\"" + m42DdpSatProtPath + "\" alt=\"image with adjusted black point\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" + 
				"</td>" + 
				"</td>" + 
				"</tr>" + 
				"</table>" + 
				"</center>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"DDP Contrast (CON): adjust DDP contrast" + 
				"<br><br>" + 
				"This enhances contrast, with protection for the lowlights and highlights in the frame" + 
				"<br><br>" + 
				"Normal values are around 10-25% of the data range. If you apply contrast, try to use the highlights HL slider as well to protect the highlights and reduce the star sizes. Usually you will need to adjust the black point as well, with increased contrast, the black point should be lowered to have the same background values." + 
				"<br><br>" + 
				"Left image: linear image with auto DPP and saturation with background protection." + 
				"<br><br>" + 
				"Right image, same image with increased contrast. Notice that illumination differences stand out more, but also that the core of M42 is more saturated and that the bright stars are bigger." +  
				"</font>" +
				"</td></tr>" +
				"</table>" +
				"<center>" +
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" +
				"<tr>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + m42DdpSatProtPath + "\" alt=\"linear image\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" +
				"</td>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + m42DdpSatCon20Path + "\" alt=\"image with adjusted black point\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" +
				"</td>" +
				"</td>" +
				"</tr>" +
				"</table>" +
				"</center>" +
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"DDP HighLights (HL): protect DDP HighLights" +
				"<br><br>" +
				"Setting a value higher than 0 will reduce the strength of the stretch in the highlights. The effects are that star cores and very bright nebula are less saturated and that bright stars are reduced significantly in size. Normal values are between 0 - 50. Higher values can be needed in case of very low ST values, meaning very strong stretches." +  
				"<br><br>" +
				"Left image: linear image with auto DPP, saturation with background protection and increased contrast." +
				"<br><br>" +
				"Right image: same image but with a HL setting of 30. Notice that the core of M42 is much less saturated and that the bright stars are less saturated and significantly smaller in size." +
				"</font>" +
				"</td></tr>" +
				"</table>" +
				"<center>" +
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" +
				"<tr>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + m42DdpSatCon20Path + "\" alt=\"linear image\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" +
				"</td>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + m42DdpSatCon20Hl30Path + "\" alt=\"image with adjusted black point\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" +
				"</td>" +
				"</td>" +
				"</tr>" +
				"</table>" +
				"</center>" +
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"DDP sharpen (SHARP): increase DPP sharpness with edge emphasis" + 
				"<br><br>" + 
				"The DDP sharpen algorithm is similar to unsharp masking using a gaussian blurred layer of the data. The value of the slider corresponds to the Full Width at Half Maximum (FWHM) radius in pixels of the gaussian convolution kernel that is used to blur the data. A good setting normally corresponds to the FWHM value of your stars, so in most cases, a value between 2-5 is fine. Use this slider in combination with the DDP PROTECT slider to prevent artefacts around the stars while sharpening." + 
				"</font>" +
				"</td></tr>" +
				"</table>" +
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"DDP star protect (PROTECT): adjust DDP sharpen star protection" + 
				"<br><br>" + 
				"Normal values to protect stars with Full Width at Half Maximum (FWHM) values of 2-5 pixels are 2-5%, with higher percentages, you'll start to see artefacts around the stars. The star protection is very usefull to efficiently sharpen nebula and galaxy details, while preventing artefacts around the stars from increased sharpening." + 
				"<br><br>" + 
				"Left image: linear image with auto DPP, saturation with background protection, increased contrast and highlight protection." + 
				"<br><br>" + 
				"Right image: same image with 10 pixels sharpening (SHARP) and 3% star protection (PROTECT).Notice that stars don't have sharpening atrefacts while the nebula have increased sharpness and more visual details." +
				"</font>" +
				"</td></tr>" +
				"</table>" + 
				"<center>" +
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" +
				"<tr>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + m42DdpSatCon20Hl30Path + "\" alt=\"linear image\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" +
				"</td>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + m42DdpSatCon20Hl30Sharp10Path + "\" alt=\"image with adjusted black point\" width=\"" + width541 + "\" height=\"" + height380 + "\" style=\"display: block;\" />" +
				"</td>" +
				"</td>" +
				"</tr>" +
				"</table>" +
				"</center>" + 
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"Zoom in/out buttons" +
				"<br><br>" + 
				"5 sliders, (B, W, ST, BA & CON) act on the whole data range. To be able to adjust the sliders with high precision you can zoom-in (or zoom-out) on the data range. For 8 bits data this is probably not needed, but for 16bits data it becomes usefull, since we have 65536 values from 0 to 65535. In the case of 32bits Float data, it becomes a must to be able to do this. Using the zoom-in function enables you to adjust the sliders position with a precision of 1/1,000,000. Each zoom step, zooms-in/out with a a factor of 2^4 = 16 and there are 4 steps at the most. Zooming stops if the visible range of the slider is 16 steps. So this means for 32 bits data, that you can zoom in 4 times with a factor of 16 (16^4 = 65536), that's a factor of 65536. This enables you to adjust the sliders with high precision in case of 32bits data like light frame integrations/stacks."+
				"<br><br>" + 
				"The zoombuttons are the buttons to the left and right side of the 5 sliders and will have numbers of 1 to 4. By default the zooming is at step 2. So that's zoomed in with a factor of 16. If you click on the right side button, you will zoom-in. Clickin on the left side button will zoom-out." +
				"If you click on the number 1, you will be totally zoomed-out. If you click on 4, you will be zoomed-in as far as you can." +
				"</font>" +
				"</td></tr>" +
				"</table>" +
				"<center>" +
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" +
				"<tr>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + previewZoomButtonsPath + "\" alt=\"linear image\" width=\"" + width1100 + "\" height=\"" + height723 + "\" style=\"display: block;\" />" +
				"</td>" +
				"</td>" +
				"</tr>" +
				"</table>" +
				"</center>" +
				"<table style=\"background-color:#000000\" cellpadding=\"20\">" +
				"<tr><td bgcolor=\"#404040\">" +
				"<font face=\"arial\"  color=\"ccffff\" size=\"5\">" +
				"Image credits: data is courtesy of Sam Example, shot with a Nikon D810a and a William Optics Star 71 APO, 4,5 hours of total exposure time. All images shown in these instructions are either the linear data or a stretch of that linear data. So all images are created from one single linear integration frame, shown differently, using the preview filter." + 
				"<br><br>" + 
				"From the linear integration frame we can clearly see that the core of M42, The Orion Nebula, is overexposed in this data. This can't be corrected by the preview filter. A solution to this would be to add shorter exposures to the integration." + 
				"<br><br>" + 
				"Summary, from top left to bottom right: linear data, black point adjusted, DDP stretch without black point adjusted, DDP stretch with black point adjusted, same with saturation without background protection, same with background protection, same with added contrast, same with highlight protection, same with sharpening with star protection." + 
				"</font>" +
				"</td></tr>" +
				"</table>" +
				"<center>" +
				"<table style=\"background-color:#404040\" cellpadding=\"20\">" +
				"<tr>" +
				"<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\">" +
				"<img src=\"" + previewImageSummaryPath + "\" alt=\"linear image\" width=\"" + width1100_v2 + "\" height=\"" + height774 + "\" style=\"display: block;\" />" +
				"</td>" +
				"</td>" +
				"</tr>" +
				"</table>" +
				"</center>" +
				"</body>" +
				"</html>";

		// This must come after setContentType, so the string is parsed as HTML rather than shown
		// as plain text.
		this.helpWindow.textPane.setText(HELPCONTENTS);

		// Swing's HTML image views look up a Dictionary stored in the document property imageCache
		// and take images from it by their img src URL. The dictionary is attached to the document
		// that now holds the page, which is the document installed by setContentType. Putting it
		// on the pane's document before that call would lose it when the document was replaced.
		Dictionary cache = new Hashtable();
		this.helpWindow.textPane.getDocument().putProperty("imageCache", cache);
		// Hashtable rejects null values, so an image left null by a failed read makes put throw
		// NullPointerException. That exception is not caught here, so it ends doInBackground and
		// is reported from done().
		try {
			// Each key repeats, character for character, a path string used as an img src in the
			// markup; changing one without the other breaks the match.
			cache.put(new URL("file://images/M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg"), m42NoStretch);
			cache.put(new URL("file://images/M42-crop-black--0degCW-0.5x-MNC-NS.jpg"), m42Black);
			cache.put(new URL("file://images/M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg"), m42DppNoBlack);
			cache.put(new URL("file://images/M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg"), m42DdpBlack);
			cache.put(new URL("file://images/M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg"), m42DdpSatNoProt);
			cache.put(new URL("file://images/M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg"), m42DdpSatProt);
			cache.put(new URL("file://images/M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg"), m42DdpSatCon20);
			cache.put(new URL("file://images/M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg"), m42DdpSatCon20Hl30);
			cache.put(new URL("file://images/M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg"), m42DdpSatCon20Hl30Sharp10);
			cache.put(new URL("file://images/previewZoomButtons.jpg"), previewZoomButtons);
			cache.put(new URL("file://images/summaryPreview.jpg"), previewImageSummary);

		} catch (MalformedURLException e) {
		}

		// buttons
		this.helpWindow.closeButton = new JButton("close");
		// The action command lets the listener tell this button's events apart from other sources
		// it receives.
		this.helpWindow.closeButton.setActionCommand("close");
		// Uses the same TalbeVik.h font as the text pane.
		this.helpWindow.closeButton.setFont(TalbeVik.h);

		this.helpWindow.scrollPane = new JScrollPane();
		this.helpWindow.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.helpWindow.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// A fixed unit increment of 16 pixels per scroll step replaces the step size the text pane
		// would otherwise supply, so the long page scrolls at a usable speed.
		this.helpWindow.scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		// Matches the dark page background around the viewport.
		this.helpWindow.scrollPane.setBackground(Color.DARK_GRAY);

		// The text pane becomes the scrolled view, so the page scrolls as one tall document.
		this.helpWindow.scrollPane.setViewportView(this.helpWindow.textPane);

		// Close clicks go to the helpPanel of PreviewStretchWorker.ddpSettings, which therefore
		// has to be an ActionListener and must already exist when this worker runs.
		this.helpWindow.closeButton.addActionListener(PreviewStretchWorker.ddpSettings.helpPanel);

		// Place components on panel
		PreviewStretchWorker.ddpSettings.helpPanel.setLayout(new GridBagLayout());
		// Layout and background are set on PreviewStretchWorker.ddpSettings.helpPanel, while the
		// components below are added to helpWindow.
		PreviewStretchWorker.ddpSettings.helpPanel.setBackground(Color.DARK_GRAY);

		// Constraints for row 0, the scrolling help page.
		GridBagConstraints c2 = new GridBagConstraints();

		// TOP LEFT OF SCREEN
		c2.gridx = 0;
		// Row 0, column 0: the scroll pane sits above the close button.
		c2.gridy = 0;

		// Width of the component needed on the x plane
		c2.gridwidth = 1;
		// Weights of 1.0 give this cell all extra width and height when the panel grows. The
		// button row, with weights left at 0, keeps its preferred height.
		c2.weightx = 1.0;
		c2.weighty = 1.0;

		// BOTH stretches the scroll pane over the whole cell, so the viewport grows with the
		// window.
		c2.fill = GridBagConstraints.BOTH;

		// GridBagConstraints are copied when a component is added, so the object can be dropped
		// afterwards.
		this.helpWindow.add(this.helpWindow.scrollPane, c2);

		c2 = null;
		// A fresh constraints object starts from the default weights of 0, so the button row does
		// not compete with the scroll pane for extra space.
		GridBagConstraints c3 = new GridBagConstraints();

		c3.gridx = 0;
		// Row 1 puts the close button under the scroll pane.
		c3.gridy = 1;

		// Width of the component needed on the x plane
		c3.gridwidth = 1;

		// BOTH widens the button to the column width, which the weighted scroll pane above sets.
		c3.fill = GridBagConstraints.BOTH;

		this.helpWindow.add(this.helpWindow.closeButton, c3);

		c3 = null;

		// Closes the progress dialog opened at the start only after every component is placed,
		// then clears the field so a later run starts with a new dialog.
		this.helpWindow.filterInstructions.close();
		this.helpWindow.filterInstructions = null;
		// Void result, so null is the only return value.
		return null;
	}

	/*
	 * Executed in event dispatching thread
	 */
	@Override
	public void done() {
		// get() rethrows the outcome of doInBackground. An interrupt and a cancellation are both
		// ignored, while an exception thrown by the task arrives wrapped in ExecutionException.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e2) {
			// Shows the wrapped failure, labelled with the help window's name.
			WorkerErrorDialog.showWorkerError(e2, new String("PreviewFilterHelpWindow")); 
		} catch (CancellationException ex) {
		}
		// Runs on every outcome, including a failure, and is deferred until after the events
		// already queued on the event thread. The task receives this worker, so it can reach the
		// panel through helpWindow.
		SwingUtilities.invokeLater(new ShowPreviewTask(this));
	}
}
