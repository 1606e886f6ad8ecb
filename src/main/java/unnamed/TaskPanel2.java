package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Panel that starts one of four interactive image tasks from a button action command, shows a
 * progress view, and owns the frame those tasks run in.
 */
public class TaskPanel2 extends JPanel implements ActionListener, PropertyChangeListener {

	JFrame frame;
	private JTextArea logArea;
	private JProgressBar progressBar;
	private static final String loadingMessage = "loading image " + System.lineSeparator() + "Please wait...";
	private JButton cancelButton;
	/**
	 * Reset to null at the start of every action except cancel, so the cancel branch sees the
	 * running worker.
	 */
	public ImageCalibrationWorker task;
	private int taskIndex;
	/**
	 * Static, so the choice made for one panel is shared by every TaskPanel2 instance until the
	 * next action overwrites it.
	 */
	private static boolean useOpenImage;
	private static boolean useFileChooser;
	/**
	 * Holds the viewer's frame data only between the confirm dialog and the worker's construction;
	 * it is cleared right after handing it over.
	 */
	Object[] openImageData;
	/**
	 * Value returned by AppSettings.checkSettings before the task, passed back to checkSettings on
	 * every abort path and handed to the worker.
	 */
	private boolean settingsFlag;
	boolean viewerDisabled;

	/**
	 * Replaces all children of this panel with a progress bar, a log area and a cancel button
	 * stacked in one column; taskName is not used.
	 */
	private void showProgressPanel(final String taskName) {
		
		// Clears any earlier content, so calling this twice does not stack two progress views.
		removeAll();

		// create log area
		logArea = new JTextArea(6, 10);
		logArea.setMargin(new Insets(5, 5, 5, 5));
		logArea.setEditable(false);
		logArea.setFont(TalbeVik.uiFont);
		logArea.setText(loadingMessage);
		logArea.setBackground(Color.DARK_GRAY);
		logArea.setForeground(new Color(102, 255, 255));

		// Fixed 160x240 so the log area keeps its size when text is appended and cannot grow the
		// frame.
		Dimension sizeInfoTA = new Dimension(160, 240);
		logArea.setPreferredSize(sizeInfoTA);
		logArea.setMaximumSize(sizeInfoTA);
		logArea.setMinimumSize(sizeInfoTA);

		Object progressBarObject = null;
		
		// create progress bar
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setFont(TalbeVik.uiFont);
		
		// create cancel button
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		// This panel handles its own cancel click through actionPerformed, using the "cancel"
		// command.
		cancelButton.addActionListener(this);
		cancelButton.setFont(TalbeVik.uiFont);
				
		// add components to panel
		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		GridBagConstraints progressBarConstraints = new GridBagConstraints();
		progressBarConstraints.gridx = 0; 
		progressBarConstraints.gridy = 0; 
		progressBarConstraints.gridwidth = 1;
		progressBarConstraints.fill = GridBagConstraints.BOTH;
		add(progressBar, progressBarConstraints);
		progressBarConstraints = null;
		GridBagConstraints logAreaConstraints = new GridBagConstraints();
		logAreaConstraints.gridx = 0; 
		logAreaConstraints.gridy = 1; 
		logAreaConstraints.gridwidth = 1;
		logAreaConstraints.fill = GridBagConstraints.BOTH;
		add(logArea, logAreaConstraints);
		logAreaConstraints = null;
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonConstraints.gridx = 0; 
		buttonConstraints.gridy = 2; 
		// Internal padding widens the button by 140 pixels and heightens it by 10 without
		// stretching it to fill the cell.
		buttonConstraints.ipadx = 140;
		buttonConstraints.ipady = 10;
		add(cancelButton, buttonConstraints);
		buttonConstraints = null;
		
	}

	/**
	 * Builds and shows the frame for the given task with this panel as its content; it must run on
	 * the event dispatch thread.
	 */
	final void showTaskFrame(final String taskName) {

		// create frame
		if(taskName.equals("Remove Light Pollution/ Gradients Task")){
			frame = new JFrame("starting interactive light pollution modelling...");
		}else if(taskName.equals("Calibrate Background Task")){
			frame = new JFrame("starting interactive background calibration...");
		}else if(taskName.equals("Star Color Calibration Task")){
			frame = new JFrame("starting interactive star color calibration...");
		}else if(taskName.equals("Sample Background Task")){
			frame = new JFrame("starting interactive background sampler...");
		}else if(taskName.equals("Remove Vignetting Task")){
			frame = new JFrame("starting interactive vignetting correction...");
		}

		// prevent frame from being closed
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setIconImage(TalbeVik.iconImage);

		// set content of frame
		JComponent newContentPane = this;
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);

		// display frame
		frame.pack();
		frame.setLocationRelativeTo(TalbeVik.mainWindow);
		frame.setVisible(true);

	}
	
	/**
	 * Forwards the worker's progress to the bar; every other property is ignored.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Compares references, not contents; it works because SwingWorker fires the property with
		// the interned literal "progress".
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);
		}
	}

	/**
	 * Re-enables the viewer's open image button if this action disabled it.
	 */
	private void enableViewer() {
		if (viewerDisabled) {
			TalbeVik.openImageButton.setEnabled(true);
		}
	}

	/**
	 * Dispatches on the action command: "cancel" closes the frame, and each of the four task
	 * commands picks an image source, makes sure a working directory exists, and starts an
	 * ImageCalibrationWorker.
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {

		// initialize task, keeping the running one for the cancel command
		if (!"cancel".equals(evt.getActionCommand())) {
			task = null;
		}

		// reset openImageData
		openImageData = null;

		// in single image mode, disable the open image button of the image viewer
		if(TalbeVik.singleImageMode){

			// In single image mode the viewer's open button is disabled for the run, and this flag
			// records that.
			viewerDisabled = true;

			// disable openImageButton
			TalbeVik.openImageButton.setEnabled(false);

		}else{

			viewerDisabled = false;

		}

		// get current selection of the task combo box
		String selectedItem = TalbeVik.taskComboBox.getItemAt(TalbeVik.taskComboBox.getSelectedIndex());

		// loop : search and store index of found task name
		for (int i = 0; i < TalbeVik.taskNames.length; i++){

			if(selectedItem.equals(TalbeVik.taskNames[i])){

				taskIndex = i;

			}
		}

		// initialize buffered image
		BufferedImage sourceBufferedImage = null;

		// initialize choice flag
		boolean newChoice;

		// handle the cancel button
		if ("cancel".equals(evt.getActionCommand())) {

			// stop the running worker before the frame is disposed
			if (task != null && !task.isDone()) {
				task.cancel(true);
				task.removePropertyChangeListener(this);
				task = null;
			}

			// Deferred so the dispose happens after this event finishes, through DisposeFrameTask,
			// which also clears frame.
			SwingUtilities.invokeLater(new DisposeFrameTask(this));
			enableViewer();
		}


		// handle the lightPollutionButton
		if ("removeLP".equals(evt.getActionCommand())) {


			// if an image is open in image viewer, ask to remove light pollution/ gradients from this image
			if(PreviewStretchWorker.frameData != null){

				// create text area
				JTextArea textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setFont(TalbeVik.uiFont);
				textArea.setBackground(Color.DARK_GRAY);
				textArea.setForeground(new Color(204, 255, 255));

				// ask user what image to use
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());
				textArea.append("Do you want to remove light pollution and/or gradients in the current image in the image viewer?");
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());

				// ask for confirmation
				int choice = JOptionPane.showConfirmDialog(TalbeVik.mainWindow, textArea, "Remove light pollution?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.questionIcon);
				textArea = null;

				// check choice
				if (choice == JOptionPane.YES_OPTION){

					useOpenImage = true;
					useFileChooser = false;
					openImageData = PreviewStretchWorker.frameData;

				} else if (choice == JOptionPane.NO_OPTION){

					useOpenImage = false;
					useFileChooser = true;

				} else {

					useOpenImage = false;
					useFileChooser = false;
					enableViewer();

				}
			}else{ // no image is open in image viewer

				useOpenImage = false;
				useFileChooser = true;

			}

			// store flag
			newChoice = (useOpenImage | useFileChooser);

			// continue unless the user cancelled
			if (newChoice == true){

				// adjust the settings for the task and keep the returned flag
				if(useOpenImage){

					// The third argument is true only when the open viewer image is used; the
					// returned flag is kept so abort paths can restore the settings.
					settingsFlag = AppSettings.checkSettings(false, false, true, true, false);

				}else if(useFileChooser){

					settingsFlag = AppSettings.checkSettings(false, false, false, true, false);

				}

				// check the working directory
				AppSettings.ensureWorkingDirectory();

				// if no workingDirectory is chosen, open choose folder dialog
				if(!AppSettings.workingDirectoryChosen){

					// create text area
					JTextArea textArea = new JTextArea();
					textArea.setEditable(false);
					textArea.setFont(TalbeVik.uiFont);
					textArea.setBackground(Color.DARK_GRAY);
					textArea.setForeground(new Color(204, 255, 255));

					// update text area
					textArea.append(System.lineSeparator());
					textArea.append("Please choose a working directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());
					textArea.append("APP will save temporary files and results in this directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());

					// show working directory dialog
					JOptionPane.showMessageDialog(TalbeVik.mainWindow, textArea, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.questionIcon);
					textArea = null;

					// enable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(true);

					// open choose folder dialog
					TalbeVik.chooseFolderButton.doClick();

					// disable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(false);

					// Still no directory after the dialog, so the settings are restored and no
					// worker starts.
					if (!AppSettings.workingDirectoryChosen){

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

				// The open-image path starts the worker without showing a progress panel or adding
				// a listener, so the bar never updates here.
				if(useOpenImage){

					task = new ImageCalibrationWorker(this, 
							null, openImageData,
							settingsFlag, "Remove Light Pollution/ Gradients Task", taskIndex);

					// Cleared because the worker already holds the reference.
					openImageData = null;

					task.execute();

				}else if(useFileChooser){


					// ask user to select input file
					JFileChooser fc = new JFileChooser();
					// Offers only the listed image formats, one file at a time, starting in the
					// last used directory.
					fc.setCurrentDirectory(AppSettings.lastDirectory);
					fc.setDialogTitle("Please select the light or stack for light pollution removal");
					fc.setAcceptAllFileFilterUsed(false);
					fc.addChoosableFileFilter(new FitsFileFilter());
					fc.addChoosableFileFilter(new FitFileFilter());
					fc.addChoosableFileFilter(new XisfFileFilter());
					fc.addChoosableFileFilter(new TiffFileFilter());
					fc.addChoosableFileFilter(new RawFileFilter());
					fc.addChoosableFileFilter(new Cr2FileFilter());
					fc.setMultiSelectionEnabled(false);
					fc.setPreferredSize(AppSettings.getChooserSize());
					int returnVal = -1;
					int response = JFileChooser.CANCEL_OPTION;


					// Modal, so the lines below run only after the dialog has closed.
					response = fc.showOpenDialog(TalbeVik.lightPollutionParent);
					returnVal = response;

					// analyze returnVal
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// update lastDirectory
						AppSettings.lastDirectory = fc.getCurrentDirectory();

						// get the selected input file
						File inputImageFile = fc.getSelectedFile();

						// The panel must be built before the worker starts, so that progress
						// events find a progressBar.
						showProgressPanel("Remove Light Pollution/ Gradients Task");

						// execute the task
						task = new ImageCalibrationWorker(this, 
								inputImageFile, null,
								settingsFlag, "Remove Light Pollution/ Gradients Task", taskIndex);

						// Listener added before execute, so no early progress event is missed.
						task.addPropertyChangeListener(this);
						task.execute();

						// Deferred so the frame is created and shown after this event is handled,
						// while the worker already runs.
						SwingUtilities.invokeLater(new LightPollutionStarter(this));

					}else{ // user pressed cancel in load image dialog

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

			}

		}

		// handle the backgroundCalibrationButton
		if ("backgroundCalibration".equals(evt.getActionCommand())) {


			// if an image is open in image viewer, ask whether to calibrate the background of this image
			if(PreviewStretchWorker.frameData != null){

				// create text area
				JTextArea textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setFont(TalbeVik.uiFont);
				textArea.setBackground(Color.DARK_GRAY);
				textArea.setForeground(new Color(204, 255, 255));

				// ask user what image to use
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());
				textArea.append("Do you want to calibrate the background of the current image in the image viewer?");
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());

				// ask for confirmation
				int choice = JOptionPane.showConfirmDialog(TalbeVik.mainWindow, textArea, "Calibrate the background?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.questionIcon);
				textArea = null;

				// check choice
				if (choice == JOptionPane.YES_OPTION){

					useOpenImage = true;
					useFileChooser = false;
					openImageData = PreviewStretchWorker.frameData;


				} else if (choice == JOptionPane.NO_OPTION){

					useOpenImage = false;
					useFileChooser = true;

				} else {

					useOpenImage = false;
					useFileChooser = false;
					enableViewer();

				}
			}else{ // no image is open in image viewer

				useOpenImage = false;
				useFileChooser = true;

			}

			// store flag
			newChoice = (useOpenImage | useFileChooser);

			// continue unless the user cancelled
			if (newChoice == true){

				// adjust the settings for the task and keep the returned flag
				if(useOpenImage){

					settingsFlag = AppSettings.checkSettings(false, false, true, true, false);

				}else if(useFileChooser){

					settingsFlag = AppSettings.checkSettings(false, false, false, true, false);

				}

				// check the working directory
				AppSettings.ensureWorkingDirectory();

				// if no workingDirectory is chosen, open choose folder dialog
				if(!AppSettings.workingDirectoryChosen){

					// create text area
					JTextArea textArea = new JTextArea();
					textArea.setEditable(false);
					textArea.setFont(TalbeVik.uiFont);
					textArea.setBackground(Color.DARK_GRAY);
					textArea.setForeground(new Color(204, 255, 255));

					// update text area
					textArea.append(System.lineSeparator());
					textArea.append("Please choose a working directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());
					textArea.append("APP will save temporary files and results in this directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());

					// show working directory dialog
					JOptionPane.showMessageDialog(TalbeVik.mainWindow, textArea, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.questionIcon);
					textArea = null;

					// enable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(true);

					// open choose folder dialog
					TalbeVik.chooseFolderButton.doClick();

					// disable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(false);

					if (!AppSettings.workingDirectoryChosen){

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

				if(useOpenImage){

					task = new ImageCalibrationWorker(this, 
							null, openImageData,
							settingsFlag, "Calibrate Background Task", taskIndex);

					openImageData = null;

					task.execute();

				}else if(useFileChooser){


					// ask user to select input file
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(AppSettings.lastDirectory);
					fc.setDialogTitle("Please select the light or stack for background calibration");
					fc.setAcceptAllFileFilterUsed(false);
					fc.addChoosableFileFilter(new FitsFileFilter());
					fc.addChoosableFileFilter(new FitFileFilter());
					fc.addChoosableFileFilter(new XisfFileFilter());
					fc.addChoosableFileFilter(new TiffFileFilter());
					fc.addChoosableFileFilter(new RawFileFilter());
					fc.addChoosableFileFilter(new Cr2FileFilter());
					fc.setPreferredSize(AppSettings.getChooserSize());
					int returnVal = -1;
					int response = JFileChooser.CANCEL_OPTION;
					fc.setMultiSelectionEnabled(false);


					response = fc.showOpenDialog(TalbeVik.backgroundParent);
					returnVal = response;

					// analyze returnVal
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// update lastDirectory
						AppSettings.lastDirectory = fc.getCurrentDirectory();

						// get the selected input file
						File inputImageFile = fc.getSelectedFile();

						showProgressPanel("Calibrate Background Task");

						// execute the task
						task = new ImageCalibrationWorker(this, 
								inputImageFile, null,
								settingsFlag, "Calibrate Background Task", taskIndex);

						task.addPropertyChangeListener(this);
						task.execute();

						SwingUtilities.invokeLater(new BackgroundCalibrationStarter(this));

					}else{ // user pressed cancel in load image dialog

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

			}

		}

		// handle the starColorCalibrationButton
		if ("starColorCalibration".equals(evt.getActionCommand())) {


			// if an image is open in image viewer, ask whether to calibrate the star colors of this image
			if(PreviewStretchWorker.frameData != null){

				// create text area
				JTextArea textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setFont(TalbeVik.uiFont);
				textArea.setBackground(Color.DARK_GRAY);
				textArea.setForeground(new Color(204, 255, 255));

				// ask user what image to use
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());
				textArea.append("Do you want to calibrate the star colors in the current image in the image viewer?");
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());

				// ask for confirmation
				int choice = JOptionPane.showConfirmDialog(TalbeVik.mainWindow, textArea, "Calibrate the star colors?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.questionIcon);
				textArea = null;

				// check choice
				if (choice == JOptionPane.YES_OPTION){

					useOpenImage = true;
					useFileChooser = false;
					openImageData = PreviewStretchWorker.frameData;

				} else if (choice == JOptionPane.NO_OPTION){

					useOpenImage = false;
					useFileChooser = true;

				} else {

					useOpenImage = false;
					useFileChooser = false;
					enableViewer();

				}
			}else{ // no image is open in image viewer

				useOpenImage = false;
				useFileChooser = true;

			}

			// store flag
			newChoice = (useOpenImage | useFileChooser);

			// continue unless the user cancelled
			if (newChoice == true){

				// adjust the settings for the task and keep the returned flag
				if(useOpenImage){

					settingsFlag = AppSettings.checkSettings(false, false, true, true, false);

				}else if(useFileChooser){

					settingsFlag = AppSettings.checkSettings(false, false, false, true, false);

				}

				// check the working directory
				AppSettings.ensureWorkingDirectory();

				// if no workingDirectory is chosen, open choose folder dialog
				if(!AppSettings.workingDirectoryChosen){

					// create text area
					JTextArea textArea = new JTextArea();
					textArea.setEditable(false);
					textArea.setFont(TalbeVik.uiFont);
					textArea.setBackground(Color.DARK_GRAY);
					textArea.setForeground(new Color(204, 255, 255));

					// update text area
					textArea.append(System.lineSeparator());
					textArea.append("Please choose a working directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());
					textArea.append("APP will save temporary files and results in this directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());

					// show working directory dialog
					JOptionPane.showMessageDialog(TalbeVik.mainWindow, textArea, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.questionIcon);
					textArea = null;

					// enable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(true);

					// open choose folder dialog
					TalbeVik.chooseFolderButton.doClick();

					// disable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(false);

					if (!AppSettings.workingDirectoryChosen){

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

				if(useOpenImage){

					task = new ImageCalibrationWorker(this, 
							null, openImageData,
							settingsFlag, "Star Color Calibration Task", taskIndex);

					openImageData = null;

					task.execute();

				}else if(useFileChooser){


					// ask user to select input file
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(AppSettings.lastDirectory);
					fc.setDialogTitle("Please select the light or stack for star color calibration");
					fc.setAcceptAllFileFilterUsed(false);
					fc.addChoosableFileFilter(new FitsFileFilter());
					fc.addChoosableFileFilter(new FitFileFilter());
					fc.addChoosableFileFilter(new XisfFileFilter());
					fc.addChoosableFileFilter(new TiffFileFilter());
					fc.addChoosableFileFilter(new RawFileFilter());
					fc.addChoosableFileFilter(new Cr2FileFilter());
					fc.setPreferredSize(AppSettings.getChooserSize());
					int returnVal = -1;
					int response = JFileChooser.CANCEL_OPTION;
					fc.setMultiSelectionEnabled(false);


					response = fc.showOpenDialog(TalbeVik.starColorParent);
					returnVal = response;

					// analyze returnVal
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// update lastDirectory
						AppSettings.lastDirectory = fc.getCurrentDirectory();

						// get the selected input file
						File inputImageFile = fc.getSelectedFile();

						showProgressPanel("Star Color Calibration Task");

						// execute the task
						task = new ImageCalibrationWorker(this, 
								inputImageFile, null,
								settingsFlag, "Star Color Calibration Task", taskIndex);

						task.addPropertyChangeListener(this);
						task.execute();

						SwingUtilities.invokeLater(new StarColorStarter(this));

					}else{ // user pressed cancel in load image dialog

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

			}

		}

		// handle the vignettingCorrectionButton
		if ("correctVignetting".equals(evt.getActionCommand())) {


			// if an image is open in image viewer, ask whether to correct the vignetting of this image
			if(PreviewStretchWorker.frameData != null){

				// create text area
				JTextArea textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setFont(TalbeVik.uiFont);
				textArea.setBackground(Color.DARK_GRAY);
				textArea.setForeground(new Color(204, 255, 255));

				// ask user what image to use
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());
				textArea.append("Do you want to correct the vignetting in the current image in the image viewer?");
				textArea.append(System.lineSeparator());
				textArea.append(System.lineSeparator());

				// ask for confirmation
				int choice = JOptionPane.showConfirmDialog(TalbeVik.mainWindow, textArea, "Correct the vignetting?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.questionIcon);
				textArea = null;

				// check choice
				if (choice == JOptionPane.YES_OPTION){

					useOpenImage = true;
					useFileChooser = false;
					openImageData = PreviewStretchWorker.frameData;

				} else if (choice == JOptionPane.NO_OPTION){

					useOpenImage = false;
					useFileChooser = true;

				} else {

					useOpenImage = false;
					useFileChooser = false;
					enableViewer();

				}
			}else{ // no image is open in image viewer

				useOpenImage = false;
				useFileChooser = true;

			}

			// store flag
			newChoice = (useOpenImage | useFileChooser);

			// continue unless the user cancelled
			if (newChoice == true){

				// adjust the settings for the task and keep the returned flag
				if(useOpenImage){

					settingsFlag = AppSettings.checkSettings(false, false, true, true, false);

				}else if(useFileChooser){

					settingsFlag = AppSettings.checkSettings(false, false, false, true, false);

				}

				// check the working directory
				AppSettings.ensureWorkingDirectory();

				// if no workingDirectory is chosen, open choose folder dialog
				if(!AppSettings.workingDirectoryChosen){

					// create text area
					JTextArea textArea = new JTextArea();
					textArea.setEditable(false);
					textArea.setFont(TalbeVik.uiFont);
					textArea.setBackground(Color.DARK_GRAY);
					textArea.setForeground(new Color(204, 255, 255));

					// update text area
					textArea.append(System.lineSeparator());
					textArea.append("Please choose a working directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());
					textArea.append("APP will save temporary files and results in this directory");
					textArea.append(System.lineSeparator());
					textArea.append(System.lineSeparator());

					// show working directory dialog
					JOptionPane.showMessageDialog(TalbeVik.mainWindow, textArea, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.questionIcon);
					textArea = null;

					// enable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(true);

					// open choose folder dialog
					TalbeVik.chooseFolderButton.doClick();

					// disable chooseFolderButton
					TalbeVik.chooseFolderButton.setEnabled(false);

					if (!AppSettings.workingDirectoryChosen){

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

				if(useOpenImage){

					task = new ImageCalibrationWorker(this, 
							null, openImageData,
							settingsFlag, "Remove Vignetting Task", taskIndex);

					openImageData = null;

					task.execute();

				}else if(useFileChooser){


					// ask user to select input file
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(AppSettings.lastDirectory);
					fc.setDialogTitle("Please select a light to correct vignetting");
					fc.setAcceptAllFileFilterUsed(false);
					fc.addChoosableFileFilter(new FitsFileFilter());
					fc.addChoosableFileFilter(new FitFileFilter());
					fc.addChoosableFileFilter(new XisfFileFilter());
					fc.addChoosableFileFilter(new TiffFileFilter());
					fc.addChoosableFileFilter(new RawFileFilter());
					fc.addChoosableFileFilter(new Cr2FileFilter());
					fc.setPreferredSize(AppSettings.getChooserSize());
					int returnVal = -1;
					int response = JFileChooser.CANCEL_OPTION;
					fc.setMultiSelectionEnabled(false);


					response = fc.showOpenDialog(TalbeVik.vignettingParent);
					returnVal = response;

					// analyze returnVal
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// update lastDirectory
						AppSettings.lastDirectory = fc.getCurrentDirectory();

						// get the selected input file
						File inputImageFile = fc.getSelectedFile();

						showProgressPanel("Remove Vignetting Task");

						// execute the task
						task = new ImageCalibrationWorker(this, 
								inputImageFile, null,
								settingsFlag, "Remove Vignetting Task", taskIndex);

						task.addPropertyChangeListener(this);
						task.execute();

						SwingUtilities.invokeLater(new VignettingStarter(this));

					}else{ // user pressed cancel in load image dialog

						// restore the settings with the kept flag
						AppSettings.checkSettings(settingsFlag, false, false, true, false);
						enableViewer();

						return;  // early return - the worker is NOT executed

					}

				}

			}

		}
            
	}            
    
	/**
	 * padImage()
	 * <p>
	 * Adds a border around the image data of the input image
	 * 
	 * @param inputImage : the input image
	 * @param padding : an array of length 4 : 
	 * padding[0] : left
	 * padding[1] : right
	 * padding[2] : top
	 * padding[3] : bottom
	 * @return the padded image
	 */	
	static Object[] padImage(final Object[] inputImage, final int[] padding){

		// initialize padded Object[]
		Object[] paddedImage = null;

		// Steps:
	 	// (1) get width and height of inputImage
		
		// initialize
		int inputWidth;
		int inputHeight;
		int paddedWidth;
		int paddedHeight;
		
		// store
		inputWidth = ((BufferedImage) inputImage[1]).getWidth();
		inputHeight = ((BufferedImage) inputImage[1]).getHeight();
		
		// (2) calculate width and height of paddedImage
		paddedWidth = inputWidth + padding[0] + padding[1];
		paddedHeight = inputHeight + padding[2] + padding[3];
		
		// (3) create new Object[] with updated width and height
		paddedImage = ImageFrames.copyAndResetRect(inputImage, paddedWidth, paddedHeight);

		// (4) copy parts from inputImage to new raster
		// loop over number of bands
		for (int i = 0; i < ((BufferedImage) paddedImage[1]).getRaster().getNumBands(); i++) {

			// loop over heigth
			for (int j = 0; j < inputHeight; j++) {

				// loop over width
				for (int k = 0; k < inputWidth; k++) {

					((BufferedImage) paddedImage[1]).getRaster().setSample(k + padding[0], j + padding[2], i, 
							((BufferedImage) inputImage[1]).getRaster().getSampleDouble(k, j, i));
				}
			}
		}
		
		return paddedImage;

	} //END padImage
    
	/**
	 * checkRgbImage
	 * <p>
	 * Checks whether the input image holds 3-band RGB data, optionally warning the user if not
	 */	
	static boolean checkRgbImage(final Object[] inputImage, final String taskName, final boolean giveWarning){

		//  create boolean to store result
		boolean rgbImage;
		
		// initialize warningDialog
		WarningDialog monochromeWarning;
		
		// check if inputImage holds 3 band data
		if(((BufferedImage) inputImage[1]).getRaster().getNumBands() == 3){
						
			// store result 
			rgbImage = true;
		
		}else{
			
			// store result 
			rgbImage = false;
			
			if(giveWarning){
				
				// assemble warning message
				JTextArea warningMessage = new JTextArea();
				warningMessage.append(System.lineSeparator());
				warningMessage.append("The " + taskName + " can't be executed on this monochrome image." + System.lineSeparator() +
						System.lineSeparator());
				warningMessage.append("The " + taskName + " needs 3-channel RGB data to be able to perform it's task. " +
						System.lineSeparator() + System.lineSeparator());
				warningMessage.append("Please provide RGB data." + System.lineSeparator() + System.lineSeparator());

				monochromeWarning = new WarningDialog();
				monochromeWarning.showWarning(warningMessage);
				monochromeWarning = null;
				warningMessage = null;
			
			}
			
		}
		
		return rgbImage;
		
	} //END checkRgbImage   
}
