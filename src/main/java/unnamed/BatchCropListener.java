package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

//this action listener applies batch crop/uncrop/undebayer to the frame in the image viewer or to any number of other files
//specified by the multi-file selector.
public class BatchCropListener implements ActionListener {

	Object[] currentImageData;
	boolean workingDirReady;
	private static boolean modifyCurrent, chooseFiles;
	int pendingCount;
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		if ("batchCrop".equals(ae.getActionCommand())){
			
			JTextArea instructions = null;
			
			//if there is an image loaded show an option panel which asks if the current image is to be modified or other files need to be selected
			if (PreviewStretchWorker.frameData != null) {
	   		   
				instructions = new JTextArea();
		   		instructions.setEditable(false);instructions.setFont(TalbeVik.labelFont);
		   		instructions.setBackground(Color.DARK_GRAY); instructions.setForeground(new Color(204,255,255));

		   		// The flags are static, so they are reset before each dialog to avoid reusing the
		   		// previous choice.
		   		modifyCurrent =  false; chooseFiles = false;
				   		
		   		instructions.append(System.lineSeparator() + System.lineSeparator());
				instructions.append("Do you want to modify the current image in the image viewer?");
			   	instructions.append(System.lineSeparator() + System.lineSeparator());

		 	   	int option = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, instructions, "Modify current image?",
		 	   							JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon);
		 	   	instructions = null;
		 	   			 	   			 	 	   
		 	   // Option 0 is Yes, 1 is No and 2 is Cancel; closing the dialog returns another
		 	   // value, which leaves both flags false and ends the action.
		 	   if (option == 0) {
				   modifyCurrent = true;
				   // The current frame is captured now so the task works on the image shown when
				   // the user answered.
				   currentImageData = PreviewStretchWorker.frameData;
				   chooseFiles = false;
			   } else if (option == 1) {
				   modifyCurrent = false;
				   chooseFiles = true;
			   } else if (option == 2) {
				   modifyCurrent = false;
				   chooseFiles = false;
			   }

			} 
			else {
				modifyCurrent = false;
				chooseFiles = true;
			}
			
			if (modifyCurrent | chooseFiles) {
				
				if (modifyCurrent) {
									// The third argument differs between the two paths; the
									// returned value is kept so the same state can be restored on
									// abort or cancel.
									workingDirReady = WorkerPools.setUiState(false, true, true, true, false);
							
				}
				else if (chooseFiles) {
									workingDirReady = WorkerPools.setUiState(false, true, false, true, false);

				}
				
				//test if a working directory has been set. Let the user choose one if not
				if (!WorkerPools.workingDirSet) {
			   		instructions = new JTextArea();
			   		instructions.setEditable(false);instructions.setFont(TalbeVik.labelFont);
			   		instructions.setBackground(Color.DARK_GRAY); instructions.setForeground(new Color(204,255,255));

			   		instructions.append(System.lineSeparator());
			   		instructions.append("Please choose a working directory");
			   		instructions.append(System.lineSeparator() + System.lineSeparator());
			   		instructions.append("APP will save temporary files and results in this directory");
			   		instructions.append(System.lineSeparator() + System.lineSeparator());
				   
			   		JOptionPane.showMessageDialog(TalbeVik.mainFrame, instructions, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.dialogIcon);
			   				      
					instructions = null;

					// The button is enabled only for this programmatic click and is disabled again
					// straight after.
					TalbeVik.chooseDirButton.setEnabled(true); //enable the chooseDirButton and click on it!
					TalbeVik.chooseDirButton.doClick();
					TalbeVik.chooseDirButton.setEnabled(false); //re-disable the chooseDirButton
				}
				
				//if the working directory still hasnt been set, abort the operation
				if (!WorkerPools.workingDirSet) {
					WorkerPools.setUiState(workingDirReady, false, false, true, false);
					return;	
				}
				
				if (modifyCurrent) {
					//run the BatchModifyTask swingworker using the image data of the current image
					new BatchModifyTask(this, null, currentImageData).execute();
				}
				
				else if (chooseFiles) {
					//this is the multi file selector used to let the user choose the light frames to crop/uncrop/undebayer.
					//It is restricted to the file types of the added filters
					
					JFileChooser fc = new JFileChooser();
				
					fc.setDialogTitle("Please select the frames for batch crop/uncrop/undebayer");
					fc.setCurrentDirectory(WorkerPools.workingDirectory);
					
					// Only the listed image formats can be picked, since there is no accept-all
					// filter.
					fc.setAcceptAllFileFilterUsed(false);
					FitsFileFilter fitsFileFilter = new FitsFileFilter();
					FitFileFilter fitFileFilter = new FitFileFilter();
					XisfFileFilter xisfFileFilter = new XisfFileFilter();
				 
					TiffFileFilter tiffFileFilter = new TiffFileFilter();
				 
					RawFileFilter rawFileFilter = new RawFileFilter();
					Cr2FileFilter cr2FileFilter = new Cr2FileFilter();
					
					fc.addChoosableFileFilter(fitsFileFilter);
					fc.addChoosableFileFilter(fitFileFilter);
					fc.addChoosableFileFilter(xisfFileFilter);
					fc.addChoosableFileFilter(tiffFileFilter);
					 
					fc.addChoosableFileFilter(rawFileFilter);
					fc.addChoosableFileFilter(cr2FileFilter);
			         
					fc.setPreferredSize(WorkerPools.fileChooserSize());
				
					File[] files = null;
				
					fc.setMultiSelectionEnabled(true);
						     
					if (fc.showOpenDialog(TalbeVik.mainWindow) == JFileChooser.APPROVE_OPTION) {	  
						// The chosen directory becomes the working directory for later dialogs.
						WorkerPools.workingDirectory = fc.getCurrentDirectory();
						files = fc.getSelectedFiles();   
											       
						//run the BatchModifyTask swingworker using all the image data out of the selected files 
						new BatchModifyTask(this, files, null).execute();
					}
					
					
					else {
						// Cancelling the file chooser only restores the UI; no task is started.
						WorkerPools.setUiState(workingDirReady, true, false, true, false);
					}
										 	     
				}
			
					     
			}
	
		} //end of batchCrop	
	} //end of action performed	
	
}
