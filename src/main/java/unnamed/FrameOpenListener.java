/*
 * Handles the Open actions for frames. It first makes sure a working directory exists, then shows
 * a multi-select file chooser limited to image formats. For most frame types it then asks in
 * optional dialogs which channels and sessions the files belong to, and finally submits a
 * FrameDetailsUpdater for the matching frame type to the shared executor. The widget fields are
 * shared with the small listener classes, which read them back through their reference to this
 * object, so they are built before a dialog is shown and cleared afterwards. The flag from the
 * first resetState call is passed to every later resetState on an abort and to each updater.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// an ActionListener for handling the "Open..." actions of the different frame types
//
public class FrameOpenListener implements ActionListener {

	/**
	 * Rebuilt for each action that opens a chooser, and released once the updater has been
	 * submitted.
	 */
	private JFileChooser fileChooser;

	/**
	 * These fields hold the widgets of the dialog currently on screen; the listener classes read
	 * them through their parent reference, so they only mean something while that dialog is open.
	 */
	JCheckBox allChannelsBox = null;
	JCheckBox filterTagBox   = null;
	JTextField customChannelField = null;
	JCheckBox[] channelBoxes = null;
	
	JTextField customSessionField = null;
	JCheckBox[] sessionBoxes = null;
	
	/**
	 * Its currentAction is overwritten with the command of each event before any branch below is
	 * chosen.
	 */
	final WorkerPools controller;
	
	
	public FrameOpenListener(WorkerPools i) { 
		this.controller = i; 
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		
		// Drop any widgets left from a previous action, so no listener or null check below sees
		// stale boxes.
		allChannelsBox = null;
		filterTagBox = null;

		customChannelField = null;
		channelBoxes = null;
		
		customSessionField=null;
		sessionBoxes = null;
		
		boolean wasSAF = false;
		boolean wasSLF = false;
		
		// The returned flag is kept and handed to every resetState on an abort and to each
		// updater; wasSAF and wasSLF stay false throughout this method.
		boolean actionDone = WorkerPools.resetState( false, wasSAF, wasSLF, true, false);
		
		// Without a working directory nothing is loaded: the user is told why, and the directory
		// button is then clicked on their behalf.
		if (! WorkerPools.hasWorkingDir) {
			
			JTextArea area = new JTextArea();
			area.setEditable(false);
			area.setFont(TalbeVik.font);
			area.setBackground(Color.DARK_GRAY);
			area.setForeground(new Color(204,255,255));			
				
			area.append(System.lineSeparator());
			area.append("Please choose a working directory");
			area.append(System.lineSeparator());
			area.append(System.lineSeparator());
			
			area.append("APP will save temporary files and results in this directory");
			area.append(System.lineSeparator());
			area.append(System.lineSeparator());
			
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, area, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.dialogIcon );
			
			area = null;
			
			TalbeVik.workingDirButton.setEnabled(true); // we need to enable the button otherwise the listener will ignore the doClick() !
					
			TalbeVik.workingDirButton.doClick();
			// The button is switched off again as soon as the directory flow returns.
			TalbeVik.workingDirButton.setEnabled(false);
					
			// doClick runs the button's listeners synchronously, so the flag can be checked again
			// here; if it is still unset, the action ends after the reset.
			if (! WorkerPools.hasWorkingDir) { 
				WorkerPools.resetState( actionDone, wasSAF, wasSLF, true, false);
				return; // user has not selected a working directory
				}
		}
		

		controller.currentAction = event.getActionCommand();

		// Only these eleven commands open a chooser, and the comparison is case-sensitive, so the
		// bad pixel map command must be exactly openBPM; any other command does nothing after the
		// working directory check.
		if (    ("OpenLights".equals(controller.currentAction)) 
				|| ("OpenDarks".equals(controller.currentAction))
				|| ("OpenFlats".equals(controller.currentAction)) 
				|| ("OpenBiass".equals(controller.currentAction))
				|| ("OpenDarkFlats".equals(controller.currentAction))
				|| ("OpenMasterFlat".equals(controller.currentAction)) 
				|| ("OpenMasterDark".equals(controller.currentAction)) 
				|| ("OpenMasterDarkFlat".equals(controller.currentAction))
				|| ("OpenMasterBiass".equals(controller.currentAction))
				|| ("openBPM".equals(controller.currentAction))
				|| ("OpenOtherProcessed".equals(controller.currentAction))
				) {

			fileChooser = new JFileChooser();

			if ("OpenLights".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the light frames for your project");
			} else if ("OpenDarks".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the dark frames for your project");
			} else if ("OpenFlats".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the flat frames for your project");
			} else if ("OpenBiass".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the bias frames for your project");
			} else if ("OpenDarkFlats".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the dark flat frames for your project");
 			} else if ("OpenMasterFlat".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the MasterFlat for your project");
			} else if ("OpenMasterDark".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the MasterDark for your project");
			} else if ("OpenMasterDarkFlat".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the MasterDarkFlat for your project");
			} else if ("OpenMasterBiass".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the MasterBias for your project");
			} else if ("openBPM".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the Bad Pixel Map for your project");
 			} else if ("OpenOtherProcessed".equals(controller.currentAction)) {
				fileChooser.setDialogTitle("Please select the Other/Processed frames");
 			}

			// The chooser starts in the folder of the last approved selection.
			fileChooser.setCurrentDirectory(WorkerPools.lastDirectory);

			fileChooser.setAcceptAllFileFilterUsed(false); // only offer the image file filters added below
			fileChooser.addChoosableFileFilter(new FitsFileFilter());
			fileChooser.addChoosableFileFilter(new FitFileFilter());
			fileChooser.addChoosableFileFilter(new XisfFileFilter());
			fileChooser.addChoosableFileFilter(new TiffFileFilter());
			fileChooser.addChoosableFileFilter(new RawFileFilter());
			fileChooser.addChoosableFileFilter(new Cr2FileFilter());

			Dimension dimension = WorkerPools.defaultDialogSize();
			fileChooser.setPreferredSize(dimension);

			dimension = null;
			
			// Several files can be picked at once, and getSelectedFiles hands all of them to one
			// updater.
			fileChooser.setMultiSelectionEnabled(true);

			final int retVal = fileChooser.showOpenDialog(TalbeVik.mainFrame);

			if (retVal == JFileChooser.APPROVE_OPTION) {

				// The folder is remembered only on approval, so a cancelled chooser leaves the
				// previous start folder in place.
				WorkerPools.lastDirectory = fileChooser.getCurrentDirectory();

				FrameDetailsUpdater updater;

				// Both stay null unless a channel or session dialog fills them, so with neither
				// mode on the updater receives null for both.
				String[] channelSelection = null;
				String[] sessionSelection = null;
				
				// handle the user selection, check whether a bad pixel map is selected:
				
				if (("openBPM".equals(controller.currentAction))) {
					
					// Bad pixel maps are submitted at once as frameTypes[6], with no channel or
					// session choice; the dispatch chain further down has no openBPM branch, so
					// this is the only submit for them.
					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[6], actionDone, false, false, false, false, channelSelection, sessionSelection);

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);
					
				} else {
				
					// either we have Light frames or all other frameTypes (Flats, Darks, Biass, MasterXYZ): The loader asks
					//  for the channel/filter of the frames when the channel mode is selected.
					// Light frames can only be assigned to a single channel/filter at a time.
					
					if (TalbeVik.channelModeBox.isSelected()) {
						
						String msg = "To which channel do we need to assign the frame(s)?";
						
						JTextArea comment = new JTextArea();
						comment.setFont(TalbeVik.font);
						comment.setBackground(Color.DARK_GRAY);
						comment.setForeground(new Color(204,255,255));

						if ("OpenLights".equals(controller.currentAction)) {
							comment.append("To which channel/filter do we need to assign the light frame(s)?" + System.lineSeparator() + System.lineSeparator() + 
									"Please be aware, that you can assign light frames only to 1 channel/filter" + System.lineSeparator() + System.lineSeparator() +
									"Click on OK to confirm the chosen channel/filter." + System.lineSeparator() + System.lineSeparator() +
									"Click on CANCEL, to abort adding the selected files to any channel/filter..." );

						} else {
							comment.append("To which channel/filter do we need to assign the frame(s)?" + System.lineSeparator() + System.lineSeparator() + 
									"Click on OK to confirm the chosen channel/filter." + System.lineSeparator() + System.lineSeparator() +
									"Click on CANCEL, to abort adding the selected files to any channel/filter..." );
						}

						// count the known channels that are neither predefined nor "all channels"
						
						int customChannelCounter = 0;
						
						// Counts the names that match no predefined channel and are not "all
						// channels"; the loop below repeats the same test to create the boxes, so
						// the two loops must stay in step or the array sizes will not match.
						for (int i = 0; i< WorkerPools.channelNames.size(); i++) {
							boolean isSpecial = false;
							
							for (int j = 0; j<WorkerPools.predefinedChannels.length; j++) {
								if ( (WorkerPools.channelNames.get(i).equals(WorkerPools.predefinedChannels[j])) | (WorkerPools.channelNames.get(i).equals("all channels")) ) {
									isSpecial = true;
									break;
								}
							}

							if (! isSpecial) {
								customChannelCounter++;
							}

						}
						
						// Total number of boxes, custom plus predefined: with predefined R, G and
						// B and known names R, Ha and "all channels", only Ha counts as custom, so
						// this is 4.
						final int numCustomChannels =  WorkerPools.predefinedChannels.length + customChannelCounter;
						
						// Slot layout: 0 text, 1 all-channels box, 2 heading label, then the N
						// boxes, then the custom label, the custom field and the FILTER tag box,
						// so N boxes need N+6 slots; with 4 boxes the label sits at 7, the field
						// at 8 and the tag box at 9.
						Object[] options = new Object[3 + numCustomChannels + 3];
						
						int objIndex = 0;
						
						options[objIndex] = comment;
						objIndex++;
						
						comment = null;

						allChannelsBox = null;
						
						// Light frames get no all-channels box, so slot 1 and allChannelsBox stay
						// null for them; the index still advances so that the layout is the same
						// for every frame type.
						if (! "OpenLights".equals(controller.currentAction) ) {
							allChannelsBox = new JCheckBox("all channels");
							allChannelsBox.setFont(TalbeVik.font);
							options[objIndex] = allChannelsBox;
						}
						objIndex++;
						
						JLabel label = new JLabel("Choose the channel for the frames:");
						label.setFont(TalbeVik.font);
						options[objIndex] = label;
						objIndex++;
						
						// Custom names fill the array first and predefined channels follow them,
						// each in the order of its source list.
						channelBoxes = new JCheckBox[numCustomChannels];

						customChannelCounter = 0;

						for (int i = 0; i< WorkerPools.channelNames.size(); i++) {
							boolean isSpecial = false;
							
							for (int j = 0; j<WorkerPools.predefinedChannels.length; j++) {
								if ( (WorkerPools.channelNames.get(i).equals(WorkerPools.predefinedChannels[j])) | (WorkerPools.channelNames.get(i).equals("all channels")) ) {
									isSpecial = true;
									break;
								}
							}

							if (! isSpecial) {
								channelBoxes[customChannelCounter] = new JCheckBox(WorkerPools.channelNames.get(i));
								channelBoxes[customChannelCounter].setFont(TalbeVik.font);
								// objIndex is 3 here, so box k sits at options slot 3+k.
								options[objIndex + customChannelCounter] = channelBoxes[customChannelCounter];
								customChannelCounter++;
							}
						}
													
						for (int i = 0; i<WorkerPools.predefinedChannels.length;i++){
							channelBoxes[customChannelCounter + i] = new JCheckBox(WorkerPools.predefinedChannels[i]);
							channelBoxes[customChannelCounter + i].setFont(TalbeVik.font);
							options[objIndex + customChannelCounter + i] = channelBoxes[customChannelCounter + i];
						}

						label = new JLabel("provide a custom channel:");
						label.setFont(TalbeVik.font);
						options[objIndex + customChannelCounter+ WorkerPools.predefinedChannels.length] = label;
						label = null;
						
						// Checked by default, so lights, flats, the master flat and other frames
						// keep the header tag unless the user unchecks it.
						filterTagBox = new JCheckBox("apply \"FILTER\" header tag");
						filterTagBox.setFont(TalbeVik.font);
						filterTagBox.setSelected(true);
						options[objIndex + customChannelCounter+ WorkerPools.predefinedChannels.length +2] = filterTagBox;
						
						
						customChannelField = new JTextField(10);
						customChannelField.setFont(TalbeVik.font);
						
						// The tag listener is attached for every frame type, but the channel and
						// all-channels listeners only when an all-channels box exists, that is,
						// for frames other than lights.
						filterTagBox.addActionListener(new FilterTagListener(this));
						
						if (! "OpenLights".equals(controller.currentAction) ) {
							for (int i = 0; i< numCustomChannels;i++){
								channelBoxes[i].addActionListener(new ChannelSelectListener(this, i));
							}	
							allChannelsBox.addActionListener(new AllChannelsListener(this));
						}
						
						// Lights get other listeners on the boxes and a key listener on the custom
						// field instead; the dialog text tells the user that lights can go to only
						// one channel.
						if ("OpenLights".equals(controller.currentAction)) {
							for (int i = 0; i< numCustomChannels;i++){
								channelBoxes[i].addActionListener(new ExclusiveRadioListener(this, i));
							}
							
							ClearSelectionKeyListener keyListen = new ClearSelectionKeyListener(this);
							customChannelField.addKeyListener(keyListen);
							keyListen = null;
							
						}
						
						
						// These types start with all channels checked and the tag unchecked.
						// setSelected fires no ActionEvent, so the listeners above do not run, and
						// both boxes have to be set here.
						if (("OpenDarks".equals(controller.currentAction))
								|| ("OpenBiass".equals(controller.currentAction))
								|| ("OpenDarkFlats".equals(controller.currentAction))
								|| ("OpenMasterDark".equals(controller.currentAction)) 
								|| ("OpenMasterDarkFlat".equals(controller.currentAction))
								|| ("OpenMasterBiass".equals(controller.currentAction))) {
							// these frame types default to "all channels"
							allChannelsBox.setSelected(true);
							filterTagBox.setSelected(false);
						}
						
						// The field takes the slot between the custom label and the tag box, which
						// was filled earlier.
						options[objIndex + customChannelCounter+ WorkerPools.predefinedChannels.length +1 ] = customChannelField;
						
						// JOptionPane stacks the array elements top to bottom and blocks until the
						// dialog closes; any result other than OK, including closing the window,
						// takes the cancel path.
						int n = JOptionPane.showConfirmDialog( 
								TalbeVik.mainFrame, 
								options,
								msg, 
								JOptionPane.OK_CANCEL_OPTION, 
								JOptionPane.QUESTION_MESSAGE,
								TalbeVik.dialogIcon);
						
							
						options = null;
						label = null;
						msg = null;

						if (n == JOptionPane.OK_OPTION) {
							
							// For frames other than lights, a checked all-channels box overrides
							// every other choice and yields the single entry "all channels".
							if (( ! "OpenLights".equals(controller.currentAction) ) && (allChannelsBox.isSelected())) {

								channelSelection = new String[1];
								channelSelection[0] = "all channels";

							} else {
								int numSelect = 0;							
								
								// The TreeSet drops any name the comparator finds equal to one
								// already added, and it returns the names in the comparator's
								// order.
								ExactStringComparator comparator = new ExactStringComparator(this);
								TreeSet<String> selectedStrings = new TreeSet<String>(comparator);

								for (int i=0; i<channelBoxes.length;i++){
									if (channelBoxes[i].isSelected()){
										selectedStrings.add(channelBoxes[i].getText());
									}
								}
								
								String inMeasurement = customChannelField.getText();
							
								// An empty field adds nothing; a field of only spaces is not empty
								// and is added as typed.
								if (inMeasurement.length() != 0) {
									selectedStrings.add(inMeasurement);
								}
								
								inMeasurement = null;

								if (selectedStrings.size() > 0) {
									channelSelection = new String[selectedStrings.size()];
									
									final Iterator<String> it = selectedStrings.iterator();
									
									while (it.hasNext()){
										final String s = it.next();
										channelSelection[numSelect] = s;
										numSelect++;
									}
								
								} else {
									// With nothing picked, the load aborts only when the tag box
									// is also off; with the tag on, the code goes on and the
									// marker added below becomes the only entry.
									channelSelection = null;
									if ((filterTagBox != null) && (! filterTagBox.isSelected()) ) {
										// the user has deselected everything
										final String msg2 = "No channel was selected";
										final String msg3 = "No channel was selected," + System.lineSeparator() + "so the frames are not loaded." + System.lineSeparator()+ System.lineSeparator() + 
											"Please load the frames again" + System.lineSeparator() + "and assing a channel.";
										JOptionPane.showMessageDialog(TalbeVik.mainFrame, msg3, msg2, JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);

										allChannelsBox = null;
										channelBoxes = null;
										customChannelField = null;
										

										// Every abort path ends with the same reset call and a
										// return, so no updater is submitted.
										WorkerPools.resetState( actionDone, wasSAF, wasSLF, true, false);
										return;
									}
								}
								
								selectedStrings = null;
								comparator = null;
							}
						} else {
							
							// Cancel or closing the channel dialog discards the selected files.
							allChannelsBox = null;
							channelBoxes = null;
							customChannelField = null;
							

							WorkerPools.resetState( actionDone, wasSAF, wasSLF, true, false);
							return;
						}
						
						// The channel widgets are no longer needed once the strings are built;
						// filterTagBox is left set because the marker step below still reads it.
						allChannelsBox = null;
						channelBoxes = null;
						customChannelField = null;
						
						
						
						// When the tag box is on, "useChannelMetaDataString" is appended unless
						// "all channels" was chosen: [Ha, R] becomes [Ha, R,
						// useChannelMetaDataString], while ["all channels"] stays as it is. With
						// no choice at all, the marker is the only entry.
						if ((filterTagBox != null) && (filterTagBox.isSelected())) {
						
							// add the metadata channel marker unless "all channels" was chosen
							
							if (channelSelection != null) {											
								final int oldsize = channelSelection.length;
								boolean hasAllChannels=false;
								
								for (int i=0; i<oldsize; i++){
									if (channelSelection[i].equals("all channels")) {
										hasAllChannels = true;
										break;
									}
								}
								
								
								if (! hasAllChannels) {
								
									String[] chans = new String[oldsize+1];
									
									for (int i=0; i<oldsize; i++){
										chans[i] = channelSelection[i];
									}

									chans[oldsize] = "useChannelMetaDataString";
									
									channelSelection =  chans;
									chans = null;
								}
								
							} else {
								channelSelection =  new String[1];
								channelSelection[0] = "useChannelMetaDataString";
							}
						} 
					}

					// When both modes are on, the session dialog runs after the channel dialog,
					// and a cancel in either one ends the action before any updater is submitted.
					if (TalbeVik.sessionModeBox.isSelected()) {
					
						String msg = "To which session do we need to assign the frame(s)?";

						JTextArea comment = new JTextArea();
						comment.setFont(TalbeVik.font);
						comment.setBackground(Color.DARK_GRAY);
						comment.setForeground(new Color(204,255,255));

						if ("OpenLights".equals(controller.currentAction)) {
							comment.append("To which session do we need to assign the frame(s)?" + System.lineSeparator() + System.lineSeparator() + 
									"Please be aware, that you can assign light frames only to 1 session" + System.lineSeparator() + System.lineSeparator() +
									"Click on OK to confirm the chosen session." + System.lineSeparator() + System.lineSeparator() +
							        "Click on CANCEL, to abort adding the selected files to any session..." );

						} else {
							comment.append("To which session do we need to assign the frame(s)?" + System.lineSeparator() + System.lineSeparator() + 
									"Click on OK to confirm the chosen session." + System.lineSeparator() + System.lineSeparator() +
									"Click on CANCEL, to abort adding the selected files to any session..." );
						}

						// count the known sessions that are neither predefined nor "all sessions"
						
						int customSessionCounter = 0;
						
						for (int i = 0; i< WorkerPools.sessionNames.size(); i++) {
							boolean isSpecial = false;
							
							for (int j = 0; j<WorkerPools.predefinedSessions.length; j++) {
								if ( (WorkerPools.sessionNames.get(i).equals(WorkerPools.predefinedSessions[j])) | (WorkerPools.sessionNames.get(i).equals("all sessions")) ) {
									isSpecial = true;
									break;
								}
							}

							if (! isSpecial) {
								customSessionCounter++;
							}

						}
						
						// Again the total of custom plus predefined sessions, counted with the
						// same test as for channels.
						final int numCustomSessions =  WorkerPools.predefinedSessions.length + customSessionCounter;
						
						// Same layout as the channel dialog but without a tag box, so N boxes need
						// N+5 slots and the custom field ends up last, at N+4.
						Object[] options = new Object[3 + numCustomSessions + 2];
						
						int objIndex = 0;
						
						options[objIndex] = comment;
						objIndex++;
						
						comment = null;

						// A local rather than a field, because no session listener reads it; for
						// lights it stays null.
						JCheckBox allSessionsBox = null;
						
						if (! "OpenLights".equals(controller.currentAction) ) {
							allSessionsBox = new JCheckBox("all sessions");
							allSessionsBox.setFont(TalbeVik.font);
							options[objIndex] = allSessionsBox;
						}
						objIndex++;
						
						JLabel label = new JLabel("Choose the session for the frames:");
						label.setFont(TalbeVik.font);
						options[objIndex] = label;
						objIndex++;
						
						sessionBoxes = new JCheckBox[numCustomSessions];

						customSessionCounter = 0;

						for (int i = 0; i< WorkerPools.sessionNames.size(); i++) {
							boolean isSpecial = false;
							
							for (int j = 0; j<WorkerPools.predefinedSessions.length; j++) {
								if ( (WorkerPools.sessionNames.get(i).equals(WorkerPools.predefinedSessions[j])) | (WorkerPools.sessionNames.get(i).equals("all sessions")) ) {
									isSpecial = true;
									break;
								}
							}

							if (! isSpecial) {
								sessionBoxes[customSessionCounter] = new JCheckBox(WorkerPools.sessionNames.get(i));
								sessionBoxes[customSessionCounter].setFont(TalbeVik.font);
								options[objIndex + customSessionCounter] = sessionBoxes[customSessionCounter];
								customSessionCounter++;
							}
						}
													
						for (int i = 0; i<WorkerPools.predefinedSessions.length;i++){
							sessionBoxes[customSessionCounter + i] = new JCheckBox(WorkerPools.predefinedSessions[i]);
							sessionBoxes[customSessionCounter + i].setFont(TalbeVik.font);
							options[objIndex + customSessionCounter + i] = sessionBoxes[customSessionCounter + i];
						}

						label = new JLabel("provide a custom session:");
						label.setFont(TalbeVik.font);
						options[objIndex + customSessionCounter+ WorkerPools.predefinedSessions.length] = label;
						label = null;
						
						customSessionField = new JTextField(10);
						customSessionField.setFont(TalbeVik.font);
						
						// Only lights get listeners in this dialog; for other frame types the
						// session boxes can be checked independently.
						if ("OpenLights".equals(controller.currentAction)) {
							for (int i = 0; i< numCustomSessions;i++){
								sessionBoxes[i].addActionListener(new RadioGroupListener(this, i));
							}
							
							ClearRadioKeyListener keyListen = new ClearRadioKeyListener(this);
							customSessionField.addKeyListener(keyListen);
							keyListen = null;
							
						}
						
						options[objIndex + customSessionCounter+ WorkerPools.predefinedSessions.length +1 ] = customSessionField;
						
						int n = JOptionPane.showConfirmDialog( 
								TalbeVik.mainFrame, 
								options,
								msg, 
								JOptionPane.OK_CANCEL_OPTION, 
								JOptionPane.QUESTION_MESSAGE,
								TalbeVik.dialogIcon);
						
						msg = null;
						
						options = null;
						label = null;

						if (n == JOptionPane.OK_OPTION) {
							
							// A checked all-sessions box yields the single entry "all sessions"
							// and ignores every other box.
							if (( ! "OpenLights".equals(controller.currentAction) ) && (allSessionsBox.isSelected())) {

								sessionSelection = new String[1];
								sessionSelection[0] = "all sessions";

							} else {
								int numSelect = 0;									
								
								// Same dedup and ordering approach as for channels, but with its
								// own comparator type.
								ExactStringSorter comparator = new ExactStringSorter(this);
								TreeSet<String> selectedStrings = new TreeSet<String>(comparator);

								for (int i=0; i<sessionBoxes.length;i++){
									if (sessionBoxes[i].isSelected()){
										selectedStrings.add(sessionBoxes[i].getText());
									}
								}
								
								String inMeasurement = customSessionField.getText();
							
								if (inMeasurement.length() != 0) {
									selectedStrings.add(inMeasurement);
								}
								
								inMeasurement = null;

								if (selectedStrings.size() > 0) {
									sessionSelection = new String[selectedStrings.size()];
									
									final Iterator<String> i = selectedStrings.iterator();
									
									while (i.hasNext()){
										final String s = i.next();
										sessionSelection[numSelect] = s;
										numSelect++;
									}
									
								} else {
									// the user has deselected everything
									final String msg2 = "No session was selected";
									// Unlike the channel dialog, there is no tag fallback here, so
									// an empty session choice always aborts the load.
									final String msg3 = "No session was selected," + System.lineSeparator() + "so the frames are not loaded." + System.lineSeparator()+ System.lineSeparator() + 
										"Please load the frames again" + System.lineSeparator() + "and assing a session.";
									JOptionPane.showMessageDialog(TalbeVik.mainFrame, msg3, msg2, JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);

									sessionBoxes = null;
									customSessionField = null;
									
									WorkerPools.resetState( actionDone, wasSAF, wasSLF, true, false);
									return;
								}
								
								selectedStrings = null;
								comparator = null;
							}
						} else {
							
							sessionBoxes = null;
							customSessionField = null;
							
							// Cancel or closing the session dialog discards the files, even if a
							// channel was already chosen.
							WorkerPools.resetState( actionDone, wasSAF, wasSLF, true, false);
							return;
						} 
						
						
						sessionBoxes = null;
						customSessionField = null;
					
					}
				}// bpm or other frames
				
				// Dispatch on the command to the frame type index: lights 0, flats 1, darks 2,
				// bias 3, other 4, master flat 7, master dark 8, master bias 9, dark flats 11,
				// master dark flat 12. The command read from the event matches currentAction set
				// above, and each updater gets the same flag and selections.
				if ("OpenLights".equals(event.getActionCommand())) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[0], actionDone, false, false, false, false, channelSelection, sessionSelection);

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenDarks".equals(event.getActionCommand())) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[2], actionDone, false, false, false, false, channelSelection, sessionSelection);

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenFlats".equals(event.getActionCommand())) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[1], actionDone, false, false, false, false, channelSelection, sessionSelection);

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenBiass".equals(event.getActionCommand())) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[3], actionDone, false, false, false, false, channelSelection, sessionSelection);

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenDarkFlats".equals(event.getActionCommand())) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[11], actionDone, false, false, false, false, channelSelection, sessionSelection);

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenMasterFlat".equals(controller.currentAction)) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[7], actionDone, false, false, false, false, channelSelection, sessionSelection );

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenMasterDark".equals(controller.currentAction)) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[8], actionDone, false, false, false, false, channelSelection, sessionSelection );

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);

				} else if ("OpenMasterDarkFlat".equals(controller.currentAction)) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[12], actionDone, false, false, false, false, channelSelection, sessionSelection );

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);
					
 				} else if ("OpenMasterBiass".equals(controller.currentAction)) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[9], actionDone, false, false, false, false, channelSelection, sessionSelection );

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);
					
				} else if ("OpenOtherProcessed".equals(controller.currentAction)) {

					updater = new FrameDetailsUpdater(false,
							fileChooser.getSelectedFiles(), TalbeVik.frameTypes[4], actionDone, false, false, false, false, channelSelection, sessionSelection );

					updater.addPropertyChangeListener(updater);

					WorkerPools.executor.submit(updater);
				}
				
				// Released after submission; the next action creates a new chooser.
				fileChooser = null;
		
			} else {
				// A cancelled file chooser ends here with the usual reset, and nothing is loaded.
				WorkerPools.resetState( actionDone, wasSAF, wasSLF, true, false);
			}
		}
	}
	
}
