/*
 * Chooses, for one light or flat frame, which MasterBias, MasterDark or MasterDarkFlat, MasterFlat
 * and Bad Pixel Map to calibrate it with. It runs as a SwingWorker, but doInBackground hands the
 * whole matching sequence to the Event Dispatch Thread because the select methods open modal
 * dialogs. matchCalibrationFrames calls the four select methods in a fixed order, and the bias
 * result decides how dark and flat warnings behave. Each select method first looks for an
 * automatic match, then for a remembered choice in a static session cache, and only then asks the
 * user. The static caches and warning flags persist across worker instances until resetCaches
 * runs, which must happen before any search reaches a cache loop.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
* Checks and matches the correct MasterBias (if present), MasterDark or MasterDarkFlat (if present),
* MasterFlat (if present) and the Bad Pixel Map (if present) with the to-be calibrated
* light or flat frame.
* 
* This checks and gives a warning when the ISO/gain, exposure, image size or instrument name between the
* master frame and the to-be calibrated frame is different
*
* The candidate lists hold Object[] entries with the master file at index 0, a second value at index 1,
* followed by the ISO/gain value (instrument name for Bad Pixel Maps), the exposure time (darks only),
* the image width and the image height.
* 
* The returned Object[8] holds the first two entries of the chosen MasterBias, MasterDark, MasterFlat
* and Bad Pixel Map, in that order.
* NULL values are returned for the elements for which no corresponding master/badPixelMap file was found
 */

public class MasterCalibrationFrameMatcher extends SwingWorker <Object, Object>
{
	/**
	 * Candidate MasterBias entries laid out as {file, second value, ISO/gain Double, width
	 * Integer, height Integer}; selectMasterBias casts by these positions, so a different layout
	 * fails with a ClassCastException.
	 */
	private ArrayList biasFrames;
	/**
	 * Candidate dark entries carry one extra slot: {file, second value, ISO/gain, exposure Double,
	 * width, height}, which is why every dark index from the exposure on is one higher than in the
	 * other lists.
	 */
	private ArrayList darkFrames;
	/**
	 * Candidate MasterFlat entries use the same five-slot layout as the bias list.
	 */
	private ArrayList flatFrames1;
	/**
	 * Candidate Bad Pixel Map entries hold a String instrument name at index 2 in place of an
	 * ISO/gain value, followed by width and height.
	 */
	private ArrayList badPixelMapFrames;
	/**
	 * Created inside a select method and handed, with frameChooser, to the listener registered on
	 * the combo box; the select method sets it back to null once its dialog closes.
	 */
	JTextArea selectionInfoArea;	
	private JTextArea detailsArea;
	/**
	 * Rebuilt by each select method that opens a chooser dialog; its selected index after OK is
	 * the position of the chosen entry in the candidate list.
	 */
	JComboBox frameChooser;
	private static boolean flatWarningShown;	// Set once the warning about flat calibration has been shown
	private static boolean lightWarningShown;	// Set once the warning about light calibration has been shown
	private static boolean lightWarningAccepted;	// Indicates that the user accepted to use the MasterFlat without master bias or master dark
	/**
	 * Remembered user choices shared by every worker, keyed by the frame's ISO/gain and dimensions
	 * rather than the master's; each entry is {file, second value, ISO/gain, width, height, use
	 * flag}.
	 */
	private static ArrayList biasSessionCache;
	/**
	 * Dark entries use eight slots: {file, second value, ISO/gain, exposure, width, height, use
	 * flag, apply-to-all-flats flag}.
	 */
	private static ArrayList darkSessionCache;
	private static ArrayList flats1SessionCache;
	private static ArrayList badPixelMapSessionCache;
	/**
	 * Properties of the frame being calibrated; the select methods receive copies of these as
	 * arguments, and only the warn methods read the fields directly.
	 */
	private double isoGain;
	private double exposure;
	private String strInstrument;
	private int width;
	private int height;
	private File fileFrame;
	private String strFrame;
	/**
	 * When true and a MasterBias was found, a dark with a different exposure is accepted by
	 * warnExposureMismatch without any dialog.
	 */
	private boolean darkScalingEnabled;
	/**
	 * Read once, from the warnings checkbox, when the worker is built, so toggling the checkbox
	 * later has no effect on a worker that is already running.
	 */
	private boolean warningsEnabled;	// Indicates if warnings should be shown
	
	
	/**
	 * Resets the session ArrayLists with stored entries
	 */
	public static void resetCaches()
	{
		// Clearing the old list as well as dropping the reference empties it for any worker that
		// still holds the same list.
		if(biasSessionCache != null)
		{
			biasSessionCache.clear();
			biasSessionCache = null;
		}
		if(darkSessionCache != null)
		{
			darkSessionCache.clear();
			darkSessionCache = null;
		}
		if(flats1SessionCache != null)
		{
			flats1SessionCache.clear();
			flats1SessionCache = null;
		}
		if(badPixelMapSessionCache != null)
		{
			badPixelMapSessionCache.clear();
			badPixelMapSessionCache = null;
		}
		// Fresh empty lists are always installed, so the cache loops in the select methods can
		// iterate without null checks after this call. The three warning flags are reset too, so
		// the next session asks again.
		biasSessionCache = new ArrayList();
		darkSessionCache = new ArrayList();
		flats1SessionCache = new ArrayList();
		badPixelMapSessionCache = new ArrayList();
		flatWarningShown = false;
		lightWarningShown = false;
		lightWarningAccepted = false;
	}
	
	
	/**
	 * Only stores its arguments; no matching happens until the worker is executed.
	 */
	public MasterCalibrationFrameMatcher(ArrayList biasFrames, ArrayList darkFrames, ArrayList flatFrames1, 
										 ArrayList badPixelMapFrames, double isoGain, double exposure, String strInstrument,
										 int width, int height, File fileFrame, String strFrame, boolean darkScalingEnabled)
	{
		this.biasFrames = biasFrames;
		this.darkFrames = darkFrames;
		this.flatFrames1 = flatFrames1;
		this.badPixelMapFrames = badPixelMapFrames;
		this.isoGain = isoGain;
		this.exposure = exposure;
		this.strInstrument = strInstrument;
		this.width = width;
		this.height = height;
		this.fileFrame = fileFrame;
		this.strFrame = strFrame;
		this.darkScalingEnabled = darkScalingEnabled;
		warningsEnabled = false;
		// The checkbox is read on the calling thread at construction time, not when the dialogs
		// appear.
		if(TalbeVik.warningsCheckBox.isSelected())
		{
			warningsEnabled = true;
		}
	}
	
	// Warn that the image dimensions between the master frame and to-be calibrated frame differs
	private boolean warnDimensionMismatch(int masterWidth, int masterHeight, String frameMasterType)
	{
		// Both branches return false, so a size mismatch always rejects the master; the flag only
		// decides whether the user is told. A 4000x3000 MasterBias for a 6000x4000 frame is
		// refused either way.
		if(warningsEnabled == true)
		{
			String strGuideTextTop = "To be able to perform calibration," + System.lineSeparator() + 
												"the image dimensions of the master frame" + System.lineSeparator() +
												"need to be equal to the image dimensions of" + System.lineSeparator() + "the frame to be calibrated."; 
												
			String strErrorMessage = "The " + frameMasterType + " has dimensions of : " + masterWidth + "x" + masterHeight + 
																	System.lineSeparator() + System.lineSeparator() + "and the " + strFrame + " frame has dimensions of: " + 
																	width + "x" + height + System.lineSeparator() + System.lineSeparator();
			String strTitle = "WARNING: the image dimensions of the " + frameMasterType + " do not match the dimensions of the " + strFrame + " frame";
			
			String strMessage = strTitle + System.lineSeparator() + System.lineSeparator() + strGuideTextTop + strErrorMessage +
												 "This Master frame can't be used.";
												 
			JTextArea warningArea = new JTextArea();
			warningArea.setFont(TalbeVik.textFont);
			warningArea.setBackground(Color.DARK_GRAY);
			warningArea.setForeground(new Color(204, 255, 255));
			warningArea.setText(strMessage);
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, warningArea, strTitle, JOptionPane.WARNING_MESSAGE, 
														TalbeVik.appIcon); 
			strGuideTextTop = null;												
			strErrorMessage = null;
			strTitle = null;
			strMessage = null;
			warningArea = null;
			// The dialog is a plain message with a single button, so the user can't override this
			// rejection.
			return false;
		}
		else
		{
			return false;
		}
	} 
	
	
	// Warn that the iso gain between the master frame and to-be calibrated frame differs
	private boolean warnIsoMismatch(double masterIso, String frameMasterType)
	{
		// With warnings disabled the method skips the dialog and returns true, meaning an ISO/gain
		// mismatch is accepted silently.
		if(warningsEnabled == true)
		{
			String strGuideTextTop = "";
												
			// The guide text stays empty when strFrame matches neither the light type
			// (frameTypes[0]) nor the flat type (frameTypes[1]); the rest of the message is still
			// shown.
			if(strFrame.equals(TalbeVik.frameTypes[0]))	// Light frames
			{
				strGuideTextTop = "To be able to perform accurate light frame calibration," + System.lineSeparator() +
												"the provided light frame needs to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
												" - a MasterBias of the same ISO/gain value as the light frame, or" + System.lineSeparator() +
												" - a MasterDark of the same ISO/gain value as the light frame, or" + System.lineSeparator() +
												" - both " + System.lineSeparator() +
												System.lineSeparator();
			}
			else if(strFrame.equals(TalbeVik.frameTypes[1]))	// Flat frames
			{
				strGuideTextTop = "To be able to perform accurate flat-field calibration," + System.lineSeparator() +
												"the provided flat frame needs to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
												" - a MasterBias of the same ISO/gain value as the flat frame, or" + System.lineSeparator() +
												" - a MasterDark of the same ISO/gain value as the flat frame, or" + System.lineSeparator() +
												" - both" + System.lineSeparator() +
												System.lineSeparator();
			}
												
			String strErrorMessage = "The " + frameMasterType + " has an ISO/gain value of : " + masterIso + System.lineSeparator() + 
																	System.lineSeparator() + "and the " + strFrame + " frame has an ISO/gain value of : " + 
																	isoGain + System.lineSeparator() + System.lineSeparator();
			String strTitle = "WARNING: the ISO/gain of the " + frameMasterType + " does not match the ISO/gain of the " + strFrame + " frame";
			
			String strMessage = strTitle + System.lineSeparator() + System.lineSeparator() + strGuideTextTop + strErrorMessage +
												 "Click on OK to disregard this warning and still use the " + 
												 frameMasterType + "," + System.lineSeparator() + 
												 "or click on CANCEL to NOT use this " + frameMasterType + ".";
												
			JTextArea warningArea = new JTextArea();
			warningArea.setFont(TalbeVik.textFont);
			warningArea.setBackground(Color.DARK_GRAY);
			warningArea.setForeground(new Color(204, 255, 255));
			warningArea.setText(strMessage);
			int returnValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, warningArea, strTitle, 
																	JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon); 
			strGuideTextTop = null;													
			strErrorMessage = null;
			strTitle = null;
			strMessage = null;
			warningArea = null;
			// Closing the dialog returns CLOSED_OPTION, which isn't OK_OPTION, so closing counts
			// as a refusal just like CANCEL.
			if(returnValue == JOptionPane.OK_OPTION )
			{
				return true;	// Use it despite the fact that master and frame do not have equal ISO/gain values
			}
			else
			{
				return false;  // Don't use it
			}
		}
		else
		{
			// The disabled-warnings path accepts the mismatch, unlike warnDimensionMismatch, which
			// rejects it.
			return true;	// Use it despite the fact that master and frame do not have equal ISO/gain values
		}
	}
	
	
	// Warn that the exposure time between the master frame and to-be calibrated frame differs
	private boolean warnExposureMismatch(double masterExposure, String frameMasterType, boolean brBiasMasterNeeded, 
																							boolean brDarkScalingEnabled)
	{
		// Four outcomes: warnings off gives true with no dialog; a MasterBias present with dark
		// scaling on gives true with no dialog; otherwise the user decides with OK or CANCEL.
		if(warningsEnabled == true)
		{
			String strTitle = "WARNING: the exposure time of the " + frameMasterType + " does not match the exposure time of the " + strFrame + " frame";
			String strGuideTextTop = "";
			
			// brBiasMasterNeeded is given the masterBiasFound value by selectMasterDark, so this
			// branch covers the case where a bias was already matched for the frame.
			if(brBiasMasterNeeded == true)
			{
				// Returns before any message is built, because a known bias plus dark scaling lets
				// a dark of another exposure be used.
				if(brDarkScalingEnabled == true)
				{
					return true;
				}
				else
				{												
					if(strFrame.equals(TalbeVik.frameTypes[0]))	// Light frames
					{
						strGuideTextTop = "To be able to perform accurate light frame calibration," + System.lineSeparator() +
														"the provided light frame needs to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
														" - a MasterBias, or" + System.lineSeparator() +
														" - a MasterDark of the same exposure time as the light frame, or" + System.lineSeparator() +
														" - both (needed for dark frame scaling)" + System.lineSeparator() +
														System.lineSeparator() + "Please enable dark scaling to solve this." + 
														System.lineSeparator() + System.lineSeparator();
					}
					else if(strFrame.equals(TalbeVik.frameTypes[1]))	// Flat frames
					{
						strGuideTextTop = "To be able to perform accurate flat-field calibration," + System.lineSeparator() +
														"the provided flat frame needs to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
														" - a MasterBias, or" + System.lineSeparator() +
														" - a MasterDarkFlat of the same exposure time as the flat frame, or" + System.lineSeparator() +
														" - both (needed for dark frame scaling)" + System.lineSeparator() +
														System.lineSeparator() + "Please enable dark scaling to solve this." + System.lineSeparator() + 
														System.lineSeparator();
					}
				}
			}
			else
			{	
				if(strFrame.equals(TalbeVik.frameTypes[0]))	// Light frames
				{
					strGuideTextTop = "To be able to perform accurate light frame calibration," + System.lineSeparator() +
													"the provided light frame needs to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
													" - a MasterBias, or" + System.lineSeparator() +
													" - a MasterDark of the same exposure time as the light frame, or" + System.lineSeparator() +
													" - both (needed for dark frame scaling)" + System.lineSeparator() +
													System.lineSeparator();
				}
				else if(strFrame.equals(TalbeVik.frameTypes[1]))	// Flat frames
				{
					strGuideTextTop = "To be able to perform accurate flat-field calibration," + System.lineSeparator() +
													"the provided flat frame needs to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
													" - a MasterBias, or" + System.lineSeparator() +
													" - a MasterDark of the same exposure time as the flat frame, or" + System.lineSeparator() +
													" - both (needed for dark frame scaling)" + System.lineSeparator() +
													System.lineSeparator();
				}
			}										
			// The guide text may be empty here if strFrame is neither the light nor the flat type,
			// in which case the message shows only the title and the two exposure values.
			String strErrorMessage = "The " + frameMasterType + " has an exposure time of : " + masterExposure + System.lineSeparator() + 
																	System.lineSeparator() + "and the " + strFrame + "frame has an exposure time of : " + 
																	exposure + System.lineSeparator() + System.lineSeparator();
			String strMessage = strTitle + System.lineSeparator() + System.lineSeparator() + strGuideTextTop + strErrorMessage +
												 "Click on OK to disregard this warning and still use the " + 
												 frameMasterType + "," + System.lineSeparator() + 
												 "or click on CANCEL to NOT use this " + frameMasterType + ".";
											
			JTextArea warningArea = new JTextArea();
			warningArea.setFont(TalbeVik.textFont);
			warningArea.setBackground(Color.DARK_GRAY);
			warningArea.setForeground(new Color(204, 255, 255));
			warningArea.setText(strMessage);
			int returnValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, warningArea, strTitle, 
																	JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon); 
			strGuideTextTop = null;													
			strErrorMessage = null;
			strTitle = null;
			strMessage = null;
			warningArea = null;
			if(returnValue == JOptionPane.OK_OPTION)
			{
				return true;	// Use it despite the fact that master and frame do not have equal exposure times
			}
			else
			{
				return false;  // Don't use it
			}
		}
		else
		{
			// With warnings disabled, every exposure mismatch is accepted, whatever the bias and
			// dark-scaling state.
			return true;	// Use it despite the fact that master and frame do not have equal exposure times
		}
	}
	
	
	// Warn that the instrument names between a bad pixel map and a to-be corrected light or flat frame differ
	private boolean warnInstrumentMismatch(String newStrInstrument, String strMapType)
	{
		// Called only when the instrument names differ exactly, as decided by String.equals in
		// selectBadPixelMap, so a name that differs only in letter case or in spaces also reaches
		// this warning.
		if(warningsEnabled == true)
		{
			String strGuideTextTop = "To be able to perform accurate Bad Pixel correction," + System.lineSeparator() +
											"the provided " + strFrame + " frame needs to be corrected by a Bad Pixel Map" + System.lineSeparator() +
											System.lineSeparator() + "created from darks and/or flats shot with the exact same camera." + System.lineSeparator() + 
											System.lineSeparator() + "Are you sure that this is the correct Bad Pixel Map?" + System.lineSeparator() + 
											System.lineSeparator();
												
			String strErrorMessage = "The " + strMapType + " has an instrument name of : " + newStrInstrument + System.lineSeparator() + 
																	System.lineSeparator() + "and the " + strFrame + " frame has an instrument name of : " + 
																	strInstrument + System.lineSeparator() + System.lineSeparator();
			String strTitle = "WARNING: the instrument name of the " + strMapType + " does not match the instrument name of the " + strFrame + " frame";
			
			String strMessage = strTitle + System.lineSeparator() + System.lineSeparator() + strGuideTextTop + strErrorMessage +
												 "Click on OK to disregard this warning and still use the " + 
												 strMapType + "," + System.lineSeparator() + 
												 "or click on CANCEL to NOT use this " + strMapType + ".";
												
			JTextArea warningArea = new JTextArea();
			warningArea.setFont(TalbeVik.textFont);
			warningArea.setBackground(Color.DARK_GRAY);
			warningArea.setForeground(new Color(204, 255, 255));
			warningArea.setText(strMessage);
			int returnValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, warningArea, strTitle, 
																	JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon); 
			strGuideTextTop = null;													
			strErrorMessage = null;
			strTitle = null;
			strMessage = null;
			warningArea = null;
			if(returnValue == JOptionPane.OK_OPTION)
			{
				return true;	// Use it despite the fact that map and frame do not have equal instrument names
			}
			else
			{
				return false;  // Don't use it
			}
		}
		else
		{
			return true;	// Use it despite the fact that map and frame do not have equal instrument names
		}
	}
	
	
	// Warn that no bias or dark calibration will be performed on the flat frames
	private void showFlatCalibrationWarning()
	{
		// Informational only: it returns nothing, and matchCalibrationFrames sets flatWarningShown
		// after calling it even when warnings are off, so the message is also suppressed for the
		// rest of the session in that case.
		if(warningsEnabled == true)
		{
			String strGuideTextTop = "To be able to perform accurate flat-field calibration," + System.lineSeparator() +
												"the provided flats need to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
												" - a MasterBias, of the same ISO/gain value as the flat frame, or" + System.lineSeparator() +
												" - a MasterDarkFlat of the same ISO/gain value and the same exposure time as the flat frame, or" + System.lineSeparator() +
												" - both " + System.lineSeparator() +
												System.lineSeparator();

			String strTitle = "CRITICAL WARNING: flat-field calibration can not be performed correctly!";
			String strMessage = strTitle + System.lineSeparator() + System.lineSeparator() + strGuideTextTop;
			
			JTextArea warningArea = new JTextArea();
			warningArea.setFont(TalbeVik.textFont);
			warningArea.setBackground(Color.DARK_GRAY);
			warningArea.setForeground(new Color(204, 255, 255));
			warningArea.setText(strMessage);
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, warningArea, strTitle, 
																JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon); 
			strGuideTextTop = null;													
			strTitle = null;
			strMessage = null;
			warningArea = null;
		}
	}
	
	
	// Warn that no bias or dark calibration will be performed on the light frames
	private boolean showLightCalibrationWarning()
	{
		// The answer is stored in the static lightWarningAccepted, so one choice here governs
		// every later light frame in the session that lacks both a bias and a dark.
		if(warningsEnabled == true)
		{
			String strGuideTextTop = "To be able to perform accurate flat-field calibration," + System.lineSeparator() +
												"the provided lights need to be calibrated by either " + System.lineSeparator() + System.lineSeparator() +
												" - a MasterBias, of the same ISO/gain value as the light frame, or" + System.lineSeparator() +
												" - a MasterDark of the same ISO/gain value and the same exposure time as the light frame, or" + System.lineSeparator() +
												" - both " + System.lineSeparator() +
												System.lineSeparator() + "in addition to a MasterFlat calibrated by either " + 
												System.lineSeparator() + System.lineSeparator() +
												" - a MasterBias, of the same ISO/gain value as the flat frame, or" + System.lineSeparator() +
												" - a MasterDarkFlat of the same ISO/gain value and the same exposure time as the flat frame, or" + 
												System.lineSeparator() +
												" - both " + System.lineSeparator() +
												System.lineSeparator();
				
			String strTitle = "CRITICAL WARNING: flat-field calibration can not be performed correctly!";
			String strMessage = strTitle + System.lineSeparator() + System.lineSeparator() + strGuideTextTop +
												 "Click on OK to disregard this warning and still use the MasterFlat," + 
												 System.lineSeparator() + "or click on CANCEL to NOT use this MasterFlat.";
												 
			JTextArea warningArea = new JTextArea();
			warningArea.setFont(TalbeVik.textFont);
			warningArea.setBackground(Color.DARK_GRAY);
			warningArea.setForeground(new Color(204, 255, 255));
			warningArea.setText(strMessage);
			int tValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, warningArea, strTitle, JOptionPane.OK_CANCEL_OPTION, 
																	JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon); 
			strGuideTextTop = null;
			strTitle = null;
			strMessage = null;
			warningArea = null;
			if(tValue == JOptionPane.OK_OPTION)
			{
				return true; // Use the MasterFlat anyway
			}
			else
			{
				return false;  // Don't use it
			}
		}
		else
		{
			// With warnings disabled the MasterFlat is kept. Because matchCalibrationFrames stores
			// this result, later light frames in the session also keep it.
			return true;
		}
	}
	
	
	
	/**
	 * Matches the available master calibration frames and the Bad Pixel Map
	 * with the to-be calibrated frame
	 * @return Object[8] with the matched master frames, or null when cancelled
	 */
	protected Object[] matchCalibrationFrames()
	{ 
		// Result slots come in pairs: 0–1 bias, 2–3 dark, 4–5 flat, 6–7 Bad Pixel Map. A pair is
		// left null when nothing was chosen or the choice was refused.
		Object[] objMasterCalibrationFiles = new Object[8];
		Object[] data = selectMasterBias(biasFrames, isoGain, width, height, fileFrame, strFrame);
		objMasterCalibrationFiles[0] = data[0];
		objMasterCalibrationFiles[1] = data[1];
		data = null;
		
		// Before checking for master dark frames, it is determined if a match for a 
		// corresponding MasterBias frame was found
		boolean masterBiasFound = false;
		
		// Only the file slot is tested; a found bias is what lets selectMasterDark skip the
		// exposure dialog when dark scaling is on.
		if(objMasterCalibrationFiles[0] != null)
		{
			masterBiasFound = true;
		}
		
		// Cancellation is checked between steps rather than during a dialog, so a cancel request
		// takes effect only after the open dialog is answered.
		if(isCancelled() == true)
		{
			return null;
		}
		
		// Match for MasterDark frames
		data = selectMasterDark(darkFrames, isoGain, exposure, width, height, fileFrame, strFrame, masterBiasFound);
		objMasterCalibrationFiles[2] = data[0];
		objMasterCalibrationFiles[3] = data[1];
		data = null;
		
		boolean masterDarkFound = false;
		
		if(objMasterCalibrationFiles[2] != null)
		{
			masterDarkFound = true;
		}
		
		if(isCancelled() == true)
		{
			return null;
		}
		
		// The warning for no bias or dark calibration is shown if necessary
		if(strFrame.equals(TalbeVik.frameTypes[1]))
		{
			// The flat warning appears at most once per session (until resetCaches), and only for
			// flat frames that got neither a bias nor a dark.
			if(flatWarningShown == false)
			{
				if(masterBiasFound == false && masterDarkFound == false)
				{
					showFlatCalibrationWarning(); 
					flatWarningShown = true;	// Don't show it again
				}
			}
		}
		
		// Match for MasterFlat frames
		data = selectMasterFlat(flatFrames1, isoGain, width, height, fileFrame, strFrame);
		// The flat pair is filled first and may be cleared again by the light-frame check below,
		// so the order of these two steps matters.
		objMasterCalibrationFiles[4] = data[0];
		objMasterCalibrationFiles[5] = data[1];
		data = null;
		
		boolean masterFlat1Found = false;
		
		if(objMasterCalibrationFiles[4] != null)
		{
			masterFlat1Found = true;
		}
		
		// A light frame with a MasterFlat but without MasterBias and MasterDark
		if(masterFlat1Found == true && strFrame.equals(TalbeVik.frameTypes[0]))
		{
			// On the first light frame that has a MasterFlat but no bias and no dark, the user is
			// asked once; a refusal clears the flat pair for this frame.
			if(lightWarningShown == false && masterBiasFound == false && masterDarkFound == false)
			{
				lightWarningAccepted = showLightCalibrationWarning();
				if(lightWarningAccepted == false)
				{
					objMasterCalibrationFiles[4] = null;
					objMasterCalibrationFiles[5] = null;
				}
				lightWarningShown = true;	// Don't show it again
			}
			else if(masterBiasFound == false && masterDarkFound == false && lightWarningAccepted == false)
			{
				// For later light frames in the same situation the stored answer is reused without
				// a dialog: after a refusal the flat is dropped each time, and after an acceptance
				// it is kept.
				objMasterCalibrationFiles[4] = null;
				objMasterCalibrationFiles[5] = null;
			}
		}
		// No cancellation check follows the Bad Pixel Map step, so once that step starts the full
		// array is returned.
		if(isCancelled() == true)
		{
			return null;
		}
		
		// Match for Bad Pixel Map frames
		data = selectBadPixelMap(badPixelMapFrames, strInstrument, width, height, fileFrame, strFrame);
		// The Bad Pixel Map is matched by instrument name and dimensions only, independent of what
		// the earlier steps found.
		objMasterCalibrationFiles[6] = data[0];
		objMasterCalibrationFiles[7] = data[1];
		data = null;
		return objMasterCalibrationFiles;
	}
	
	
	/**
	 * Runs on the Event Dispatch Thread after doInBackground ends. get() is called only to surface
	 * failures; the returned array is not used here.
	 */
	@Override
	public void done()
	{
		// Interruption and cancellation end quietly. A failure inside the matching arrives as an
		// ExecutionException, wrapping the RuntimeException thrown by doInBackground.
		try
		{
			get();
		}
		catch(InterruptedException e)
		{
			// Do nothing and just return
		}
		catch(ExecutionException e)
		{
			// The worker name is passed as a label for the error dialog.
			WorkerErrorDialog.showWorkerError(e, new String("MasterCalibrationFrameMatcher"));
		}
		catch(CancellationException e)
		{
			// Do nothing and just return
		}
		// References are dropped so the candidate lists, frame file and Swing components aren't
		// kept alive by a finished worker.
		selectionInfoArea = null;
		detailsArea = null;
		frameChooser = null;
		biasFrames = null;
		darkFrames = null;
		flatFrames1 = null;
		badPixelMapFrames = null;
		strInstrument = null;
		fileFrame = null;
		strFrame = null;
	}
	
	
	
	// Checks and pairs the correct MasterBias with the to be calibrated light/flat frame.
	private Object[] selectMasterBias(ArrayList biasFrames, double isoGain, int width, int height, 
			File fileFrame, String strFrame)
	{
		// Pairs the frame with the MasterBias of the same ISO/gain value and image dimensions.
		// When there are several MasterBias frames and none matches, an earlier choice of the
		// user is reused, or the user is asked to choose one.
		Object[] tempData = new Object[2];
		// Decision order: empty list gives nulls; a single entry is decided by dimensions alone;
		// with several entries the first exact ISO/gain and size match wins, then the session
		// cache, then a chooser dialog.
		boolean matchFoundInList = false;
		Object[] data;
		int intNumberOfFiles = biasFrames.size();
		
		// An empty list is a normal case and yields a null pair, not an error.
		if(intNumberOfFiles == 0)
		{
			tempData[0] = null;
			tempData[1] = null;
			return tempData;
		}
		else if(intNumberOfFiles == 1)
		{
			// There is only 1 MasterBias, it is used if its image dimensions match
			data = (Object[]) biasFrames.get(0);
			// The pair is filled before the size check and cleared again if the size differs.
			tempData[0] = data[0];	
			tempData[1] = data[1];
			int biasWidth = (Integer) data[3];
			int biasHeight = (Integer) data[4];
			// With one candidate the ISO/gain isn't compared, so a lone 1600-ISO MasterBias is
			// used for an 800-ISO frame whenever the sizes agree.
			if(biasWidth == width && biasHeight == height)
			{
				return tempData;
			}
			// Dimensions don't match
			else
			{
				tempData[0] = null;
				tempData[1] = null;
				return tempData;
			}
		}
		
		// More than 1 MasterBias in the array
		for(int index = 0; index < intNumberOfFiles; index++)
		{
			data = (Object[]) biasFrames.get(index);
			double tempISOGain = (Double) data[2];
			int tempImageWidth = (Integer) data[3];
			int tempImageHeight = (Integer) data[4];
			// Uses exact double equality on ISO/gain, so 800.0 and 800.00001 don't match. The
			// first matching entry in list order wins, even if later ones also match.
			if((tempISOGain == isoGain) && (tempImageWidth == width) && (tempImageHeight == height))
			{
				matchFoundInList = true;
				tempData[0] = data[0];
				tempData[1] = data[1];
				break;	// A matching file was found, stop searching
			}
		}
		// The cache is consulted only when the automatic search fails, so a remembered choice
		// never overrides an exact match.
		if(matchFoundInList == false)
		{
			// Reuse an earlier choice made for frames with the same ISO/gain value and dimensions
			for(int index = 0; index < biasSessionCache.size(); index++)
			{
				Object[] cachedData = (Object[]) biasSessionCache.get(index);
				double tempISOGain = (Double) cachedData[2];
				int tempImageWidth = (Integer) cachedData[3];
				int tempImageHeight = (Integer) cachedData[4];
				if((tempISOGain == isoGain) && (tempImageWidth == width) && (tempImageHeight == height))
				{
					// A remembered refusal (use flag false) is reused as well, so matching frames
					// get no bias and see no new dialog.
					if(((Boolean) cachedData[5]) == false)
					{
						tempData[0] = null;
						tempData[1] = null;
					}
					else
					{
						tempData[0] = cachedData[0];
						tempData[1] = cachedData[1];
					}
					return tempData;
				}
			}
			
			// Show the list with available master bias frames
			// and ask the user to select the correct one
			String[] strFileOptions = new String[intNumberOfFiles];
			for(int index = 0; index < intNumberOfFiles; index++)
			{
				data = (Object[]) biasFrames.get(index);
				// Each option shows the file name, ISO/gain and size. Its position matches the
				// list index, which is how the selected index maps back to an entry.
				strFileOptions[index] = ((File) data[0]).getName().toString() + " - ISO/gain: " + 
															Double.toString((Double) data[2]) + " DIM: " +
															Integer.toString((Integer) data[3]) + "x" + 
															Integer.toString((Integer) data[4]); 
				data = null;		
			}
			
			// New components are built for every dialog and stored in the fields so the listener
			// created below can reach them through this worker.
			selectionInfoArea = new JTextArea();
			selectionInfoArea.setFont(TalbeVik.textFont);
			selectionInfoArea.setBackground(Color.DARK_GRAY);
			selectionInfoArea.setForeground(new Color(204, 255, 255));
			
			detailsArea = new JTextArea();
			detailsArea.setFont(TalbeVik.textFont);
			detailsArea.setBackground(Color.DARK_GRAY);
			detailsArea.setForeground(new Color(204, 255, 255));
			
			String strGuideTextTop = "Please select the correct MasterBias for " + strFrame + " frame: " + System.lineSeparator() +
												System.lineSeparator() + fileFrame.toString() + System.lineSeparator() + System.lineSeparator() +
												"This frame has an ISO/gain value of: " + isoGain + System.lineSeparator() + "and dimensions of: " +
												width + "x" + height;
			detailsArea.setText(strGuideTextTop);
			JLabel guideLabelSpace = new JLabel("" + System.lineSeparator());
			frameChooser = new JComboBox<>(strFileOptions);
			frameChooser.setFont(TalbeVik.textFont);
			// The first entry is preselected, so pressing OK without touching the box picks list
			// entry 0.
			frameChooser.setSelectedIndex(0);
			JLabel chooserLabelSpace = new JLabel("" + System.lineSeparator());
			selectionInfoArea.setText("Selected MasterBias: " + System.lineSeparator() + System.lineSeparator() +
												(String) frameChooser.getItemAt(frameChooser.getSelectedIndex()));
			// The listener gets this worker, so it can use the components just stored in the
			// fields.
			frameChooser.addActionListener(new SelectedMasterBiasListener(this));
			JLabel infoLabelSpace = new JLabel("" + System.lineSeparator());
			JCheckBox applyCheckBox = new JCheckBox("apply to all " + strFrame + "  frames with same ISO/gain value & dimensions");
			applyCheckBox.setFont(TalbeVik.textFont);
			String strTitle = "Choose the correct MasterBias";
			Object[] message = new Object[7];
			message[0] = detailsArea;
			message[1] = guideLabelSpace;
			message[2] = frameChooser;
			message[3] = chooserLabelSpace;
			message[4] = selectionInfoArea;
			message[5] = infoLabelSpace;
			message[6] = applyCheckBox;
			// JOptionPane lays out each element of the Object array as its own row, giving the
			// stacked details, chooser, selection text and checkbox.
			int tValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, message, strTitle, 
													JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
			// Cancelling or closing leaves a null pair and stores nothing in the cache, so the
			// next matching frame asks again.
			if(tValue == JOptionPane.CLOSED_OPTION || tValue == JOptionPane.CANCEL_OPTION)
			{
				tempData[0] = null;
				tempData[1] = null;
			}
			else if(tValue == JOptionPane.OK_OPTION)
			{
				// The chosen master is checked again: an ISO/gain mismatch is put to the user, and
				// a size mismatch always leads to a refusal.
				Object[] chosenData = (Object[]) biasFrames.get(frameChooser.getSelectedIndex());
				double chosenISOGain = (Double) chosenData[2];
				int chosenWidth = (Integer) chosenData[3];
				int chosenHeight = (Integer) chosenData[4];
				boolean useMaster = true;
				boolean dimensionsAccepted = true;
				// When both checks apply, the size result has the last word: lines below force
				// useMaster to false even if the ISO warning was accepted.
				if(chosenISOGain != isoGain)
				{
					useMaster = warnIsoMismatch(chosenISOGain, "MasterBias");
				}
				if(chosenWidth != width || chosenHeight != height)
				{
					dimensionsAccepted = warnDimensionMismatch(chosenWidth, chosenHeight, "MasterBias");
				}
				if(dimensionsAccepted == false)
				{
					useMaster = false;
				}
				// The decision is cached only if the user ticked the checkbox, and it is cached
				// whether the master was accepted or refused.
				if(applyCheckBox.isSelected())
				{
					Object[] dataToStore = new Object[6];
					dataToStore[0] = chosenData[0];
					dataToStore[1] = chosenData[1];
					// The key stored here is the frame's ISO/gain and size, not the master's, so
					// later frames with these values reuse the decision.
					dataToStore[2] = isoGain;
					dataToStore[3] = width;
					dataToStore[4] = height;
					dataToStore[5] = useMaster;
					biasSessionCache.add(dataToStore);
				}
				if(useMaster == false)
				{
					tempData[0] = null;
					tempData[1] = null;
				}
				else
				{
					tempData[0] = chosenData[0];
					tempData[1] = chosenData[1];
				}
			}
			// These two fields are cleared after the dialog, while detailsArea stays set until
			// done() runs.
			frameChooser = null;
			selectionInfoArea = null;
			return tempData;
		}
		// Reached only when the automatic search found a match, and then holds that entry's pair.
		return tempData;
	}
	
	
	// Checks and pairs the correct MasterDark (light frames) or MasterDarkFlat (flat frames) with the to be calibrated frame.
	// The exposure time of a dark may differ 2% from the exposure time of the frame.
	private Object[] selectMasterDark(ArrayList darkFrames, double isoGain, double exposure, int width, int height, 
			File fileFrame, String strFrame, boolean masterBiasFound)
	{
		Object[] tempData = new Object[2];
		boolean matchFoundInList = false;
		Object[] data;
		// Same decision order as selectMasterBias, but with exposure as an extra key, allowed a 2%
		// tolerance.
		int intNumberOfFiles = darkFrames.size();
		
		if(intNumberOfFiles == 0)
		{
			tempData[0] = null;
			tempData[1] = null;
			return tempData;
		}
		else if(intNumberOfFiles == 1)
		{
			// There is only 1 MasterDark, it is used if its image dimensions match
			data = (Object[]) darkFrames.get(0);
			tempData[0] = data[0];	
			tempData[1] = data[1];
			// Dark entries hold width and height at indices 4 and 5 because index 3 holds the
			// exposure.
			int darkWidth = (Integer) data[4];
			int darkHeight = (Integer) data[5];
			if(darkWidth == width && darkHeight == height)
			{
				return tempData;
			}
			// Dimensions don't match
			else
			{
				tempData[0] = null;
				tempData[1] = null;
				return tempData;
			}
		}
		
		// More than 1 MasterDark in the array
		for(int index = 0; index < intNumberOfFiles; index++)
		{
			data = (Object[]) darkFrames.get(index);
			double tempISOGain = (Double) data[2];
			double tempExposure = (Double) data[3];
			int tempImageWidth = (Integer) data[4];
			int tempImageHeight = (Integer) data[5];
			// Tolerance window: a 300 s frame accepts darks from 294 s to 306 s. The bounds are
			// recomputed on each iteration, though they depend only on the frame's exposure.
			double minExposure = 0.98 * exposure;
			// The lower bound is floored at zero so it never goes below zero.
			if(minExposure < 0.0)
			{
				minExposure = 0.0;
			}
			// ISO/gain and size must match exactly; only the exposure is allowed to fall within
			// the window.
			if((tempISOGain == isoGain) && (tempImageWidth == width) && (tempImageHeight == height) &&
					(tempExposure >= minExposure) && (tempExposure <= 1.02 * exposure))
			{
				matchFoundInList = true;
				tempData[0] = data[0];
				tempData[1] = data[1];
				break;	// A matching file was found, stop searching
			}
		}
		// Cached entries are checked in the order they were added, and the first one that applies
		// decides.
		if(matchFoundInList == false)
		{
			// Reuse an earlier choice made for similar frames
			for(int index = 0; index < darkSessionCache.size(); index++)
			{
				Object[] cachedData = (Object[]) darkSessionCache.get(index);
				
				// A choice made for all flat frames
				if(strFrame.equals(TalbeVik.frameTypes[1]) && (Boolean) cachedData[7])
				{
					// For a flat frame, an entry marked apply-to-all decides at once, whatever its
					// ISO/gain, exposure or size, and that includes a stored refusal.
					if(((Boolean) cachedData[6]) == false)
					{
						tempData[0] = null;
						tempData[1] = null;
					}
					else
					{
						tempData[0] = cachedData[0];
						tempData[1] = cachedData[1];
					}
					return tempData;
				}
				// For other entries the window is centred on the cached frame exposure: an entry
				// stored for 300 s serves a later 305 s frame (294 ≤ 305 ≤ 306), but not a 307 s
				// one.
				double tempISOGain = (Double) cachedData[2];
				double tempExposure = (Double) cachedData[3];
				int tempImageWidth = (Integer) cachedData[4];
				int tempImageHeight = (Integer) cachedData[5];
				double minExposure = 0.98 * tempExposure;
				if(minExposure < 0.0)
				{
					minExposure = 0.0;
				}
				if((tempISOGain == isoGain) && (tempImageWidth == width) && (tempImageHeight == height) &&
						(exposure >= minExposure) && (exposure <= 1.02 * tempExposure))
				{
					if(((Boolean) cachedData[6]) == false)
					{
						tempData[0] = null;
						tempData[1] = null;
					}
					else
					{
						tempData[0] = cachedData[0];
						tempData[1] = cachedData[1];
					}
					return tempData;
				}
			}
			
			// Show the list with available master dark frames
			// and ask the user to select the correct one
			String[] strFileOptions = new String[intNumberOfFiles];
			for(int index = 0; index < intNumberOfFiles; index++)
			{
				data = (Object[]) darkFrames.get(index);
				strFileOptions[index] = ((File) data[0]).getName().toString() + " - ISO/gain: " + 
															Double.toString((Double) data[2]) + " exposure(s): " +
															Double.toString((Double) data[3]) + " DIM: " +
															Integer.toString((Integer) data[4]) + "x" + 
															Integer.toString((Integer) data[5]); 
				data = null;		
			}
			
			selectionInfoArea = new JTextArea();
			selectionInfoArea.setFont(TalbeVik.textFont);
			selectionInfoArea.setBackground(Color.DARK_GRAY);
			selectionInfoArea.setForeground(new Color(204, 255, 255));
			
			detailsArea = new JTextArea();
			detailsArea.setFont(TalbeVik.textFont);
			detailsArea.setBackground(Color.DARK_GRAY);
			detailsArea.setForeground(new Color(204, 255, 255));
			
			String strGuideTextTop = null;
			if(strFrame.equals(TalbeVik.frameTypes[0]))	// Light frames
			{
				strGuideTextTop = "Please select the correct MasterDark for light frame: " + System.lineSeparator() +
												System.lineSeparator() + fileFrame.toString() + System.lineSeparator() + System.lineSeparator() +
												"This frame has an ISO/gain value of: " + isoGain + System.lineSeparator() +
												"and an exposure time of: " + exposure + " seconds" + System.lineSeparator() + "and dimensions of: " +
												width + "x" + height;
			}
			else if(strFrame.equals(TalbeVik.frameTypes[1]))	// Flat frames
			{
				strGuideTextTop = "Please select the correct MasterDarkFlat for flat frame: " + System.lineSeparator() +
												System.lineSeparator() + fileFrame.toString() + System.lineSeparator() + System.lineSeparator() +
												"This frame has an ISO/gain value of: " + isoGain + System.lineSeparator() +
												"and an exposure time of: " + exposure + " seconds" + System.lineSeparator() + "and dimensions of: " +
												width + "x" + height;
			}
			detailsArea.setText(strGuideTextTop);
			JLabel guideLabelSpace = new JLabel("" + System.lineSeparator());
			frameChooser = new JComboBox<>(strFileOptions);
			frameChooser.setFont(TalbeVik.textFont);
			frameChooser.setSelectedIndex(0);
			JLabel chooserLabelSpace = new JLabel("" + System.lineSeparator());
			if(strFrame.equals(TalbeVik.frameTypes[0]))
			{
				selectionInfoArea.setText("Selected MasterDark: " + System.lineSeparator() + System.lineSeparator() +
													(String) frameChooser.getItemAt(frameChooser.getSelectedIndex()));
			}
			else if(strFrame.equals(TalbeVik.frameTypes[1]))
			{
				selectionInfoArea.setText("Selected MasterDarkFlat: " + System.lineSeparator() + System.lineSeparator() +
													(String) frameChooser.getItemAt(frameChooser.getSelectedIndex()));
			}
			// The listener is also given the frame type, which it receives alongside this worker.
			frameChooser.addActionListener(new SelectedMasterDarkListener(this, strFrame));
			JLabel infoLabelSpace = new JLabel("" + System.lineSeparator());
			JCheckBox applyCheckBox = new JCheckBox("apply to all " + strFrame + 
												" frames with same ISO/gain & exposure value & dimensions");
			applyCheckBox.setFont(TalbeVik.textFont);
			// The second checkbox exists only in the flat dialog; for light frames it stays null,
			// which is why every later read first checks the flat frame type.
			JCheckBox applyAllCheckBox = null;
			Object[] message = null;
			String strTitle = null;
			if(strFrame.equals(TalbeVik.frameTypes[0]))
			{
				strTitle = "Choose the correct MasterDark";
				message = new Object[7];
				message[0] = detailsArea;
				message[1] = guideLabelSpace;
				message[2] = frameChooser;
				message[3] = chooserLabelSpace;
				message[4] = selectionInfoArea;
				message[5] = infoLabelSpace;
				message[6] = applyCheckBox;
			}
			else if(strFrame.equals(TalbeVik.frameTypes[1]))
			{
				strTitle = "Choose the correct MasterDarkFlat";
				// Ticking this stores an entry that later flat frames use regardless of their
				// ISO/gain, exposure or size.
				applyAllCheckBox = new JCheckBox("apply to all " + strFrame + " frames");
				applyAllCheckBox.setFont(TalbeVik.textFont);
				message = new Object[8];
				message[0] = detailsArea;
				message[1] = guideLabelSpace;
				message[2] = frameChooser;
				message[3] = chooserLabelSpace;
				message[4] = selectionInfoArea;
				message[5] = infoLabelSpace;
				message[6] = applyCheckBox;
				message[7] = applyAllCheckBox;
			}
			int tValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, message, strTitle, 
													JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
			// Cancelling or closing stores nothing, so the dark question will come up again for
			// the next similar frame.
			if(tValue == JOptionPane.CLOSED_OPTION || tValue == JOptionPane.CANCEL_OPTION)
			{
				tempData[0] = null;
				tempData[1] = null;
			}
			else if(tValue == JOptionPane.OK_OPTION)
			{
				// Unlike the automatic search, these comparisons are exact: a 303 s dark chosen
				// for a 300 s frame still triggers the exposure check.
				Object[] chosenData = (Object[]) darkFrames.get(frameChooser.getSelectedIndex());
				double chosenISOGain = (Double) chosenData[2];
				double chosenExposure = (Double) chosenData[3];
				int chosenWidth = (Integer) chosenData[4];
				int chosenHeight = (Integer) chosenData[5];
				boolean useMaster = true;
				boolean dimensionsAccepted = true;
				String strMasterType = null;
				if(strFrame.equals(TalbeVik.frameTypes[0]))
				{
					strMasterType = "MasterDark";
				}
				else if(strFrame.equals(TalbeVik.frameTypes[1]))
				{
					strMasterType = "MasterDarkFlat";
				}
				// Only one mismatch branch runs; if ISO/gain and exposure both agree, no prompt
				// appears and only the size check below remains.
				if(chosenISOGain != isoGain && chosenExposure == exposure)
				{
					useMaster = warnIsoMismatch(chosenISOGain, strMasterType);
				}
				else if(chosenISOGain == isoGain && chosenExposure != exposure)
				{
					// With a MasterBias found and dark scaling enabled, this accepts the dark
					// without asking.
					useMaster = warnExposureMismatch(chosenExposure, strMasterType, masterBiasFound, darkScalingEnabled);
				}
				else if(chosenISOGain != isoGain && chosenExposure != exposure)
				{
					// Both warnings run in sequence, each able to show a dialog, and the dark is
					// kept only if both are accepted.
					boolean isoGainAccepted = warnIsoMismatch(chosenISOGain, strMasterType);
					boolean exposureAccepted = warnExposureMismatch(chosenExposure, strMasterType, masterBiasFound, darkScalingEnabled);
					if(isoGainAccepted && exposureAccepted)
					{
						useMaster = true;
					}
					else
					{
						useMaster = false;
					}
				}
				// A size mismatch overrides any earlier acceptance, because warnDimensionMismatch
				// always returns false.
				if(chosenWidth != width || chosenHeight != height)
				{
					dimensionsAccepted = warnDimensionMismatch(chosenWidth, chosenHeight, strMasterType);
				}
				if(dimensionsAccepted == false)
				{
					useMaster = false;
				}
				// With the first checkbox ticked, one entry is stored; its apply-to-all flag is
				// set only for flat frames with the second box ticked as well.
				if(applyCheckBox.isSelected())
				{
					Object[] dataToStore = new Object[8];
					dataToStore[0] = chosenData[0];
					dataToStore[1] = chosenData[1];
					dataToStore[2] = isoGain;
					dataToStore[3] = exposure;
					dataToStore[4] = width;
					dataToStore[5] = height;
					dataToStore[6] = useMaster;
					// False by default, so the entry is found later only through the ISO/gain,
					// exposure and size match.
					dataToStore[7] = false;
					if(strFrame.equals(TalbeVik.frameTypes[1]) && applyAllCheckBox.isSelected())
					{
						dataToStore[7] = true;
					}
					darkSessionCache.add(dataToStore);
				}
				else if(strFrame.equals(TalbeVik.frameTypes[1]) && applyAllCheckBox.isSelected())
				{
					// Ticking only the apply-to-all box still stores an entry, with the flag set,
					// so it catches every later flat frame.
					Object[] dataToStore = new Object[8];
					dataToStore[0] = chosenData[0];
					dataToStore[1] = chosenData[1];
					dataToStore[2] = isoGain;
					dataToStore[3] = exposure;
					dataToStore[4] = width;
					dataToStore[5] = height;
					dataToStore[6] = useMaster;
					dataToStore[7] = true;
					darkSessionCache.add(dataToStore);
				}
				// A refusal yields a null pair even though an entry may have just been cached with
				// the use flag false.
				if(useMaster == false)
				{
					tempData[0] = null;
					tempData[1] = null;
				}
				else
				{
					tempData[0] = chosenData[0];
					tempData[1] = chosenData[1];
				}
			}
			frameChooser = null;
			selectionInfoArea = null;
			return tempData;
		}
		return tempData;
	}
	
	
	// Checks and pairs the correct MasterFlat with the to be calibrated frame.
	private Object[] selectMasterFlat(ArrayList flatFrames, double isoGain, int width, int height, 
			File fileFrame, String strFrame)
	{
		Object[] tempData = new Object[2];
		Object[] data;
		// No automatic search is done: with two or more MasterFlats, the cache or the user always
		// decides, and ISO/gain is only used as a cache key.
		int intNumberOfFiles = flatFrames.size();
		
		if(intNumberOfFiles == 0)
		{
			tempData[0] = null;
			tempData[1] = null;
			return tempData;
		}
		else if(intNumberOfFiles == 1)
		{
			// There is only 1 MasterFlat, it is used if its image dimensions match
			data = (Object[]) flatFrames.get(0);
			// With a single MasterFlat only the size is checked, the same rule as for the bias and
			// dark lists.
			tempData[0] = data[0];	
			tempData[1] = data[1];
			int flatWidth = (Integer) data[3];
			int flatHeight = (Integer) data[4];
			if(flatWidth == width && flatHeight == height)
			{
				return tempData;
			}
			// Dimensions don't match
			else
			{
				tempData[0] = null;
				tempData[1] = null;
				return tempData;
			}
		}
		
		// Reuse an earlier choice made for frames with the same ISO/gain value and dimensions
		for(int index = 0; index < flats1SessionCache.size(); index++)
		{
			// Only the cached frame ISO/gain and size are compared; the first matching entry
			// decides, and a refusal is reused too.
			Object[] cachedData = (Object[]) flats1SessionCache.get(index);
			double tempISOGain = (Double) cachedData[2];
			int tempImageWidth = (Integer) cachedData[3];
			int tempImageHeight = (Integer) cachedData[4];
			// Exact double comparison of ISO/gain, so a frame at 800.0 won't reuse a decision
			// stored for 799.9.
			if((tempISOGain == isoGain) && (tempImageWidth == width) && (tempImageHeight == height))
			{
				if(((Boolean) cachedData[5]) == false)
				{
					tempData[0] = null;
					tempData[1] = null;
				}
				else
				{
					tempData[0] = cachedData[0];
					tempData[1] = cachedData[1];
				}
				return tempData;
			}
		}
		
		// Show the list with available master flat frames
		// and ask the user to select the correct one
		String[] strFileOptions = new String[intNumberOfFiles];
		// The option order follows the list order so the combo box index maps straight back to
		// flatFrames.
		for(int index = 0; index < intNumberOfFiles; index++)
		{
			data = (Object[]) flatFrames.get(index);
			strFileOptions[index] = ((File) data[0]).getName().toString() + " - ISO/gain: " + 
														Double.toString((Double) data[2]) + " DIM: " +
														Integer.toString((Integer) data[3]) + "x" + 
														Integer.toString((Integer) data[4]); 
			data = null;		
		}
		
		selectionInfoArea = new JTextArea();
		selectionInfoArea.setFont(TalbeVik.textFont);
		selectionInfoArea.setBackground(Color.DARK_GRAY);
		selectionInfoArea.setForeground(new Color(204, 255, 255));
		
		detailsArea = new JTextArea();
		detailsArea.setFont(TalbeVik.textFont);
		detailsArea.setBackground(Color.DARK_GRAY);
		detailsArea.setForeground(new Color(204, 255, 255));
		
		String strGuideTextTop = "Please select the correct MasterFlat for " + strFrame + " frame: " + System.lineSeparator() +
											System.lineSeparator() + fileFrame.toString() + System.lineSeparator() + System.lineSeparator() +
											"This frame has an ISO/gain value of: " + isoGain + System.lineSeparator() + "and dimensions of: " +
											width + "x" + height;
		detailsArea.setText(strGuideTextTop);
		JLabel guideLabelSpace = new JLabel("" + System.lineSeparator());
		frameChooser = new JComboBox<>(strFileOptions);
		frameChooser.setFont(TalbeVik.textFont);
		frameChooser.setSelectedIndex(0);
		JLabel chooserLabelSpace = new JLabel("" + System.lineSeparator());
		selectionInfoArea.setText("Selected MasterFlat: " + System.lineSeparator() + System.lineSeparator() +
											(String) frameChooser.getItemAt(frameChooser.getSelectedIndex()));
		// The listener receives this worker and reaches the stored components through it.
		frameChooser.addActionListener(new SelectedMasterFlatListener(this));
		JLabel infoLabelSpace = new JLabel("" + System.lineSeparator());
		JCheckBox applyCheckBox = new JCheckBox("apply to all " + strFrame + "  frames with same ISO/gain value & dimensions");
		applyCheckBox.setFont(TalbeVik.textFont);
		String strTitle = "Choose the correct MasterFlat";
		Object[] message = new Object[7];
		message[0] = detailsArea;
		message[1] = guideLabelSpace;
		message[2] = frameChooser;
		message[3] = chooserLabelSpace;
		message[4] = selectionInfoArea;
		message[5] = infoLabelSpace;
		message[6] = applyCheckBox;
		int tValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, message, strTitle, 
												JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
		if(tValue == JOptionPane.CLOSED_OPTION || tValue == JOptionPane.CANCEL_OPTION)
		{
			tempData[0] = null;
			tempData[1] = null;
		}
		else if(tValue == JOptionPane.OK_OPTION)
		{
			// No ISO/gain check is made on the chosen flat; only a size mismatch can lead to its
			// rejection.
			Object[] chosenData = (Object[]) flatFrames.get(frameChooser.getSelectedIndex());
			int chosenWidth = (Integer) chosenData[3];
			int chosenHeight = (Integer) chosenData[4];
			boolean useMaster = true;
			boolean dimensionsAccepted = true;
			// A size mismatch always refuses the flat, with or without a warning dialog.
			if(chosenWidth != width || chosenHeight != height)
			{
				dimensionsAccepted = warnDimensionMismatch(chosenWidth, chosenHeight, "MasterFlat");
			}
			if(dimensionsAccepted == false)
			{
				useMaster = false;
			}
			// The stored entry records the final decision, including a rejection, and later
			// frames with the same ISO/gain and dimensions reuse it silently.
			if(applyCheckBox.isSelected())
			{
				Object[] dataToStore = new Object[6];
				dataToStore[0] = chosenData[0];
				dataToStore[1] = chosenData[1];
				dataToStore[2] = isoGain;
				dataToStore[3] = width;
				dataToStore[4] = height;
				dataToStore[5] = useMaster;
				flats1SessionCache.add(dataToStore);
			}
			if(useMaster == false)
			{
				tempData[0] = null;
				tempData[1] = null;
			}
			else
			{
				tempData[0] = chosenData[0];
				tempData[1] = chosenData[1];
			}
		}
		frameChooser = null;
		selectionInfoArea = null;
		return tempData;
	}
	
	
	// Checks and pairs the correct Bad Pixel Map with the to be corrected frame, based upon instrument name and dimensions.
	private Object[] selectBadPixelMap(ArrayList badPixelMaps, String strInstrument, int width, int height, 
			File fileFrame, String strFrame)
	{
		Object[] tempData = new Object[2];
		boolean matchFoundInList = false;
		Object[] data;
		// Same decision order as the bias method, keyed by the instrument name string instead of
		// ISO/gain.
		int intNumberOfFiles = badPixelMaps.size();
		
		if(intNumberOfFiles == 0)
		{
			tempData[0] = null;
			tempData[1] = null;
			return tempData;
		}
		else if(intNumberOfFiles == 1)
		{
			// There is only 1 Bad Pixel Map, it is used if its image dimensions match
			data = (Object[]) badPixelMaps.get(0);
			tempData[0] = data[0];	
			tempData[1] = data[1];
			// A lone map is decided by size alone; its instrument name is not compared.
			int mapWidth = (Integer) data[3];
			int mapHeight = (Integer) data[4];
			if(mapWidth == width && mapHeight == height)
			{
				return tempData;
			}
			// Dimensions don't match
			else
			{
				tempData[0] = null;
				tempData[1] = null;
				return tempData;
			}
		}
		
		// More than 1 Bad Pixel Map in the array
		for(int index = 0; index < intNumberOfFiles; index++)
		{
			data = (Object[]) badPixelMaps.get(index);
			String tempInstrument = (String) data[2];
			int tempImageWidth = (Integer) data[3];
			int tempImageHeight = (Integer) data[4];
			// Instrument names must be equal as exact strings, case included, and the first entry
			// that matches on name and size wins.
			if(tempInstrument.equals(strInstrument) && (tempImageWidth == width) && (tempImageHeight == height))
			{
				matchFoundInList = true;
				tempData[0] = data[0];
				tempData[1] = data[1];
				break;	// A matching file was found, stop searching
			}
		}
		if(matchFoundInList == false)
		{
			// Reuse an earlier choice made for frames with the same instrument name and dimensions
			for(int index = 0; index < badPixelMapSessionCache.size(); index++)
			{
				Object[] cachedData = (Object[]) badPixelMapSessionCache.get(index);
				String tempInstrument = (String) cachedData[2];
				int tempImageWidth = (Integer) cachedData[3];
				int tempImageHeight = (Integer) cachedData[4];
				// The cache entry holds the frame's instrument name, so the lookup keys on the
				// frame being corrected rather than on the map.
				if(tempInstrument.equals(strInstrument) && (tempImageWidth == width) && (tempImageHeight == height))
				{
					if(((Boolean) cachedData[5]) == false)
					{
						tempData[0] = null;
						tempData[1] = null;
					}
					else
					{
						tempData[0] = cachedData[0];
						tempData[1] = cachedData[1];
					}
					return tempData;
				}
			}
			
			// Show the list with available bad pixel maps
			// and ask the user to select the correct one
			String[] strFileOptions = new String[intNumberOfFiles];
			for(int index = 0; index < intNumberOfFiles; index++)
			{
				data = (Object[]) badPixelMaps.get(index);
				// Each option shows the map's instrument name so the user can tell maps from
				// different cameras apart.
				strFileOptions[index] = ((File) data[0]).getName().toString() + " - instrument: " + 
															(String) data[2] + " DIM: " +
															Integer.toString((Integer) data[3]) + "x" + 
															Integer.toString((Integer) data[4]); 
				data = null;		
			}
			
			selectionInfoArea = new JTextArea();
			selectionInfoArea.setFont(TalbeVik.textFont);
			selectionInfoArea.setBackground(Color.DARK_GRAY);
			selectionInfoArea.setForeground(new Color(204, 255, 255));
			
			detailsArea = new JTextArea();
			detailsArea.setFont(TalbeVik.textFont);
			detailsArea.setBackground(Color.DARK_GRAY);
			detailsArea.setForeground(new Color(204, 255, 255));
			
			String strGuideTextTop = "Please select the correct Bad Pixel Map for " + strFrame + " frame: " + System.lineSeparator() +
												System.lineSeparator() + fileFrame.toString() + System.lineSeparator() + System.lineSeparator() +
												"This frame has an instrument name of: " + strInstrument + System.lineSeparator() + "and dimensions of: " +
												width + "x" + height;
			detailsArea.setText(strGuideTextTop);
			JLabel guideLabelSpace = new JLabel("" + System.lineSeparator());
			frameChooser = new JComboBox<>(strFileOptions);
			frameChooser.setFont(TalbeVik.textFont);
			frameChooser.setSelectedIndex(0);
			JLabel chooserLabelSpace = new JLabel("" + System.lineSeparator());
			selectionInfoArea.setText("Selected Bad Pixel Map: " + System.lineSeparator() + System.lineSeparator() +
												(String) frameChooser.getItemAt(frameChooser.getSelectedIndex()));
			// The listener is handed this worker and reads the fields assigned just before it.
			frameChooser.addActionListener(new SelectedBadPixelMapListener(this));
			JLabel infoLabelSpace = new JLabel("" + System.lineSeparator());
			JCheckBox applyCheckBox = new JCheckBox("apply to all " + strFrame + "  frames with same instrument name & dimensions");
			applyCheckBox.setFont(TalbeVik.textFont);
			String strTitle = "Choose the correct Bad Pixel Map";
			Object[] message = new Object[7];
			message[0] = detailsArea;
			message[1] = guideLabelSpace;
			message[2] = frameChooser;
			message[3] = chooserLabelSpace;
			message[4] = selectionInfoArea;
			message[5] = infoLabelSpace;
			message[6] = applyCheckBox;
			int tValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, message, strTitle, 
													JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
			if(tValue == JOptionPane.CLOSED_OPTION || tValue == JOptionPane.CANCEL_OPTION)
			{
				tempData[0] = null;
				tempData[1] = null;
			}
			else if(tValue == JOptionPane.OK_OPTION)
			{
				// The chosen map must pass the instrument check, which the user can override, and
				// the size check, which always refuses on a mismatch.
				Object[] chosenData = (Object[]) badPixelMaps.get(frameChooser.getSelectedIndex());
				String chosenInstrument = (String) chosenData[2];
				int chosenWidth = (Integer) chosenData[3];
				int chosenHeight = (Integer) chosenData[4];
				boolean useMap = true;
				boolean dimensionsAccepted = true;
				// When both differ, two dialogs appear in turn, and the size refusal wins over an
				// accepted instrument warning.
				if(!chosenInstrument.equals(strInstrument))
				{
					useMap = warnInstrumentMismatch(chosenInstrument, "Bad Pixel Map");
				}
				if(chosenWidth != width || chosenHeight != height)
				{
					dimensionsAccepted = warnDimensionMismatch(chosenWidth, chosenHeight, "Bad Pixel Map");
				}
				if(dimensionsAccepted == false)
				{
					useMap = false;
				}
				if(applyCheckBox.isSelected())
				{
					Object[] dataToStore = new Object[6];
					dataToStore[0] = chosenData[0];
					dataToStore[1] = chosenData[1];
					// The frame's instrument name is stored as the key, so later frames from the
					// same instrument and size reuse this decision.
					dataToStore[2] = strInstrument;
					dataToStore[3] = width;
					dataToStore[4] = height;
					dataToStore[5] = useMap;
					badPixelMapSessionCache.add(dataToStore);
				}
				if(useMap == false)
				{
					tempData[0] = null;
					tempData[1] = null;
				}
				else
				{
					tempData[0] = chosenData[0];
					tempData[1] = chosenData[1];
				}
			}
			// Cleared once the dialog is closed; a cached or automatic result returns before these
			// fields are ever set.
			frameChooser = null;
			selectionInfoArea = null;
			return tempData;
		}
		return tempData;
	}
	
	
	/**
	 * The select methods build and open modal dialogs, so the matching runs on the Event Dispatch
	 * Thread while this worker waits.
	 */
	@Override
	protected Object doInBackground() throws InterruptedException
	{
		// A one-element array lets the lambda pass its result out, since a local captured by a
		// lambda must be effectively final.
		Object[] matched = new Object[1];
		try
		{
			// invokeAndWait blocks this worker thread until the matching finishes on the Event
			// Dispatch Thread; an interrupt while waiting propagates as InterruptedException.
			SwingUtilities.invokeAndWait(() -> matched[0] = matchCalibrationFrames());
		}
		catch(InvocationTargetException e)
		{
			// An exception thrown during matching arrives wrapped in InvocationTargetException;
			// rethrowing its cause makes get() in done() report it as an ExecutionException.
			throw new RuntimeException(e.getCause());
		}
		// Null when matching stopped at a cancellation check, otherwise the eight-slot array of
		// chosen files and second values.
		return matched[0];
	}
}
