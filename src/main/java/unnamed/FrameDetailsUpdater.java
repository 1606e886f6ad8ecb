/*
 * Runs as a Swing background worker that merges newly chosen image files into the shared per-type
 * frame lists held in static fields of WorkerPools, then rebuilds every row of the frame table
 * from those lists. The constructor stores the options, opens a progress dialog and raises
 * WorkerPools.activeTasks. doInBackground calls updateFrameDetails, which waits for and claims
 * WorkerPools.ready, reads each new file's details, sorts the files by frame type into the
 * per-type arrays without repeats, and builds labelled table rows plus per-file channel and
 * keyword metadata. propertyChange forwards progress to the dialog and turns a cancel pressed
 * there into a worker cancel. done() runs on the event thread, publishes the rows and metadata to
 * WorkerPools, optionally refreshes views and plays a sound, starts a FilterWorker and lowers
 * activeTasks again.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

//*****************************************************************************
//			FrameDetailsUpdater.class
//*****************************************************************************
public class FrameDetailsUpdater extends SwingWorker<Object[],Object> implements PropertyChangeListener {

	/**
	 * When true, updateFrameDetails calls WorkerPools.clearFrames right after claiming the gate,
	 * before the existing metadata and per-type arrays are snapshotted, so the new files are
	 * merged into whatever clearFrames leaves behind.
	 */
	private boolean resetFrames;
	/**
	 * Files to add; the array may be null or hold null entries, and both nulls and repeated files
	 * are dropped before any file is read.
	 */
	private File[] newFiles;
	/**
	 * Frame type name chosen by the caller for the new files; it is compared against
	 * TalbeVik.frameTypeNames and decides the category of every file that the format checks do not
	 * place on their own.
	 */
	private String frameType;
	/**
	 * When true, done() refreshes the views and may play the finish sound; the filtering worker in
	 * done() is started whatever this flag holds.
	 */
	private boolean notifyOnDone;
	/**
	 * showDetails, selectAll and refreshTable are read only in done(), where they are passed to
	 * WorkerPools.refreshViews when notifyOnDone is set.
	 */
	private boolean showDetails;
	private boolean selectAll;
	private boolean refreshTable;
	/**
	 * The finish sound plays only when this, notifyOnDone and TalbeVik.soundEnabled are all true.
	 */
	private boolean playSound;
    /**
     * Channel names for the new files; the entry "useChannelMetaDataString" is a placeholder that
     * each file's own filter value replaces during reading, and it is never added to
     * WorkerPools.channelKeys.
     */
    private String[] metaDataKeys;
    /**
     * Header keywords for the new files; they are stored per file in the metadata rows and merged
     * into WorkerPools.headerKeys without repeats.
     */
    private String[] filterKeys;

	/**
	 * Progress dialog created in the constructor, fed by propertyChange and by console messages
	 * from the background thread, then stopped and released at the end of done().
	 */
	private ConsolePanel progressDialog;
		
	/**
	 * Only stores the options and prepares logging and the dialog; no file is read until the
	 * worker runs. propertyChange drives the dialog only if this object is registered as a
	 * listener on itself, the same way done() registers its FilterWorker.
	 */
	public FrameDetailsUpdater(boolean setResetFrames,File[] setNewFiles,String setFrameType,boolean setNotifyOnDone,boolean setShowDetails,boolean setSelectAll,boolean setRefreshTable,boolean setPlaySound,String[] setMetaDataKeys,String[] setFilterKeys)
	{
	    // Opens a log section under this worker's name before any of its messages are written.
	    WorkerPools.startLog(new String("FRAME DETAILS UPDATER"));
	
		resetFrames=setResetFrames;
		newFiles=setNewFiles;
		frameType=setFrameType;
		notifyOnDone=setNotifyOnDone;
		showDetails=setShowDetails;
		selectAll=setSelectAll;
		refreshTable=setRefreshTable;
		playSound=setPlaySound;
		metaDataKeys=setMetaDataKeys;
		filterKeys=setFilterKeys;

		// Created on the constructing thread so the dialog already exists when updateFrameDetails
		// starts posting messages and progress to it.
		progressDialog=new ConsolePanel(TalbeVik.mainWindow,"Gathering frame details...","Gathering frame details...",false,true,TalbeVik.cancelIcon);
		// counted from here to the end of done(): the stages that wait for the frame list wait for this update
		WorkerPools.activeTasks.incrementAndGet();
	 }
			
	/***
	*   Invoked when task's progress property changes.
	***/
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker also reports its "state" changes to the same listener, so only progress
        // events are handled here.
        if ("progress" == evt.getPropertyName() ) {
            // setProgress accepts only 0 to 100, so the new value is already a percentage.
            int progress = (Integer) evt.getNewValue();
            progressDialog.setProgress(progress);
            // For example, progress 34 shows the sub-task line "Completed 34%".
            String message=String.format("Completed %d%% \n",progress);
            progressDialog.setSubTask(message);
            
            // A cancel pressed in the dialog is noticed only when a progress event arrives, and an
            // event fires only when the value changes, so the cancel takes effect at the next
            // progress step of the background work.
            if ((progressDialog.isCancelled()) || isDone()) {
            	if ( progressDialog.isCancelled() ) {
            		// cancel(true) interrupts the worker thread and makes isCancelled() true, so
            		// updateFrameDetails leaves at its next check or sleep, and get() in done()
            		// then throws CancellationException.
            		cancel(true);
                }
            	else if (isDone()) {
            		// Closes the dialog when the worker has already finished while progress events
            		// were still being delivered; done() stops it as well.
            		progressDialog.stop();
                }
            }
        }
    }
    
    /***
    Main task. Executed in background thread.
    ***/
    protected Object[] updateFrameDetails()
    {
    	// Progress starts at 1 so the bar moves off zero before the wait below; Math.min keeps
    	// every value within the 0 to 100 range setProgress requires, as a larger value would
    	// throw IllegalArgumentException.
    	int progress=1;
    	setProgress(Math.min(progress,100));
   		
    	/*Wait until the worker pool is free and no workers are active.*/
		try {
			// A short pause before polling the gate; an interrupt here, as caused by cancel(true),
			// ends the run with a null result.
			Thread.sleep(50);
		} 
		catch (InterruptedException ignore) {return null;}
		// Each isCancelled() check in this method returns null at once; shared lists that were
		// already replaced by that point keep their new contents.
		if (isCancelled()) {
			return null;
		}
		// This is a handshake on WorkerPools.ready, the frame list's gate: true means it is free.
		// The loop waits until it is free and no worker is active. Setting it to false claims it
		// for this run; the frame list update started in done() opens it again.
		while ((!WorkerPools.ready) || (WorkerPools.activeWorkers.get()!=0))
    	{
			try {
				// Polls every 20 ms; an interrupt during the wait ends the run with a null result
				// before the gate is claimed.
				Thread.sleep(20);
			} 
			catch (InterruptedException ignore) {return null;}
    	}
		//acquire monitor
        WorkerPools.ready=false;
        
        // The dialog's task display starts only once the gate is held, so time spent waiting for
        // other workers is not shown as progress.
        progressDialog.startTask();
        // Every status line goes out twice: to this worker's dialog through sendConsoleMessage,
        // and to the static writeLine of talbeVik.ConsolePanel.
        progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: starting...",null,0,0);
        talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: starting...");

    	progress=2;
    	// Progress 2 marks the gate as held; the snapshot steps below reach 3 before per-file
    	// reading starts.
    	setProgress(Math.min(progress,100));

        if (resetFrames)
        {
        	// Runs before the metadata copy and the per-type snapshots below, so those snapshots
        	// already see the cleared state.
        	WorkerPools.clearFrames();
		}
    	
    	//copy the existing meta data
		Object[][] backup=null;
    	// backup rows hold the File in column 0, its channel names in column 1 and its header
    	// keywords in column 2; the array is edited throughout this method and returned as the
    	// second result, which done() stores as WorkerPools.frameMetaData.
    	if (WorkerPools.frameMetaData!=null)
    	{
    		// Working on a copy means the shared metadata is only replaced in done(), after the
    		// whole run succeeded.
    		backup=MatrixOperations.copyObjects2D(WorkerPools.frameMetaData);
    	}
    	
    	// Both stay null when there is nothing to add, which skips the whole per-file section and
    	// leaves only the rebuild of the table rows from the lists already loaded.
    	File[] workingNewFiles=null;
    	String workingFrameType=null;
    	if (newFiles!=null)
    	{
	    	progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates in new frames...",null,0,0);
	        talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates in new frames...");
	    	// This first pass only counts null entries; if every entry is null, workingNewFiles
	    	// stays null and the run behaves as if no files had been given.
	    	int qualifiedFiles=0,nonQualifiedFiles=0;
	    	
			for (int i=0;i<newFiles.length;i++)
			{
				if (newFiles[i]==null) 
				{
					nonQualifiedFiles++;
				}
			}
			
			// For example, 5 entries of which 2 are null give 3 qualified files.
			qualifiedFiles=newFiles.length-nonQualifiedFiles;
		
	    	if (qualifiedFiles!=0)
	    	{
		    	ArrayList<File> tempFilesList=new ArrayList<File>();
		    	//remove duplicates
		    	workingFrameType=frameType;
			    // Keeps the first occurrence of each file and drops later ones equal by
			    // File.equals, preserving the caller's order; for example [a, null, b, a] becomes
			    // [a, b]. Each entry is checked against the whole list so far, so the cost grows
			    // with the square of the file count.
			    for (int i=0;i<newFiles.length;i++)
			    {
			    	if (newFiles[i]!=null)
			    	{
			    		//add file only if it is not listed yet
			    		boolean found=false;
			    		for (int j=0;j<tempFilesList.size();j++)
			    		{
			    			if (newFiles[i].equals(tempFilesList.get(j)))
			    			{
			    				found=true;
			    				break;
			    			}
			    		}
			    		if (!found)
			    		{
			    			tempFilesList.add(newFiles[i]);
			    		}
			    	}
			    }
			    // From here on every per-file array in this method is indexed by the positions of
			    // this array.
			    workingNewFiles=new File[tempFilesList.size()];
			    for (int i=0;i<tempFilesList.size();i++)
			    {
			    	workingNewFiles[i]=tempFilesList.get(i);
			    }
	    	}
	    }
	    else
		{
	    	progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: no new frames to add",null,0,0);
	        talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: no new frames to add");
			// Nulling both makes the per-file check further down skip all reading and sorting, so
			// only the table rebuild runs.
			workingNewFiles=null;
			workingFrameType=null;
		}

		// Cancellation is checked between steps and inside long loops throughout; each check
		// returns null, and done() then gets a CancellationException from get() rather than this
		// value.
		if (isCancelled()) {
			return null;
		}
		
    	// These hold the arrays WorkerPools references right now, not copies. The merge steps
    	// later build new arrays and assign them to WorkerPools instead of writing into the old
    	// ones, so these keep showing the lists as they were before this run and serve as the set
    	// to check repeats against.
    	File[] copyOfLightFiles=null;
    	File[] copyOfIntegrationFiles=null;
    	File[] copyOfDarkFiles=null;
    	File[] copyOfMasterDarkFiles=null;
    	File[] copyOfDarkFlatFiles=null;
    	File[] copyOfMasterDarkFlatFiles=null;
    	File[] copyOfFlatFiles=null;
    	File[] copyOfMasterFlatFiles=null;
    	File[] copyOfBiasFiles=null;
    	File[] copyOfMasterBiasFiles=null;
    	File[] copyOfBadPixelFiles=null;
    	File[] copyOfProcessedFiles=null;
    	File[] copyOfRejectionFiles=null;
    	File[] copyOfNormalizationFiles=null;
    	File[] copyOfWeightFiles=null;
    	if (WorkerPools.lightFiles!=null)
    	{
    		copyOfLightFiles=WorkerPools.lightFiles;
    	}
    	if (WorkerPools.integrationFiles!=null)
    	{
    		copyOfIntegrationFiles=WorkerPools.integrationFiles;
    	}
    	if (WorkerPools.darkFiles!=null)
    	{
    		copyOfDarkFiles=WorkerPools.darkFiles;
    	}
    	if (WorkerPools.masterDarkFiles!=null)
    	{
    		copyOfMasterDarkFiles=WorkerPools.masterDarkFiles;
    	}
    	if (WorkerPools.darkFlatFiles!=null)
    	{
    		copyOfDarkFlatFiles=WorkerPools.darkFlatFiles;
    	}
    	if (WorkerPools.masterDarkFlatFiles!=null)
    	{
    		copyOfMasterDarkFlatFiles=WorkerPools.masterDarkFlatFiles;
    	}
    	if (WorkerPools.flatFiles!=null)
    	{
    		copyOfFlatFiles=WorkerPools.flatFiles;
    	}
    	if (WorkerPools.masterFlatFiles!=null)
    	{
    		copyOfMasterFlatFiles=WorkerPools.masterFlatFiles;
    	}
    	if (WorkerPools.biasFiles!=null)
    	{
    		copyOfBiasFiles=WorkerPools.biasFiles;
    	}
    	if (WorkerPools.masterBiasFiles!=null)
    	{
    		copyOfMasterBiasFiles=WorkerPools.masterBiasFiles;
    	}
    	if (WorkerPools.badPixelFiles!=null)
    	{
    		copyOfBadPixelFiles=WorkerPools.badPixelFiles;
    	}
    	if (WorkerPools.processedFiles!=null)
    	{
    		copyOfProcessedFiles=WorkerPools.processedFiles;
    	}
    	if (WorkerPools.rejectionFiles!=null)
    	{
    		copyOfRejectionFiles=WorkerPools.rejectionFiles;
    	}
    	if (WorkerPools.normalizationFiles!=null)
    	{
    		copyOfNormalizationFiles=WorkerPools.normalizationFiles;
    	}
    	if (WorkerPools.weightFiles!=null)
    	{
    		copyOfWeightFiles=WorkerPools.weightFiles;
    	}
		
		if (isCancelled()) {
			return null;
		}
    	// Progress 3 is the base of the per-file phase, which adds up to 62 more.
    	progress=3;
    	setProgress(Math.min(progress,100));
    	// Reused as the completed fraction in both the per-file and the table phase.
    	float progressGap=0;
        
    	Object[][] frameListData=null;
        // Entered only when at least one non-null file survived the duplicate removal above.
        if (workingNewFiles!=null && workingFrameType!=null)
        {
        	// Counts files after duplicate removal, so it can be smaller than the caller's array.
        	int numberOfNewFiles=workingNewFiles.length;
           	progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding "+numberOfNewFiles+" new frames...",null,0,0);
            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding "+numberOfNewFiles+" new frames...");
            
            // The placeholder key switches on per-file channel naming: when present, each readable
            // file's filter value takes its place in that file's metadata row.
            boolean useChannelMetaDataString=false;
            if (metaDataKeys!=null)
            {
            	// The scan stops at the first placeholder found; its position in metaDataKeys does
            	// not matter here.
            	for (int i=0;i<metaDataKeys.length;i++)
            	{
            		if (metaDataKeys[i].equals("useChannelMetaDataString"))
            		{
            		    useChannelMetaDataString=true;
            			break;
            		}
            	}
            }
            
            // The non-short-circuit | evaluates both sides; when neither side holds, the key lists
            // and backup are left unchanged and the new files get no metadata rows.
            if ((metaDataKeys!=null && WorkerPools.channelKeys!=null) | (filterKeys!=null && WorkerPools.headerKeys!=null))
        	{
        		if (metaDataKeys!=null && WorkerPools.channelKeys!=null)
        		{
        			// Adds each caller channel name not yet in WorkerPools.channelKeys, in the
        			// caller's order; names are compared with equals, so matching is by text.
        			for (int i=0;i<metaDataKeys.length;i++)
    				{
        				boolean found=false;
            			for (int j=0;j<WorkerPools.channelKeys.size();j++)
            			{
        					if ((WorkerPools.channelKeys.get(j)).equals(metaDataKeys[i]))
        					{
        						found=true;
        						break;
        					}
            			}

        				if (!found)
        				{
        					// The placeholder is skipped so it never appears as a selectable
        					// channel.
        					if (!metaDataKeys[i].equals("useChannelMetaDataString"))
        					{
        						WorkerPools.channelKeys.add(metaDataKeys[i]);
        					}
        				}
    				}
        		}
        		
        		if (filterKeys!=null && WorkerPools.headerKeys!=null)
        		{
        			// Same merge for header keywords, with no placeholder to skip; for example
        			// headerKeys [A] with filterKeys [B, A] leaves headerKeys as [A, B].
        			for (int i=0;i<filterKeys.length;i++)
    				{
        				boolean found=false;
            			for (int j=0;j<WorkerPools.headerKeys.size();j++)
            			{
        					if ((WorkerPools.headerKeys.get(j)).equals(filterKeys[i]))
        					{
        						found=true;
        						break;
        					}
            			}

        				if (!found)
        				{
        					WorkerPools.headerKeys.add(filterKeys[i]);
        				}
    				}
        		}
        		
				// With earlier metadata, rows of files already known take this run's keys and
				// other files are appended; without it, one row per new file is built from
				// scratch.
				if (backup!=null)
				{
					/*Add newly supplied meta data to old frameMetaData*/
					ArrayList<Object[]> listOfMetaData=new ArrayList<Object[]>();
					// Each old row is rebuilt as a fresh three-slot array, so the updates below
					// change the list's rows and not the row arrays inside the snapshot.
					for (int i=0;i<backup.length;i++)
					{
						Object[] metaRow=new Object[3];
						metaRow[0]=backup[i][0];
						metaRow[1]=(String[])(backup[i][1]);
						metaRow[2]=(String[])(backup[i][2]);
						listOfMetaData.add(metaRow);
					}
					
					// Rows are matched on the path text from File.toString(), so a file loaded
					// again updates its existing row instead of getting a second one.
					for (int f=0;f<numberOfNewFiles;f++)
					{
						String newFileName=workingNewFiles[f].toString();
				        boolean found=false;
						for (int j=0;j<listOfMetaData.size();j++)
						{
							Object[] currentMetaData=listOfMetaData.get(j);
							String existingFileName=((File)currentMetaData[0]).toString();
							
							if (newFileName.equals(existingFileName))
							{
								found=true;
								// A reloaded file takes this run's keys in place of its old ones;
								// copyStrings gives each row its own arrays, which the reading
								// step below may edit for that file alone.
								currentMetaData[1]=MatrixOperations.copyStrings(metaDataKeys);
								currentMetaData[2]=MatrixOperations.copyStrings(filterKeys);
								break;	
							}
						}
						
						/*Add new file name and its meta data*/
						if (!found)
						{
							// Unknown file: its row is appended at the end, so earlier rows keep
							// their order.
							Object[] metaRow=new Object[3];
							metaRow[0]=workingNewFiles[f];
							metaRow[1]=MatrixOperations.copyStrings(metaDataKeys);
							metaRow[2]=MatrixOperations.copyStrings(filterKeys);
							listOfMetaData.add(metaRow);
						}
					}
					
					// Turns the list back into the three-column array that the rest of the method
					// and done() expect.
					backup=new Object[listOfMetaData.size()][3];
					for (int i=0;i<listOfMetaData.size();i++)
					{
						Object[] metaRow=listOfMetaData.get(i);
						File metaRowFile=(File)metaRow[0];
						backup[i][0]=metaRowFile;
						// Column 1 and column 2 must hold String arrays (or null), since they are
						// cast here and read as such by the label step later.
						String[] channels=(String[])(metaRow[1]);
						backup[i][1]=channels;
						String[] headerKeywords=(String[])(metaRow[2]);
						backup[i][2]=headerKeywords;
						
						String channelInfo="";
						if (channels!=null)
						{
							for (int j=0;j<channels.length;j++)
							{
								channelInfo+=channels[j];
							}
						}
						String headerInfo="";
						if (headerKeywords!=null)
						{
							for (int j=0;j<headerKeywords.length;j++)
							{
								headerInfo+=headerKeywords[j];
							}
						}
					}
				}
				else
				{
					// No earlier metadata: each new file gets one row with its own copies of the
					// key arrays, in the order of workingNewFiles.
					backup=new Object[numberOfNewFiles][3];
					for (int i=0;i<numberOfNewFiles;i++)
					{
						for (int j=0;j<3;j++)
						{
							backup[i][0]=workingNewFiles[i];
							backup[i][1]=MatrixOperations.copyStrings(metaDataKeys);
							backup[i][2]=MatrixOperations.copyStrings(filterKeys);
						}
					
						String channelInfo="";
						if (metaDataKeys!=null)
						{
							for (int j=0;j<metaDataKeys.length;j++)
							{
								channelInfo+=metaDataKeys[j];
							}
						}
						String headerKeywordInfo="";
						if (filterKeys!=null)
						{
							for (int j=0;j<filterKeys.length;j++)
							{
								headerKeywordInfo+=filterKeys[j];
							}
						}
					}
				}
        	}
            
            //#############################################################################
            int lightCount=0,
	    		integrationCount=0,
	    		flatCount=0,
	    		masterFlatCount=0,
	    		darkCount=0,
	    		masterDarkCount=0,
	    		darkFlatCount=0,
	    		masterDarkFlatCount=0,
	    		biasCount=0,
	    		masterBiasCount=0,
				badPixelCount=0,
	    		processedCount=0,
				rejectionCount=0,
	    		normalizationCount=0,
				weightCount=0;
            
	        if (isCancelled()) {
				return null;
			}
	        // One row per new file in the table's column layout; columns 2 to 17 are filled for
	        // readable files, and the table rebuild later copies columns 3 onward from here for
	        // files that had no earlier row.
	        frameListData=new Object[workingNewFiles.length][TalbeVik.columnNames.length];
	        
	        String fileFormat=null;
	        // Per-file results of the reading loop, indexed like workingNewFiles; the two sorting
	        // passes below decide each file's category from these without reading the file again.
	        Boolean[] masterFile=new Boolean[workingNewFiles.length];
	        Boolean[] integrationFile=new Boolean[workingNewFiles.length];
	        String[] imageType=new String[workingNewFiles.length];
	        String[] fileTypes=new String[workingNewFiles.length];
	        Boolean[] isFITS=new Boolean[workingNewFiles.length];
	        progressGap=0;
	        // A float copy of the count keeps the progress fraction below out of integer division.
	        float numberOfNewFilesFloat=workingNewFiles.length;
	        for (int i=0;i<workingNewFiles.length;i++)
	        {
	            // The detected format string is kept per file; the sorting passes compare it with
	            // "FITS image" to choose their branch.
	            fileFormat=ImageFormatDetector.detectFormat(workingNewFiles[i]);
	            fileTypes[i]=fileFormat;
	            ImageInfo imageInfo=new ImageInfo();
				// Element 0 of the returned array is a Boolean success flag; on failure element 1
				// is a JTextArea with the loader's messages for the warning dialog.
				Object[] returnObjects=imageInfo.loadImage(workingNewFiles[i],fileFormat);
				Boolean fileOK=(Boolean)returnObjects[0];
	            if (fileOK)
	            {
				    progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: acquired frame details of file "+workingNewFiles[i].getName().toString(),null,0,0);
	                talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: acquired frame details of file "+workingNewFiles[i].getName().toString());
	                
					// Column 2 holds the File object itself; the table rebuild later matches rows
					// by comparing against this exact object.
					frameListData[i][2]=workingNewFiles[i];
		            frameListData[i][3]=imageInfo.getIso();
		            frameListData[i][4]=imageInfo.getExposureTime();
		            frameListData[i][5]=imageInfo.getDateTaken();
					// Columns 6 to 11 start as "-"; the failure marks at the end of the method
					// compare columns 6, 7 and 11 of the table rows with fixed status texts.
					frameListData[i][6]="-";
					frameListData[i][7]="-";
					frameListData[i][8]="-";
					frameListData[i][9]="-";
					frameListData[i][10]="-";
					frameListData[i][11]="-";
		            frameListData[i][12]=imageInfo.getCameraModel();
		            frameListData[i][13]=imageInfo.getBitDepthDescription();
		            frameListData[i][14]=imageInfo.getDimensions();
		            frameListData[i][15]=imageInfo.getCfaPresence();
		            frameListData[i][16]=fileFormat;
		            frameListData[i][17]=imageInfo.getFileSize();
		            
		            // The four flags are stored under the names the sorting passes use: masterFile
		            // takes hasAlpha(), imageType takes resolveFrameType(), isFITS takes
		            // isCompressed() and integrationFile takes isLinear().
		            masterFile[i]=imageInfo.hasAlpha();
					imageType[i]=imageInfo.resolveFrameType();
		            isFITS[i]=imageInfo.isCompressed();
		            integrationFile[i]=imageInfo.isLinear();
		                            
		            //replace the channel placeholder by the frame's filter
					if (useChannelMetaDataString)
					{
						// The value from getFrameType() stands in for the placeholder; a null
						// value is treated below as a missing "FILTER" header tag.
						String filter=imageInfo.getFrameType();
						
						if (filter!=null)
						{
							String currentFileName=((File)frameListData[i][2]).toString();
							
							// The file's metadata row is found by path text, and only that one row
							// is changed.
							for (int j=0;j<backup.length;j++)
				        	{
				        		String backUpFileName=((File)backup[j][0]).toString();
				        		if (currentFileName.equals(backUpFileName))
				        		{
				        			String[] oldMetaData=(String[])(backup[j][1]);
				        			// Only the first placeholder in the row is replaced; for
				        			// example [placeholder, R] with filter Ha becomes [Ha, R].
				        			for (int k=0,l=oldMetaData.length;k<l;k++)
				        			{
				        				String channelTag=oldMetaData[k];
				        				if (channelTag.equals("useChannelMetaDataString"))
				        				{
				        					oldMetaData[k]=filter;
				        					break;
				        				}
				        			}
				        			
				        			// Drops repeats the replacement may have created while keeping
				        			// first-seen order; for example [R, R, G] becomes [R, G] when
				        			// the filter equals a channel already listed.
				        			ArrayList<String> channels=new ArrayList<String>();
				        			//loop over each filter of the row
				        			for (int k=0,l=oldMetaData.length;k<l;k++)
				        			{
				        				String inputFilter=oldMetaData[k];
				        				boolean found=false;
				        				for (int m=0;m<channels.size();m++)
				        				{
				        					//if filter already exists, break
				            				if (channels.get(m).equals(inputFilter))
				        					{
											 	found=true;
				            			 		break;
				        					}
				        				}
				        				//if filter does not exist, add filter to channels
				        				if (!found) 
			        					{
				        					channels.add(inputFilter);
			        					}
				        			}
					        		// The de-duplicated list is copied into a new array that
					        		// replaces the row's channel array in backup.
					        		String[] backUpChannels=new String[channels.size()];
					        		Iterator itr=channels.iterator();
					        		int k=0;
					        		while (itr.hasNext())
					        		{
					        			backUpChannels[k++]=(String)itr.next();
					        		}
					        		backup[j][1]=backUpChannels;
						    		break;	
				        		}
				        	}
							
							boolean found=false;
				        	// The file's filter also becomes a selectable channel in
				        	// WorkerPools.channelKeys, added only once.
				        	for (int j=0;j<WorkerPools.channelKeys.size();j++)
				        	{
				        		if ((WorkerPools.channelKeys.get(j)).equals(filter))
				        		{
				        			found=true;
				        			break;
				        		}
				        	}
	
				        	if (!found)
				        	{
				        		WorkerPools.channelKeys.add(filter);
				        	}
						}
						else
						{
							boolean found=false;
							// With the placeholder as the only channel, the file would be left
							// without any channel, so the user is warned and the worker cancels
							// the whole run.
							if ((metaDataKeys.length==1)&&(metaDataKeys[0].equals("useChannelMetaDataString")))
							{
								// The dialog is marked busy while the modal warning is open;
								// clearBusy below is reached only when the cancel did not take
								// effect.
								progressDialog.setBusy();
								String title="No \"FILTER\" header tag was found in the frame's header";
								String details="No \"FILTER\" header tag was found in the frame's header,"+System.lineSeparator()+
										"so the frames are not loaded."+System.lineSeparator()+System.lineSeparator()+
										"Please load the frames again"+System.lineSeparator()+
										"and assign a channel.";
								JOptionPane.showMessageDialog(TalbeVik.mainWindow,details,title,JOptionPane.WARNING_MESSAGE,TalbeVik.warningIcon);
								// cancel(true) from inside the worker makes isCancelled() true at
								// once, so the return follows immediately and done() handles the
								// cancellation.
								cancel(true);
								if (isCancelled()) {
									return null;
								}
								progressDialog.clearBusy();
							}
							else
							{
								// Other channels exist, so the file keeps those and only the
								// placeholder is removed from its row; for example [placeholder,
								// R, G] becomes [R, G].
								String currentFileName=((File)frameListData[i][2]).toString();
								
								for (int j=0;j<backup.length;j++)
					        	{
					        		String backUpFileName=((File)backup[j][0]).toString();
					        		if (currentFileName.equals(backUpFileName))
					        		{
					        			String[] oldMetaData=(String[])(backup[j][1]);
					        			int totalChannels=oldMetaData.length;
					        			ArrayList<String> channels=new ArrayList<String>();
					        			//loop over each filter of the row, dropping the channel placeholder
					        			for (int k=0,l=totalChannels;k<l;k++)
					        			{
					        				String inputFilter=oldMetaData[k];
					        				// Every placeholder is dropped here, not just the
					        				// first, and the remaining names are de-duplicated in
					        				// first-seen order.
					        				if (!inputFilter.equals("useChannelMetaDataString"))
											{									
						        				found=false;
						        				for (int m=0;m<channels.size();m++)
						        				{
						        					//if filter already exists, break
						            				if (channels.get(m).equals(inputFilter))
						        					{
														 found=true;
						            			 		break;
						        					}
						        				}
						        				//if filter does not exist, add filter to channels
						        				if (!found) 
					        					{
						        					channels.add(inputFilter);
					        					}
											}
					        			}
						        		
						        		String[] backUpChannels=new String[channels.size()];
						        		Iterator itr=channels.iterator();
						        		int k=0;
						        		while (itr.hasNext())
						        		{
						        			backUpChannels[k++]=(String)itr.next();
						        		}
						        		backup[j][1]=backUpChannels;
							    		break;	
					        		}
					        	}
							}
						}
					}
	            }
	            else
	            {
				    // An unreadable file is logged, its loader messages are shown in a warning
				    // dialog, and the run is cancelled, so the check below returns and none of
				    // this batch reaches the per-type lists.
				    progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: unsupported image: "+workingNewFiles[i].getName().toString(),null,0,0);
	                talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: unsupported image: "+workingNewFiles[i].getName().toString());
					JTextArea messages=(JTextArea)returnObjects[1];
					WarningDialog warningDialog=new WarningDialog();
	            	warningDialog.showFileWarning(messages,workingNewFiles[i]);
					cancel(true);
	            }
	    		
	            // Releases the loader's data before the next file is read.
	            imageInfo.clear();
	            imageInfo=null;
	    		
			    progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: added "+(i+1)+" of "+(numberOfNewFiles)+" frames to add...",null,0,0);
	        	if (isCancelled()) {
					return null;
				}
	        	// Maps file progress onto 3 to 65; for example with 10 files, after the fifth one
	        	// (i=4) the gap is 0.5 × 62 = 31, giving progress 34, and after the last one it is
	        	// 65.
	        	progressGap=((float)(i+1))/numberOfNewFilesFloat;
	            progressGap=progressGap*62.0f;
	            progress=3+(int)progressGap;
	        	setProgress(Math.min(progress,100));
	        }
	        
			/************************************************************************************
			*		B.count the new files of each frame type
			************************************************************************************/
		    for (int i=0;i<workingNewFiles.length;i++)
	        {
	    		// Counting pass: puts each new file into one category and counts it, so the arrays
	    		// below can be sized exactly. FITS files go by isFITS, then integrationFile, then
	    		// masterFile; all other files by the caller's frame type. A file that matches no
	    		// case is counted nowhere and is not added.
	    		if (fileTypes[i].equals("FITS image"))
	    		{
		    		// isFITS files are placed only by their resolved imageType into the rejection,
		    		// normalization or weight category; the caller's frame type plays no part for
		    		// them.
		    		if (isFITS[i])
		    		{
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[13]))
		    			{
		    				rejectionCount++;
		    				talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Rejection Map: "+workingNewFiles[i].getName().toString());
		    				progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Rejection Map: "+workingNewFiles[i].getName().toString(),null,0,0);
		    			}
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[14]))
		    			{
		    				normalizationCount++;
		    				talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Normalization Map: "+workingNewFiles[i].getName().toString());
		    				progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Normalization Map: "+workingNewFiles[i].getName().toString(),null,0,0);
		    			}
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[15]))
		    			{
		    				weightCount++;
		    				talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Weight Map: "+workingNewFiles[i].getName().toString());
		    				progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Weight Map: "+workingNewFiles[i].getName().toString(),null,0,0);
		    			}
		    		}
		    		else if (integrationFile[i])
		    		{
		    			// A linear file is taken as an integration frame outright when the caller
		    			// also chose the integration type; otherwise the integrationCheck box
		    			// decides.
		    			if (!workingFrameType.equals(TalbeVik.frameTypeNames[10]))
		    			{
			                if (TalbeVik.integrationCheck.isSelected())
			                {
								// The flags are written back so the placement pass, which reads
								// integrationFile and masterFile directly, follows the decision
								// taken here.
								integrationFile[i]=true;
			                	
		                		integrationCount++;
		                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString());
		                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                }
			                else
			                {
								// With the box cleared the file is handled as a plain file of the
								// caller's type, and its flag is cleared to match.
								integrationFile[i]=false;
			                	
			                    if (workingFrameType.equals(TalbeVik.frameTypeNames[0]))
			                    {
			                    	lightCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else  if (workingFrameType.equals(TalbeVik.frameTypeNames[1]))
			                    {
			                    	flatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[2]))
			                    {
			                    	darkCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[3]))
			                    {
			                    	biasCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[10]))
			                    {
			                    	integrationCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[4]))
			                    {
			                    	processedCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[11]))
			                    {
			                    	darkFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[8]))
			                    {
			                    	masterDarkCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		// Every master or bad pixel count in this pass also sets
			                		// WorkerPools.masterFound, whichever branch makes the count.
			                		WorkerPools.masterFound=true;
			                    }
								else if (workingFrameType.equals(TalbeVik.frameTypeNames[6]))
			                    {
			                		// A linear file under the caller's bad pixel type is only
			                		// reported; it is counted in no category.
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!!!");
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!",null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[7]))
			                    {
			                    	masterFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[9]))
			                    {
			                    	masterBiasCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[12]))
			                    {
			                    	masterDarkFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                }
		    			}
		    			else
		    			{
		    				// The caller chose the integration type, so the file is counted as
		    				// integration without looking at the check box.
		    				integrationFile[i]=true;
		                	
		            		integrationCount++;
		            		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString());
		            		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString(),null,0,0);
		    			}
		    		}
					else if (masterFile[i])
	    			{
	    				// For a master-flagged FITS file whose resolved type differs from the
	    				// caller's type, the integrationCheck box decides which of the two types
	    				// wins.
	    				if (!workingFrameType.equals(imageType[i]))
		    			{
			                // Box ticked: the file keeps its resolved master or bad pixel type; a
			                // resolved type outside those five is counted nowhere.
			                if (TalbeVik.integrationCheck.isSelected())
			                {
								masterFile[i]=true;
			                	
								if (imageType[i].equals(TalbeVik.frameTypeNames[8]))
			                    {
			                    	masterDarkCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
								else if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
			                    {
			                		badPixelCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Bad Pixel Map: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Bad Pixel Map: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (imageType[i].equals(TalbeVik.frameTypeNames[7]))
			                    {
			                    	masterFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (imageType[i].equals(TalbeVik.frameTypeNames[9]))
			                    {
			                    	masterBiasCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (imageType[i].equals(TalbeVik.frameTypeNames[12]))
			                    {
			                    	masterDarkFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                }
			                else
			                {
								// Box cleared: the flag is reset and the file falls back to the
								// caller's frame type, except that a resolved bad pixel map is
								// only reported.
								masterFile[i]=false;
			                	
								if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
			                    {
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! "+workingNewFiles[i].getName().toString()+" is a Bad Pixel Map!!!");
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!",null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[0]))
								{
									lightCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString(),null,0,0);
								}
								else if (workingFrameType.equals(TalbeVik.frameTypeNames[1]))
			                    {
			                    	flatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[2]))
			                    {
			                    	darkCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[3]))
			                    {
			                    	biasCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[10]))
			                    {
			                    	integrationCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[4]))
			                    {
			                    	processedCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[11]))
			                    {
			                    	darkFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[8]))
			                    {
			                    	masterDarkCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[7]))
			                    {
			                    	masterFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[9]))
			                    {
			                    	masterBiasCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[12]))
			                    {
			                    	masterDarkFlatCount++;
			                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString());
			                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
			                		WorkerPools.masterFound=true;
			                    }
			                }
		    			}
	    				else
	    				{
	    					// Resolved type and caller's type agree, so the resolved type is used
	    					// directly.
	    					if (imageType[i].equals(TalbeVik.frameTypeNames[8]))
		                    {
		                    	masterDarkCount++;
		                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString());
		                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString(),null,0,0);
		                		WorkerPools.masterFound=true;
		                    }
	    					else if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
		                    {
		                		badPixelCount++;
		                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Bad Pixel Map: "+workingNewFiles[i].getName().toString());
		                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Bad Pixel Map: "+workingNewFiles[i].getName().toString(),null,0,0);
		                		WorkerPools.masterFound=true;
		                    }
		                    else if (imageType[i].equals(TalbeVik.frameTypeNames[7]))
		                    {
		                    	masterFlatCount++;
		                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString());
		                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
		                		WorkerPools.masterFound=true;
		                    }
		                    else if (imageType[i].equals(TalbeVik.frameTypeNames[9]))
		                    {
		                    	masterBiasCount++;
		                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString());
		                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString(),null,0,0);
		                		WorkerPools.masterFound=true;
		                    }
		                    else if (imageType[i].equals(TalbeVik.frameTypeNames[12]))
		                    {
		                    	masterDarkFlatCount++;
		                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString());
		                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
		                		WorkerPools.masterFound=true;
		                    }	    					
	    				}
	    			}
					else
	                {
	    				// Plain FITS file: a resolved bad pixel map is reported and skipped;
	    				// anything else takes the caller's frame type.
	    				if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
	                    {
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! "+workingNewFiles[i].getName().toString()+" is a Bad Pixel Map!!!");
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!",null,0,0);
	                    }
	    				else if (workingFrameType.equals(TalbeVik.frameTypeNames[0]))
	                    {
	                    	lightCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	    				else if (workingFrameType.equals(TalbeVik.frameTypeNames[1]))
	                    {
	                    	flatCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[2]))
	                    {
	                    	darkCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[3]))
	                    {
	                    	biasCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[10]))
	                    {
	                    	integrationCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[4]))
	                    {
	                    	processedCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[11]))
	                    {
	                    	darkFlatCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[8]))
	                    {
	                    	masterDarkCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString(),null,0,0);
	                		WorkerPools.masterFound=true;
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[6]))
	                    {
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!!"+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!!!");
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!",null,0,0);
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[7]))
	                    {
	                    	masterFlatCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
	                		WorkerPools.masterFound=true;
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[9]))
	                    {
	                    	masterBiasCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString(),null,0,0);
	                		WorkerPools.masterFound=true;
	                    }
	                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[12]))
	                    {
	                    	masterDarkFlatCount++;
	                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString());
	                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
	                		WorkerPools.masterFound=true;
	                    }	    				
	                }
	    		}
	    		else
	    		{
    				// Non-FITS files follow the same rule as plain FITS files: a resolved bad
    				// pixel map is skipped, everything else uses the caller's type.
    				if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
                    {
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! "+workingNewFiles[i].getName().toString()+" is a Bad Pixel Map!!!");
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!",null,0,0);
                    }
    				else if (workingFrameType.equals(TalbeVik.frameTypeNames[0]))
                    {
                    	lightCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding light frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
    				else if (workingFrameType.equals(TalbeVik.frameTypeNames[1]))
                    {
                    	flatCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[2]))
                    {
                    	darkCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[3]))
                    {
                    	biasCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding bias frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[10]))
                    {
                    	integrationCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding integration frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[4]))
                    {
                    	processedCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding processed frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[11]))
                    {
                    	darkFlatCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding dark flat frame: "+workingNewFiles[i].getName().toString(),null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[8]))
                    {
                    	masterDarkCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark: "+workingNewFiles[i].getName().toString(),null,0,0);
                		WorkerPools.masterFound=true;
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[6]))
                    {
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!!"+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!!!");
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: "+workingNewFiles[i].getName().toString()+" is not a Bad Pixel Map!",null,0,0);
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[7]))
                    {
                    	masterFlatCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
                		WorkerPools.masterFound=true;
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[9]))
                    {
                    	masterBiasCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Bias: "+workingNewFiles[i].getName().toString(),null,0,0);
                		WorkerPools.masterFound=true;
                    }
                    else if (workingFrameType.equals(TalbeVik.frameTypeNames[12]))
                    {
                    	masterDarkFlatCount++;
                		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString());
                		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: found Master Dark Flat: "+workingNewFiles[i].getName().toString(),null,0,0);
                		WorkerPools.masterFound=true;
                    }
	    		}
	    		
	    		// Checked once per file, so a cancel during a long batch ends this pass early.
	    		if (isCancelled()) {
					return null;
				}
	        }
			        
		    if (isCancelled()) {
				return null;
			}
		    
		    // Per-category arrays for the new files only; each stays null when its count is zero,
		    // and the merge step skips a null array.
		    File[] tempLightFiles=null;
		    File[] tempIntegrationFiles=null;
		    File[] tempDarkFiles=null;
		    File[] tempMasterDarkFiles=null;
		    File[] tempDarkFlatFiles=null;
		    File[] tempMasterDarkFlatFiles=null;
		    File[] tempFlatFiles=null;
		    File[] tempMasterFlatFiles=null;
		    File[] tempBiasFiles=null;
		    File[] tempMasterBiasFiles=null;
		    File[] tempBadPixelFiles=null;
		    File[] tempProcessedFiles=null;
		    File[] tempRejectionFiles=null;
		    File[] tempNormalizationFiles=null;
		    File[] tempWeightFiles=null;
	    	
			if (isCancelled()) {
				return null;
			}
				
	    	/************************************************************************************
			*		1.create working arrays for each file type
			************************************************************************************/
	    	
	    	if (lightCount!=0)
	    	{
	    		// Each array gets exactly its counted length, so the placement pass must take the
	    		// same decision for every file as the counting pass; a change to either pass must
	    		// be mirrored in the other.
	    		tempLightFiles=new File[lightCount];
	    	}
			if (integrationCount!=0)
	    	{
				tempIntegrationFiles=new File[integrationCount];
	    	}
	    	if (darkCount!=0)
	    	{
	    		tempDarkFiles=new File[darkCount];
	    	}
	    	if (masterDarkCount!=0)
	    	{
	    		tempMasterDarkFiles=new File[masterDarkCount];
	    	}
	    	if (darkFlatCount!=0)
	    	{
	    		tempDarkFlatFiles=new File[darkFlatCount];
	    	}
	    	if (masterDarkFlatCount!=0)
	    	{
	    		tempMasterDarkFlatFiles=new File[masterDarkFlatCount];
	    	}
	    	if (flatCount!=0)
	    	{
	    		tempFlatFiles=new File[flatCount];
	    	}
	    	if (masterFlatCount!=0)
	    	{
	    		tempMasterFlatFiles=new File[masterFlatCount];
	    	}
	    	if (biasCount!=0)
	    	{
	    		tempBiasFiles=new File[biasCount];
	    	}
	    	if (masterBiasCount!=0)
	    	{
	    		tempMasterBiasFiles=new File[masterBiasCount];
	    	}
	    	if (badPixelCount!=0)
	    	{
	    		tempBadPixelFiles=new File[badPixelCount];
	    	}
	    	if (processedCount!=0)
	    	{
	    		tempProcessedFiles=new File[processedCount];
	    	}
			if (rejectionCount!=0)
	    	{
	    		tempRejectionFiles=new File[rejectionCount];
	    	}
	    	if (normalizationCount!=0)
	    	{
	    		tempNormalizationFiles=new File[normalizationCount];
	    	}
			if (weightCount!=0)
	    	{
	    		tempWeightFiles=new File[weightCount];
	    	}
	    	
	    	if (isCancelled()) {
				return null;
			}
				
			// Fill positions for the arrays above; after the pass each equals the number of files
			// placed in its category.
			int tempLightCount=0,
				tempIntegrationCount=0,
	    		tempFlatCount=0,
	    		tempMasterFlatCount=0,
	    		tempDarkCount=0,
	    		tempMasterDarkCount=0,
	    		tempDarkFlatCount=0,
	    		tempMasterDarkFlatCount=0,
	    		tempBiasCount=0,
	    		tempMasterBiasCount=0,
				tempBadPixelCount=0,
	    		tempProcessedCount=0,
				tempRejectionCount=0,
	    		tempNormalizationCount=0,
				tempWeightCount=0;
	    	// Placement pass: repeats the counting decisions, reading integrationFile and
	    	// masterFile as the counting pass left them, and writes each file into its category
	    	// array in workingNewFiles order.
	    	for (int i=0;i<workingNewFiles.length;i++)
	        {
	    		if (fileTypes[i].equals("FITS image"))
	    		{
		    		if (isFITS[i])
		    		{
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[13]))
		    			{
		    				// The three ifs here are not chained, mirroring the counting pass, so
		    				// both passes treat a resolved type the same way.
		    				tempRejectionFiles[tempRejectionCount]=workingNewFiles[i];
		    				tempRejectionCount++;
		    			}
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[14]))
		    			{
		    				tempNormalizationFiles[tempNormalizationCount]=workingNewFiles[i];
		    				tempNormalizationCount++;
		    			}
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[15]))
		    			{
							tempWeightFiles[tempWeightCount]=workingNewFiles[i];
							tempWeightCount++;
		    			}
		    		}
		    		else if (integrationFile[i])
		    		{
	            		// Reached in the two cases the counting pass counted as integration: the
	            		// check box ticked, or the caller's type being integration.
	            		tempIntegrationFiles[tempIntegrationCount]=workingNewFiles[i];
	            		tempIntegrationCount++;
		    		}
		    		else if (masterFile[i])
		    		{
		    			// Placed by the resolved type, matching the counting branches that counted
		    			// by imageType.
		    			if (imageType[i].equals(TalbeVik.frameTypeNames[8]))
	                    {
	                		tempMasterDarkFiles[tempMasterDarkCount]=workingNewFiles[i];
			    			tempMasterDarkCount++;
	                    }
		    			else if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
	                    {
	                		tempBadPixelFiles[tempBadPixelCount]=workingNewFiles[i];
			    			tempBadPixelCount++;
	                    }
	                    else if (imageType[i].equals(TalbeVik.frameTypeNames[7]))
	                    {
	                		tempMasterFlatFiles[tempMasterFlatCount]=workingNewFiles[i];
			    			tempMasterFlatCount++;
	                    }
	                    else if (imageType[i].equals(TalbeVik.frameTypeNames[9]))
	                    {
	                		tempMasterBiasFiles[tempMasterBiasCount]=workingNewFiles[i];
			    			tempMasterBiasCount++;
	                    }
	                    else if (imageType[i].equals(TalbeVik.frameTypeNames[12]))
	                    {
	                		tempMasterDarkFlatFiles[tempMasterDarkFlatCount]=workingNewFiles[i];
			    			tempMasterDarkFlatCount++;
	                    }
		    		}
		    		else if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
		    		{
		    			//cannot be handled as integration frame!
		    		}
		    		else
		    		{
		                // Placed by the caller's frame type, checking the types in the same order
		                // as the counting pass.
		                if (workingFrameType.equals(TalbeVik.frameTypeNames[0]))
		                {
		            		tempLightFiles[tempLightCount]=workingNewFiles[i];
		                    tempLightCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[1]))
		                {
		            		tempFlatFiles[tempFlatCount]=workingNewFiles[i];
		                    tempFlatCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[2]))
		                {
		            		tempDarkFiles[tempDarkCount]=workingNewFiles[i];
		                    tempDarkCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[3]))
		                {
		            		tempBiasFiles[tempBiasCount]=workingNewFiles[i];
		                    tempBiasCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[10]))
		                {
		            		tempIntegrationFiles[tempIntegrationCount]=workingNewFiles[i];
		                    tempIntegrationCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[4]))
		                {
		            		tempProcessedFiles[tempProcessedCount]=workingNewFiles[i];
		                    tempProcessedCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[11]))
		                {
		            		tempDarkFlatFiles[tempDarkFlatCount]=workingNewFiles[i];
		                    tempDarkFlatCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[8]))
		                {
		            		tempMasterDarkFiles[tempMasterDarkCount]=workingNewFiles[i];
		                    tempMasterDarkCount++;
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[6]))
		                {
		                    //cannot be handled as integration frame!
		                }
		                else if (workingFrameType.equals(TalbeVik.frameTypeNames[7]))
			            {
			            	tempMasterFlatFiles[tempMasterFlatCount]=workingNewFiles[i];
			                tempMasterFlatCount++;
			            }
			            else if (workingFrameType.equals(TalbeVik.frameTypeNames[9]))
			            {
			            	tempMasterBiasFiles[tempMasterBiasCount]=workingNewFiles[i];
			            	tempMasterBiasCount++;
			            }
			            else if (workingFrameType.equals(TalbeVik.frameTypeNames[12]))
			            {
			            	tempMasterDarkFlatFiles[tempMasterDarkFlatCount]=workingNewFiles[i];
			            	tempMasterDarkFlatCount++;
			            }
		            }
	    		}
	    		else if (imageType[i].equals(TalbeVik.frameTypeNames[6]))
	    		{
	    			//cannot be handled as integration frame!
	    		}
	    		else
	    		{
	                // Non-FITS files are placed by the caller's frame type just like plain FITS
	                // files.
	                if (workingFrameType.equals(TalbeVik.frameTypeNames[0]))
	                {
	            		tempLightFiles[tempLightCount]=workingNewFiles[i];
	                    tempLightCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[1]))
	                {
	            		tempFlatFiles[tempFlatCount]=workingNewFiles[i];
	                    tempFlatCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[2]))
	                {
	            		tempDarkFiles[tempDarkCount]=workingNewFiles[i];
	                    tempDarkCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[3]))
	                {
	            		tempBiasFiles[tempBiasCount]=workingNewFiles[i];
	                    tempBiasCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[10]))
	                {
	            		tempIntegrationFiles[tempIntegrationCount]=workingNewFiles[i];
	                    tempIntegrationCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[4]))
	                {
	            		tempProcessedFiles[tempProcessedCount]=workingNewFiles[i];
	                    tempProcessedCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[11]))
	                {
	            		tempDarkFlatFiles[tempDarkFlatCount]=workingNewFiles[i];
	                    tempDarkFlatCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[8]))
	                {
	            		tempMasterDarkFiles[tempMasterDarkCount]=workingNewFiles[i];
	                    tempMasterDarkCount++;
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[6]))
	                {
	                    //cannot be handled as integration frame!
	                }
	                else if (workingFrameType.equals(TalbeVik.frameTypeNames[7]))
		            {
		            	tempMasterFlatFiles[tempMasterFlatCount]=workingNewFiles[i];
		                tempMasterFlatCount++;
		            }
		            else if (workingFrameType.equals(TalbeVik.frameTypeNames[9]))
		            {
		            	tempMasterBiasFiles[tempMasterBiasCount]=workingNewFiles[i];
		            	tempMasterBiasCount++;
		            }
		            else if (workingFrameType.equals(TalbeVik.frameTypeNames[12]))
		            {
		            	tempMasterDarkFlatFiles[tempMasterDarkFlatCount]=workingNewFiles[i];
		            	tempMasterDarkFlatCount++;
		            }
	    		}
			    if (isCancelled()) {
					return null;
				}
	        }
	        
			/************************************************************************************
			*		1.update the frames' data arrays
			************************************************************************************/	
			
			if (isCancelled()) {
				return null;
			}
			// Merge step, repeated for every category: new files whose absolute path already
			// appears in the list from before this run are skipped, the others are appended after
			// the old entries, and WorkerPools receives a new array and count.
			if (tempLightFiles!=null)
	    	{
				// Without an earlier list there is nothing to compare, so the new files are taken
				// as they are in the else branch.
				if (copyOfLightFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded light frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded light frames");
					
					// numberOfSimilarFiles counts the new files with no path match, which is the
					// number of slots the new array adds.
					int numberOfSimilarFiles=0;
					File tempLightFile=null,copyOfLightFile=null;
					for (int i=0;i<tempLightFiles.length;i++)
					{
						boolean match=false;
						tempLightFile=tempLightFiles[i];
						for (int j=0;j<copyOfLightFiles.length;j++)
						{
							copyOfLightFile=copyOfLightFiles[j];
							
							if (isCancelled()) {
								return null;
							}
							
							// Matching compares getAbsolutePath() strings, so a relative and an
							// absolute File for the same location count as one file here.
							if (tempLightFile.getAbsolutePath().equals(copyOfLightFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					// For example, old [a, b] and new [b, c] leave one unmatched file, so the
					// count becomes 3 and the array [a, b, c].
					WorkerPools.lightCount=copyOfLightFiles.length+numberOfSimilarFiles;
					WorkerPools.lightFiles=new File[WorkerPools.lightCount];
				    // Old entries keep their positions at the front; new ones fill from index
				    // copyOfLightFiles.length onward.
				    System.arraycopy(copyOfLightFiles,0,WorkerPools.lightFiles,0,copyOfLightFiles.length);
					int pointer=0;
					// The second pass repeats the same test to place the unmatched files, so it
					// fills exactly the slots the first pass counted.
					for (int i=0;i<tempLightFiles.length;i++)
					{
						boolean match=false;
						tempLightFile=tempLightFiles[i];
						for (int j=0,length=copyOfLightFiles.length;j<length;j++)
						{
							copyOfLightFile=copyOfLightFiles[j];
							
							if (isCancelled()) {
								return null;
							}
							
							if (tempLightFile.getAbsolutePath().equals(copyOfLightFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.lightFiles[copyOfLightFiles.length+pointer]=tempLightFile;
							pointer++;
						}
					}
				}
				else
				{
					// No earlier light list: the new files become the list unchanged.
					WorkerPools.lightCount=tempLightFiles.length;
					WorkerPools.lightFiles=new File[WorkerPools.lightCount];
				    System.arraycopy(tempLightFiles,0,WorkerPools.lightFiles,0,tempLightFiles.length);
				}
	    	}
			if (isCancelled()) {
				return null;
			}
			// Same merge as for light frames, applied to the integration list.
			if (tempIntegrationFiles!=null)
	    	{
				if (copyOfIntegrationFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded integration frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded integration frames");
				
					int numberOfSimilarFiles=0;
					File tempIntegrationFile=null,copyOfIntegrationFile=null;
					for (int i=0;i<tempIntegrationFiles.length;i++)
					{
						boolean match=false;
						tempIntegrationFile=tempIntegrationFiles[i];
						for (int j=0;j<copyOfIntegrationFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfIntegrationFile=copyOfIntegrationFiles[j];
							if (tempIntegrationFile.getAbsolutePath().equals(copyOfIntegrationFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					// For example, 4 loaded integration frames and 2 new ones of which 1 is
					// already loaded give a count of 5.
					WorkerPools.integrationCount=copyOfIntegrationFiles.length+numberOfSimilarFiles;
					WorkerPools.integrationFiles=new File[WorkerPools.integrationCount];
				    System.arraycopy(copyOfIntegrationFiles,0,WorkerPools.integrationFiles,0,copyOfIntegrationFiles.length);
					int pointer=0;
					for (int i=0;i<tempIntegrationFiles.length;i++)
					{
						boolean match=false;
						tempIntegrationFile=tempIntegrationFiles[i];
						for (int j=0;j<copyOfIntegrationFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfIntegrationFile=copyOfIntegrationFiles[j];
							if (tempIntegrationFile.getAbsolutePath().equals(copyOfIntegrationFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.integrationFiles[copyOfIntegrationFiles.length+pointer]=tempIntegrationFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.integrationCount=tempIntegrationFiles.length;
					WorkerPools.integrationFiles=new File[WorkerPools.integrationCount];
				    System.arraycopy(tempIntegrationFiles,0,WorkerPools.integrationFiles,0,tempIntegrationFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for dark frames.
			if (tempDarkFiles!=null)
	    	{
				if (copyOfDarkFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded dark frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded dark frames");
					
					int numberOfSimilarFiles=0;
					File tempDarkFile=null,copyOfDarkFile=null;
					for (int i=0;i<tempDarkFiles.length;i++)
					{
						boolean match=false;
						tempDarkFile=tempDarkFiles[i];
						for (int j=0;j<copyOfDarkFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfDarkFile=copyOfDarkFiles[j];
							if (tempDarkFile.getAbsolutePath().equals(copyOfDarkFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.darkCount=copyOfDarkFiles.length+numberOfSimilarFiles;
					WorkerPools.darkFiles=new File[WorkerPools.darkCount];
				    System.arraycopy(copyOfDarkFiles,0,WorkerPools.darkFiles,0,copyOfDarkFiles.length);
					int pointer=0;
					for (int i=0;i<tempDarkFiles.length;i++)
					{
						boolean match=false;
						tempDarkFile=tempDarkFiles[i];
						for (int j=0;j<copyOfDarkFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfDarkFile=copyOfDarkFiles[j];
							if (tempDarkFile.getAbsolutePath().equals(copyOfDarkFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.darkFiles[copyOfDarkFiles.length+pointer]=tempDarkFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.darkCount=tempDarkFiles.length;
					WorkerPools.darkFiles=new File[WorkerPools.darkCount];
				    System.arraycopy(tempDarkFiles,0,WorkerPools.darkFiles,0,tempDarkFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for master dark frames; masterDarkCount ends up as the length of the new
			// array.
			if (tempMasterDarkFiles!=null)
	    	{
				if (copyOfMasterDarkFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark frames");
					
					int numberOfSimilarFiles=0;
					File tempMasterDarkFile=null,copyOfMasterDarkFile=null;
					for (int i=0;i<tempMasterDarkFiles.length;i++)
					{
						boolean match=false;
						tempMasterDarkFile=tempMasterDarkFiles[i];
						for (int j=0;j<copyOfMasterDarkFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterDarkFile=copyOfMasterDarkFiles[j];
							if (tempMasterDarkFile.getAbsolutePath().equals(copyOfMasterDarkFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.masterDarkCount=copyOfMasterDarkFiles.length+numberOfSimilarFiles;
					WorkerPools.masterDarkFiles=new File[WorkerPools.masterDarkCount];
				    System.arraycopy(copyOfMasterDarkFiles,0,WorkerPools.masterDarkFiles,0,copyOfMasterDarkFiles.length);
					int pointer=0;
					for (int i=0;i<tempMasterDarkFiles.length;i++)
					{
						boolean match=false;
						tempMasterDarkFile=tempMasterDarkFiles[i];
						for (int j=0;j<copyOfMasterDarkFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterDarkFile=copyOfMasterDarkFiles[j];
							if (tempMasterDarkFile.getAbsolutePath().equals(copyOfMasterDarkFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.masterDarkFiles[copyOfMasterDarkFiles.length+pointer]=tempMasterDarkFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.masterDarkCount=tempMasterDarkFiles.length;
					WorkerPools.masterDarkFiles=new File[WorkerPools.masterDarkCount];
				    System.arraycopy(tempMasterDarkFiles,0,WorkerPools.masterDarkFiles,0,tempMasterDarkFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for dark flat frames.
			if (tempDarkFlatFiles!=null)
	    	{
				if (copyOfDarkFlatFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded dark flat frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded dark flat frames");
					
					int numberOfSimilarFiles=0;
					File tempDarkFlatFile=null,copyOfDarkFlatFile=null;
					for (int i=0;i<tempDarkFlatFiles.length;i++)
					{
						boolean match=false;
						tempDarkFlatFile=tempDarkFlatFiles[i];
						for (int j=0;j<copyOfDarkFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfDarkFlatFile=copyOfDarkFlatFiles[j];
							if (tempDarkFlatFile.getAbsolutePath().equals(copyOfDarkFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.darkFlatCount=copyOfDarkFlatFiles.length+numberOfSimilarFiles;
					WorkerPools.darkFlatFiles=new File[WorkerPools.darkFlatCount];
				    System.arraycopy(copyOfDarkFlatFiles,0,WorkerPools.darkFlatFiles,0,copyOfDarkFlatFiles.length);
					int pointer=0;
					for (int i=0;i<tempDarkFlatFiles.length;i++)
					{
						boolean match=false;
						tempDarkFlatFile=tempDarkFlatFiles[i];
						for (int j=0;j<copyOfDarkFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfDarkFlatFile=copyOfDarkFlatFiles[j];
							if (tempDarkFlatFile.getAbsolutePath().equals(copyOfDarkFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.darkFlatFiles[copyOfDarkFlatFiles.length+pointer]=tempDarkFlatFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.darkFlatCount=tempDarkFlatFiles.length;
					WorkerPools.darkFlatFiles=new File[WorkerPools.darkFlatCount];
				    System.arraycopy(tempDarkFlatFiles,0,WorkerPools.darkFlatFiles,0,tempDarkFlatFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for master dark flat frames.
			if (tempMasterDarkFlatFiles!=null)
	    	{
				if (copyOfMasterDarkFlatFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark Flat frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark Flat frames");
					
					int numberOfSimilarFiles=0;
					File tempMasterDarkFlatFile=null,copyOfMasterDarkFlatFile=null;
					for (int i=0;i<tempMasterDarkFlatFiles.length;i++)
					{
						boolean match=false;
						tempMasterDarkFlatFile=tempMasterDarkFlatFiles[i];
						for (int j=0;j<copyOfMasterDarkFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterDarkFlatFile=copyOfMasterDarkFlatFiles[j];
							if (tempMasterDarkFlatFile.getAbsolutePath().equals(copyOfMasterDarkFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.masterDarkFlatCount=copyOfMasterDarkFlatFiles.length+numberOfSimilarFiles;
					WorkerPools.masterDarkFlatFiles=new File[WorkerPools.masterDarkFlatCount];
				    System.arraycopy(copyOfMasterDarkFlatFiles,0,WorkerPools.masterDarkFlatFiles,0,copyOfMasterDarkFlatFiles.length);
					int pointer=0;
					for (int i=0;i<tempMasterDarkFlatFiles.length;i++)
					{
						boolean match=false;
						tempMasterDarkFlatFile=tempMasterDarkFlatFiles[i];
						for (int j=0;j<copyOfMasterDarkFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterDarkFlatFile=copyOfMasterDarkFlatFiles[j];
							if (tempMasterDarkFlatFile.getAbsolutePath().equals(copyOfMasterDarkFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.masterDarkFlatFiles[copyOfMasterDarkFlatFiles.length+pointer]=tempMasterDarkFlatFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.masterDarkFlatCount=tempMasterDarkFlatFiles.length;
					WorkerPools.masterDarkFlatFiles=new File[WorkerPools.masterDarkFlatCount];
				    System.arraycopy(tempMasterDarkFlatFiles,0,WorkerPools.masterDarkFlatFiles,0,tempMasterDarkFlatFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for flat frames.
			if (tempFlatFiles!=null)
	    	{
				if (copyOfFlatFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded flat frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded flat frames");
					
					int numberOfSimilarFiles=0;
					File tempFlatFile=null,copyOfFlatFile=null;
					for (int i=0;i<tempFlatFiles.length;i++)
					{
						boolean match=false;
						tempFlatFile=tempFlatFiles[i];
						for (int j=0;j<copyOfFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfFlatFile=copyOfFlatFiles[j];
							if (tempFlatFile.getAbsolutePath().equals(copyOfFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.flatCount=copyOfFlatFiles.length+numberOfSimilarFiles;
					WorkerPools.flatFiles=new File[WorkerPools.flatCount];
				    System.arraycopy(copyOfFlatFiles,0,WorkerPools.flatFiles,0,copyOfFlatFiles.length);
					int pointer=0;
					for (int i=0;i<tempFlatFiles.length;i++)
					{
						boolean match=false;
						tempFlatFile=tempFlatFiles[i];
						for (int j=0;j<copyOfFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfFlatFile=copyOfFlatFiles[j];
							if (tempFlatFile.getAbsolutePath().equals(copyOfFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.flatFiles[copyOfFlatFiles.length+pointer]=tempFlatFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.flatCount=tempFlatFiles.length;
					WorkerPools.flatFiles=new File[WorkerPools.flatCount];
				    System.arraycopy(tempFlatFiles,0,WorkerPools.flatFiles,0,tempFlatFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for master flat frames.
			if (tempMasterFlatFiles!=null)
	    	{
				if (copyOfMasterFlatFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Flat frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Flat frames");
					
					int numberOfSimilarFiles=0;
					File tempMasterFlatFile=null,copyOfMasterFlatFile=null;
					for (int i=0;i<tempMasterFlatFiles.length;i++)
					{
						boolean match=false;
						tempMasterFlatFile=tempMasterFlatFiles[i];
						for (int j=0;j<copyOfMasterFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterFlatFile=copyOfMasterFlatFiles[j];
							if (tempMasterFlatFile.getAbsolutePath().equals(copyOfMasterFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.masterFlatCount=copyOfMasterFlatFiles.length+numberOfSimilarFiles;
					WorkerPools.masterFlatFiles=new File[WorkerPools.masterFlatCount];
				    System.arraycopy(copyOfMasterFlatFiles,0,WorkerPools.masterFlatFiles,0,copyOfMasterFlatFiles.length);
					int pointer=0;
					for (int i=0;i<tempMasterFlatFiles.length;i++)
					{
						boolean match=false;
						tempMasterFlatFile=tempMasterFlatFiles[i];
						for (int j=0;j<copyOfMasterFlatFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterFlatFile=copyOfMasterFlatFiles[j];
							if (tempMasterFlatFile.getAbsolutePath().equals(copyOfMasterFlatFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.masterFlatFiles[copyOfMasterFlatFiles.length+pointer]=tempMasterFlatFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.masterFlatCount=tempMasterFlatFiles.length;
					WorkerPools.masterFlatFiles=new File[WorkerPools.masterFlatCount];
				    System.arraycopy(tempMasterFlatFiles,0,WorkerPools.masterFlatFiles,0,tempMasterFlatFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for bias frames.
			if (tempBiasFiles!=null)
	    	{
				if (copyOfBiasFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded bias frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded bias frames");
					
					int numberOfSimilarFiles=0;
					File tempBiasFile=null,copyOfBiasFile=null;
					for (int i=0;i<tempBiasFiles.length;i++)
					{
						boolean match=false;
						tempBiasFile=tempBiasFiles[i];
						for (int j=0;j<copyOfBiasFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfBiasFile=copyOfBiasFiles[j];
							if (tempBiasFile.getAbsolutePath().equals(copyOfBiasFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.biasCount=copyOfBiasFiles.length+numberOfSimilarFiles;
					WorkerPools.biasFiles=new File[WorkerPools.biasCount];
				    System.arraycopy(copyOfBiasFiles,0,WorkerPools.biasFiles,0,copyOfBiasFiles.length);
					int pointer=0;
					for (int i=0;i<tempBiasFiles.length;i++)
					{
						boolean match=false;
						tempBiasFile=tempBiasFiles[i];
						for (int j=0;j<copyOfBiasFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfBiasFile=copyOfBiasFiles[j];
							if (tempBiasFile.getAbsolutePath().equals(copyOfBiasFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.biasFiles[copyOfBiasFiles.length+pointer]=tempBiasFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.biasCount=tempBiasFiles.length;
					WorkerPools.biasFiles=new File[WorkerPools.biasCount];
				    System.arraycopy(tempBiasFiles,0,WorkerPools.biasFiles,0,tempBiasFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for master bias frames.
			if (tempMasterBiasFiles!=null)
	    	{
				if (copyOfMasterBiasFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Bias frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Bias frames");
					
					int numberOfSimilarFiles=0;
					File tempMasterBiasFile=null,copyOfMasterBiasFile=null;
					for (int i=0;i<tempMasterBiasFiles.length;i++)
					{
						boolean match=false;
						tempMasterBiasFile=tempMasterBiasFiles[i];
						for (int j=0;j<copyOfMasterBiasFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterBiasFile=copyOfMasterBiasFiles[j];
							if (tempMasterBiasFile.getAbsolutePath().equals(copyOfMasterBiasFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.masterBiasCount=copyOfMasterBiasFiles.length+numberOfSimilarFiles;
					WorkerPools.masterBiasFiles=new File[WorkerPools.masterBiasCount];
				    System.arraycopy(copyOfMasterBiasFiles,0,WorkerPools.masterBiasFiles,0,copyOfMasterBiasFiles.length);
					int pointer=0;
					for (int i=0;i<tempMasterBiasFiles.length;i++)
					{
						boolean match=false;
						tempMasterBiasFile=tempMasterBiasFiles[i];
						for (int j=0;j<copyOfMasterBiasFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfMasterBiasFile=copyOfMasterBiasFiles[j];
							if (tempMasterBiasFile.getAbsolutePath().equals(copyOfMasterBiasFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.masterBiasFiles[copyOfMasterBiasFiles.length+pointer]=tempMasterBiasFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.masterBiasCount=tempMasterBiasFiles.length;
					WorkerPools.masterBiasFiles=new File[WorkerPools.masterBiasCount];
				    System.arraycopy(tempMasterBiasFiles,0,WorkerPools.masterBiasFiles,0,tempMasterBiasFiles.length);
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Same merge for bad pixel maps.
			if (tempBadPixelFiles!=null)
			{
				if (copyOfBadPixelFiles!=null)
				{
					progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded Bad Pixel Map frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Bad Pixel Map frames");
					
					int numberOfSimilarFiles=0;
					File tempBadPixelFile=null,copyOfBadPixelFile=null;
					for (int i=0;i<tempBadPixelFiles.length;i++)
					{
						boolean match=false;
						tempBadPixelFile=tempBadPixelFiles[i];
						for (int j=0;j<copyOfBadPixelFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfBadPixelFile=copyOfBadPixelFiles[j];
							if (tempBadPixelFile.getAbsolutePath().equals(copyOfBadPixelFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							numberOfSimilarFiles++;
						}
					}
					
					WorkerPools.badPixelCount=copyOfBadPixelFiles.length+numberOfSimilarFiles;
					WorkerPools.badPixelFiles=new File[WorkerPools.badPixelCount];
				    System.arraycopy(copyOfBadPixelFiles,0,WorkerPools.badPixelFiles,0,copyOfBadPixelFiles.length);
					int pointer=0;
					for (int i=0;i<tempBadPixelFiles.length;i++)
					{
						boolean match=false;
						tempBadPixelFile=tempBadPixelFiles[i];
						for (int j=0;j<copyOfBadPixelFiles.length;j++)
						{
							if (isCancelled()) {
								return null;
							}
							copyOfBadPixelFile=copyOfBadPixelFiles[j];
							if (tempBadPixelFile.getAbsolutePath().equals(copyOfBadPixelFile.getAbsolutePath()))
							{
								match=true;
								break;
							}
						}
						
						if (!match)
						{
							WorkerPools.badPixelFiles[copyOfBadPixelFiles.length+pointer]=tempBadPixelFile;
							pointer++;
						}
					}
				}
				else
				{
					WorkerPools.badPixelCount=tempBadPixelFiles.length;
					WorkerPools.badPixelFiles=new File[WorkerPools.badPixelCount];
				    System.arraycopy(tempBadPixelFiles,0,WorkerPools.badPixelFiles,0,tempBadPixelFiles.length);
				}
	    	}
			
			// The processed, rejection, normalization and weight merges follow the same steps as
			// the light merge.
			if (tempProcessedFiles!=null)
		    {
				if (copyOfProcessedFiles!=null)
				{
		            progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded processed frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded processed frames");
		    		
		    		int numberOfSimilarFiles=0;
		    		File tempProcessedFile=null,copyOfProcessedFile=null;
			    	for (int i=0;i<tempProcessedFiles.length;i++)
			    	{
		    			boolean match=false;
		    			tempProcessedFile=tempProcessedFiles[i];
		    			for (int j=0;j<copyOfProcessedFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfProcessedFile=copyOfProcessedFiles[j];
		    				if (tempProcessedFile.getAbsolutePath().equals(copyOfProcessedFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				numberOfSimilarFiles++;
		    			}
			    	}
			    	
			    	WorkerPools.processedCount=copyOfProcessedFiles.length+numberOfSimilarFiles;
        	    	WorkerPools.processedFiles=new File[WorkerPools.processedCount];
        	    	System.arraycopy(copyOfProcessedFiles,0,WorkerPools.processedFiles,0,copyOfProcessedFiles.length);
		    		int pointer=0;
		    		for (int i=0;i<tempProcessedFiles.length;i++)
		    		{
		    			boolean match=false;
		    			tempProcessedFile=tempProcessedFiles[i];
		    			for (int j=0;j<copyOfProcessedFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfProcessedFile=copyOfProcessedFiles[j];
		    				if (tempProcessedFile.getAbsolutePath().equals(copyOfProcessedFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				WorkerPools.processedFiles[copyOfProcessedFiles.length+pointer]=tempProcessedFile;
		    				pointer++;
		    			}
		    		}
				}
				else
				{
					WorkerPools.processedCount=tempProcessedFiles.length;
					WorkerPools.processedFiles=new File[WorkerPools.processedCount];
		       	    System.arraycopy(tempProcessedFiles,0,WorkerPools.processedFiles,0,tempProcessedFiles.length);
				}
		    }
			
			// Same merge for rejection maps, which only come from the isFITS branch of the sorting
			// passes.
			if (tempRejectionFiles!=null)
		    {
				if (copyOfRejectionFiles!=null)
				{
		            progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded rejection map frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded rejection map frames");
		    		
		    		int numberOfSimilarFiles=0;
		    		File tempRejectionFile=null,copyOfRejectionFile=null;
			    	for (int i=0;i<tempRejectionFiles.length;i++)
			    	{
		    			boolean match=false;
		    			tempRejectionFile=tempRejectionFiles[i];
		    			for (int j=0;j<copyOfRejectionFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfRejectionFile=copyOfRejectionFiles[j];
		    				if (tempRejectionFile.getAbsolutePath().equals(copyOfRejectionFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				numberOfSimilarFiles++;
		    			}
			    	}
			    	
			    	WorkerPools.rejectionCount=copyOfRejectionFiles.length+numberOfSimilarFiles;
        	    	WorkerPools.rejectionFiles=new File[WorkerPools.rejectionCount];
        	    	System.arraycopy(copyOfRejectionFiles,0,WorkerPools.rejectionFiles,0,copyOfRejectionFiles.length);
		    		int pointer=0;
		    		for (int i=0;i<tempRejectionFiles.length;i++)
		    		{
		    			boolean match=false;
		    			tempRejectionFile=tempRejectionFiles[i];
		    			for (int j=0;j<copyOfRejectionFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfRejectionFile=copyOfRejectionFiles[j];
		    				if (tempRejectionFile.getAbsolutePath().equals(copyOfRejectionFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				WorkerPools.rejectionFiles[copyOfRejectionFiles.length+pointer]=tempRejectionFile;
		    				pointer++;
		    			}
		    		}
				}
				else
				{
					WorkerPools.rejectionCount=tempRejectionFiles.length;
					WorkerPools.rejectionFiles=new File[WorkerPools.rejectionCount];
		       	    System.arraycopy(tempRejectionFiles,0,WorkerPools.rejectionFiles,0,tempRejectionFiles.length);
				}
		    }
			
			// Same merge for normalization maps.
			if (tempNormalizationFiles!=null)
		    {
				if (copyOfNormalizationFiles!=null)
				{
		            progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded normalization map frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded normalization map frames");
		    		
		    		int numberOfSimilarFiles=0;
		    		File tempNormalizationFile=null,copyOfNormalizationFile=null;
			    	for (int i=0;i<tempNormalizationFiles.length;i++)
			    	{
		    			boolean match=false;
		    			tempNormalizationFile=tempNormalizationFiles[i];
		    			for (int j=0;j<copyOfNormalizationFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfNormalizationFile=copyOfNormalizationFiles[j];
		    				if (tempNormalizationFile.getAbsolutePath().equals(copyOfNormalizationFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				numberOfSimilarFiles++;
		    			}
			    	}
			    	
			    	WorkerPools.normalizationCount=copyOfNormalizationFiles.length+numberOfSimilarFiles;
        	    	WorkerPools.normalizationFiles=new File[WorkerPools.normalizationCount];
        	    	System.arraycopy(copyOfNormalizationFiles,0,WorkerPools.normalizationFiles,0,copyOfNormalizationFiles.length);
		    		int pointer=0;
		    		for (int i=0;i<tempNormalizationFiles.length;i++)
		    		{
		    			boolean match=false;
		    			tempNormalizationFile=tempNormalizationFiles[i];
		    			for (int j=0;j<copyOfNormalizationFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfNormalizationFile=copyOfNormalizationFiles[j];
		    				if (tempNormalizationFile.getAbsolutePath().equals(copyOfNormalizationFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				WorkerPools.normalizationFiles[copyOfNormalizationFiles.length+pointer]=tempNormalizationFile;
		    				pointer++;
		    			}
		    		}
				}
				else
				{
					WorkerPools.normalizationCount=tempNormalizationFiles.length;
					WorkerPools.normalizationFiles=new File[WorkerPools.normalizationCount];
		       	    System.arraycopy(tempNormalizationFiles,0,WorkerPools.normalizationFiles,0,tempNormalizationFiles.length);
				}
		    }
			
			// Same merge for weight maps.
			if (tempWeightFiles!=null)
		    {
				if (copyOfWeightFiles!=null)
				{
		            progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking for duplicates with already loaded weight map frames",null,0,0);
		            talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded weight map frames");
		    		
		    		int numberOfSimilarFiles=0;
		    		File tempWeightFile=null,copyOfWeightFile=null;
			    	for (int i=0;i<tempWeightFiles.length;i++)
			    	{
		    			boolean match=false;
		    			tempWeightFile=tempWeightFiles[i];
		    			for (int j=0;j<copyOfWeightFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfWeightFile=copyOfWeightFiles[j];
		    				if (tempWeightFile.getAbsolutePath().equals(copyOfWeightFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				numberOfSimilarFiles++;
		    			}
			    	}
			    	
			    	WorkerPools.weightCount=copyOfWeightFiles.length+numberOfSimilarFiles;
        	    	WorkerPools.weightFiles=new File[WorkerPools.weightCount];
        	    	System.arraycopy(copyOfWeightFiles,0,WorkerPools.weightFiles,0,copyOfWeightFiles.length);
		    		int pointer=0;
		    		for (int i=0;i<tempWeightFiles.length;i++)
		    		{
		    			boolean match=false;
		    			tempWeightFile=tempWeightFiles[i];
		    			for (int j=0;j<copyOfWeightFiles.length;j++)
		    			{
		    				if (isCancelled()) {
								return null;
							}
		    				copyOfWeightFile=copyOfWeightFiles[j];
		    				if (tempWeightFile.getAbsolutePath().equals(copyOfWeightFile.getAbsolutePath()))
		    				{
		    					match=true;
		    					break;
		    				}
		    			}
		        		
		    			if (!match)
		    			{
		    				WorkerPools.weightFiles[copyOfWeightFiles.length+pointer]=tempWeightFile;
		    				pointer++;
		    			}
		    		}
				}
				else
				{
					WorkerPools.weightCount=tempWeightFiles.length;
					WorkerPools.weightFiles=new File[WorkerPools.weightCount];
		       	    System.arraycopy(tempWeightFiles,0,WorkerPools.weightFiles,0,tempWeightFiles.length);
				}
		    }
			
	        
	        //clear some memory
			tempLightFiles=null;
			// The temp arrays are dropped; their files now live only in the WorkerPools lists.
			tempIntegrationFiles=null;
	        tempDarkFiles=null;
	        tempMasterDarkFiles=null;
	        tempDarkFlatFiles=null;
	        tempMasterDarkFlatFiles=null;
	        tempFlatFiles=null;
	        tempMasterFlatFiles=null;
	        tempBiasFiles=null;
	        tempMasterBiasFiles=null;
			tempBadPixelFiles=null;
	        tempProcessedFiles=null;
			tempRejectionFiles=null;
	        tempNormalizationFiles=null;
	        tempWeightFiles=null;
		}

		if (isCancelled()) {
			return null;
		}
		// Progress 67: the per-type lists are final, and the rest of the method rebuilds the table
		// from them.
		progress=67;
		setProgress(Math.min(progress,100));
		
		/************************************************************************************
		*	2.rebuild frames overview array
		************************************************************************************/

    	progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: rebuilding all frame details...",null,0,0);
		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: rebuilding all frame details...");
		
		// frameSlots row 0 holds every File and row 1 the type name of each, with a length equal
		// to the sum of all fifteen WorkerPools counts.
		WorkerPools.frameSlots=new Object[2][WorkerPools.lightCount+WorkerPools.darkCount+WorkerPools.flatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.integrationCount+WorkerPools.masterDarkCount+WorkerPools.masterFlatCount+WorkerPools.masterBiasCount+WorkerPools.processedCount+WorkerPools.darkFlatCount+WorkerPools.masterDarkFlatCount+WorkerPools.rejectionCount+WorkerPools.normalizationCount+WorkerPools.weightCount];
		if (WorkerPools.lightFiles!=null)
		{
			// Blocks are laid out in a fixed order: light, flat, dark, dark flat, bias, bad pixel,
			// master flat, master dark, master dark flat, master bias, integration, processed,
			// rejection, normalization, weight. Each block starts at the sum of the counts before
			// it; with 3 lights, 2 flats and 4 darks, lights fill 0 to 2, flats 3 to 4 and darks 5
			// to 8.
			int k=0,workingFramesIndex=0;
			// workingFramesIndex is 0 for the file row and then 1 for the type-name row; it is a
			// fresh local in every block.
			System.arraycopy(WorkerPools.lightFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.lightCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.lightCount);j++)
			{
				// Every slot of the block gets the same type name; labels are numbered from these
				// names later.
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[0];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.flatFiles!=null)
		{
			// The flat block starts right after the light block, at index lightCount.
			int k=WorkerPools.lightCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.flatFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.flatCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.flatCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[1];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.darkFiles!=null)
		{
			// The dark block starts after lights and flats.
			int k=WorkerPools.lightCount+WorkerPools.flatCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.darkFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.darkCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.darkCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[2];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.darkFlatFiles!=null)
		{
			// The dark flat block starts after lights, flats and darks.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.darkFlatFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.darkFlatCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.darkFlatCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[11];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.biasFiles!=null)
		{
			// The bias block follows the dark flat block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.biasFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.biasCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.biasCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[3];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.badPixelFiles!=null)
		{
			// The bad pixel block follows the bias block; a null list adds nothing, though its
			// count still enters the offset of later blocks.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.badPixelFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.badPixelCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.badPixelCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[6];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.masterFlatFiles!=null)
		{
			// The master flat block follows the bad pixel block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.masterFlatFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.masterFlatCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.masterFlatCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[7];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.masterDarkFiles!=null)
		{
			// The master dark block follows the master flat block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.masterDarkFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.masterDarkCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.masterDarkCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[8];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.masterDarkFlatFiles!=null)
		{
			// The master dark flat block follows the master dark block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.masterDarkFlatFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.masterDarkFlatCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.masterDarkFlatCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[12];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.masterBiasFiles!=null)
		{
			// The master bias block follows the master dark flat block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount+WorkerPools.masterDarkFlatCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.masterBiasFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.masterBiasCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.masterBiasCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[9];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.integrationFiles!=null)
		{
			// The integration block starts after all calibration and master blocks.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount+WorkerPools.masterDarkFlatCount+WorkerPools.masterBiasCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.integrationFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.integrationCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.integrationCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[10];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.processedFiles!=null)
		{
			// The processed block follows the integration block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount+WorkerPools.masterDarkFlatCount+WorkerPools.masterBiasCount+WorkerPools.integrationCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.processedFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.processedCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.processedCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[4];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.rejectionFiles!=null)
		{
			// The rejection block follows the processed block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount+WorkerPools.masterDarkFlatCount+WorkerPools.masterBiasCount+WorkerPools.integrationCount+WorkerPools.processedCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.rejectionFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.rejectionCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.rejectionCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[13];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.normalizationFiles!=null)
		{
			// The normalization block follows the rejection block.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount+WorkerPools.masterDarkFlatCount+WorkerPools.masterBiasCount+WorkerPools.integrationCount+WorkerPools.processedCount+WorkerPools.rejectionCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.normalizationFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.normalizationCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.normalizationCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[14];
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (WorkerPools.weightFiles!=null)
		{
			// The weight block is last and ends at the full length of frameSlots.
			int k=WorkerPools.lightCount+WorkerPools.flatCount+WorkerPools.darkCount+WorkerPools.darkFlatCount+WorkerPools.biasCount+WorkerPools.badPixelCount+WorkerPools.masterFlatCount+WorkerPools.masterDarkCount+WorkerPools.masterDarkFlatCount+WorkerPools.masterBiasCount+WorkerPools.integrationCount+WorkerPools.processedCount+WorkerPools.rejectionCount+WorkerPools.normalizationCount,workingFramesIndex=0;
			System.arraycopy(WorkerPools.weightFiles,0,WorkerPools.frameSlots[workingFramesIndex],k,(WorkerPools.weightCount));
			workingFramesIndex++;
			for (int j=k;j<(k+WorkerPools.weightCount);j++)
			{
				WorkerPools.frameSlots[workingFramesIndex][j]=TalbeVik.frameTypeNames[15];
				if (isCancelled()) {
					return null;
				}
			}
		}
		
		if (isCancelled()) {
			return null;
		}
		
		/************************************************************************************
		*		3.create new data array for full data 
		************************************************************************************/
		
		int columnCount=TalbeVik.columnNames.length;
		// frameCount is the total of all lists; with none loaded the method returns a pair of
		// nulls, which done() turns into clearing WorkerPools.frameRows and frameMetaData.
		int frameCount=WorkerPools.frameSlots[0].length;
		if (frameCount==0)
		{
			Object[] returnObjects=new Object[2];
			returnObjects[0]=null;
			returnObjects[1]=null;
			return returnObjects;
		}
		float numberOfFrames=frameCount;
		
		// One output row per slot, in frameSlots order, with the table's column count.
		Object[][] workingRows=new Object[frameCount][columnCount];
		// The bar is reset before it jumps to 69; this phase then reports progress from 69 up to
		// 80.
		setProgress(0);
		
		// Label numbering starts at 1 for each type and runs over old and new rows together, so
		// all rows of a type are renumbered on every run.
		int lightIndex=1,
			integrationIndex=1,
			darkIndex=1,
			masterDarkIndex=1,
			darkFlatIndex=1,
			masterDarkFlatIndex=1,
			flatIndex=1,
			masterFlatIndex=1,
			biasIndex=1,
			masterBiasIndex=1,
			badPixelIndex=1,
			processedIndex=1,
			rejectionIndex=1,
			normalizationIndex=1,
			weightIndex=1;

		if (isCancelled()) {
			return null;
		}
		progress=69;
		setProgress(Math.min(progress,100));
		
		progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: checking if frames were identified earlier...",null,0,0);
        talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking if frames were identified earlier...");
		
		NumberFormat lightDf=null;
		NumberFormat biasDf=null;
		NumberFormat darkDf=null;
		NumberFormat flatDf=null;
		NumberFormat darkFlatDf=null;
		
        // The format object is picked by how many decimal digits the type's total has: under 10
        // uses pad1, 10 to 99 pad2, 100 to 999 pad3, 1000 to 9999 pad4, and larger pad5. For
        // example 250 lights use pad3 for every light label; only light, bias, dark, flat and dark
        // flat labels use these formats.
        if (WorkerPools.lightCount<10)
        {
        	lightDf=TalbeVik.pad1;
        }
        else if (WorkerPools.lightCount>=10 && WorkerPools.lightCount<100)
        {
        	lightDf=TalbeVik.pad2;
        }
        else if (WorkerPools.lightCount>=100 && WorkerPools.lightCount<1000)
        {
        	lightDf=TalbeVik.pad3;
        }
        else if (WorkerPools.lightCount>=1000 && WorkerPools.lightCount<10000)
        {
        	lightDf=TalbeVik.pad4;
        }
        else
        {
        	lightDf=TalbeVik.pad5;
        }

        // Same digit-count choice for the bias total.
        if (WorkerPools.biasCount<10)
        {
        	biasDf=TalbeVik.pad1;
        }
        else if (WorkerPools.biasCount>=10 && WorkerPools.biasCount<100)
        {
        	biasDf=TalbeVik.pad2;
        }
        else if (WorkerPools.biasCount>=100 && WorkerPools.biasCount<1000)
        {
        	biasDf=TalbeVik.pad3;
        }
        else if (WorkerPools.biasCount>=1000 && WorkerPools.biasCount<10000)
        {
        	biasDf=TalbeVik.pad4;
        }
        else
        {
        	biasDf=TalbeVik.pad5;
        }

        // Same digit-count choice for the dark total.
        if (WorkerPools.darkCount<10)
        {
        	darkDf=TalbeVik.pad1;
        }
        else if (WorkerPools.darkCount>=10 && WorkerPools.darkCount<100)
        {
        	darkDf=TalbeVik.pad2;
        }
        else if (WorkerPools.darkCount>=100 && WorkerPools.darkCount<1000)
        {
        	darkDf=TalbeVik.pad3;
        }
        else if (WorkerPools.darkCount>=1000 && WorkerPools.darkCount<10000)
        {
        	darkDf=TalbeVik.pad4;
        }
        else
        {
        	darkDf=TalbeVik.pad5;
        }

        // Same digit-count choice for the flat total.
        if (WorkerPools.flatCount<10)
        {
        	flatDf=TalbeVik.pad1;
        }
        else if (WorkerPools.flatCount>=10 && WorkerPools.flatCount<100)
        {
        	flatDf=TalbeVik.pad2;
        }
        else if (WorkerPools.flatCount>=100 && WorkerPools.flatCount<1000)
        {
        	flatDf=TalbeVik.pad3;
        }
        else if (WorkerPools.flatCount>=1000 && WorkerPools.flatCount<10000)
        {
        	flatDf=TalbeVik.pad4;
        }
        else
        {
        	flatDf=TalbeVik.pad5;
        }

        // Same digit-count choice for the dark flat total.
        if (WorkerPools.darkFlatCount<10)
        {
        	darkFlatDf=TalbeVik.pad1;
        }
        else if (WorkerPools.darkFlatCount>=10 && WorkerPools.darkFlatCount<100)
        {
        	darkFlatDf=TalbeVik.pad2;
        }
        else if (WorkerPools.darkFlatCount>=100 && WorkerPools.darkFlatCount<1000)
        {
        	darkFlatDf=TalbeVik.pad3;
        }
        else if (WorkerPools.darkFlatCount>=1000 && WorkerPools.darkFlatCount<10000)
        {
        	darkFlatDf=TalbeVik.pad4;
        }
        else
        {
        	darkFlatDf=TalbeVik.pad5;
        }

        // Builds one table row per slot: column 0 the checkbox value, column 1 the label, column 2
        // the file and columns 3 onward its details.
        for (int i=0;i<frameCount;i++)
        {
			if (isCancelled()) {
				return null;
			}
			
			// Column 2 gets the very File object from the lists, which the == comparisons below
			// and in the marking steps depend on.
			workingRows[i][2]=(File)WorkerPools.frameSlots[0][i];
			boolean match=false;
			
			//reuse the details of frames that were already in the session
		    if (WorkerPools.frameRows!=null)
		    {
				// A slot counts as already shown when an earlier row in WorkerPools.frameRows
				// holds the same File object (==), not merely an equal path; its checkbox value
				// and details are then carried over.
				for (int j=0;j<WorkerPools.frameRows.length;j++)
			    {
			    	File file=(File)WorkerPools.frameRows[j][2];
			    	if (file==(File)workingRows[i][2])
			    	{
			    		match=true;
			    		
			    		//checkbox state
			    		workingRows[i][0]=(Boolean)WorkerPools.frameRows[j][0];
			    		//detail columns
			    		for (int k=3;k<columnCount;k++)
						{
							// Detail columns 3 and up are copied by reference from the old row.
							workingRows[i][k]=WorkerPools.frameRows[j][k];
						}
			    		//type as string
						if (TalbeVik.frameTypeNames[0].equals(WorkerPools.frameSlots[1][i]))
						{
							// Labels take the form type name, a space and the formatted index; for
							// example the fifth light of 40 is formatted with pad2 from the value
							// 5.
							workingRows[i][1]=TalbeVik.frameTypeNames[0]+" "+lightDf.format(lightIndex++);
						}
						if (TalbeVik.frameTypeNames[2].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[2]+" "+darkDf.format(darkIndex++);
						}
						if (TalbeVik.frameTypeNames[1].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[1]+" "+flatDf.format(flatIndex++);
						}
						if (TalbeVik.frameTypeNames[3].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[3]+" "+biasDf.format(biasIndex++);
						}
						if (TalbeVik.frameTypeNames[6].equals(WorkerPools.frameSlots[1][i]))
						{
							// Master and bad pixel labels add a short code after a doubled space,
							// for example the type name, two spaces, "BPM-" and the plain index 2.
							workingRows[i][1]=TalbeVik.frameTypeNames[6]+" "+" BPM"+"-"+(badPixelIndex++);
						}
						if (TalbeVik.frameTypeNames[7].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[7]+" "+" MF"+"-"+(masterFlatIndex++);
						}
						if (TalbeVik.frameTypeNames[8].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[8]+" "+" MD"+"-"+(masterDarkIndex++);
						}
						if (TalbeVik.frameTypeNames[9].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[9]+" "+" MB"+"-"+(masterBiasIndex++);
						}
						if (TalbeVik.frameTypeNames[10].equals(WorkerPools.frameSlots[1][i]))
						{
							// Integration, processed, rejection, normalization and weight labels
							// use the plain unformatted index.
							workingRows[i][1]=TalbeVik.frameTypeNames[10]+" "+(integrationIndex++);
						}
						if (TalbeVik.frameTypeNames[4].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[4]+" "+(processedIndex++);
						}
						if (TalbeVik.frameTypeNames[11].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[11]+" "+darkFlatDf.format(darkFlatIndex++);
						}
						if (TalbeVik.frameTypeNames[12].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[12]+" "+" MDF"+"-"+(masterDarkFlatIndex++);
						}
						if (TalbeVik.frameTypeNames[13].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[13]+" "+(rejectionIndex++);
						}
						if (TalbeVik.frameTypeNames[14].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[14]+" "+(normalizationIndex++);
						}
						if (TalbeVik.frameTypeNames[15].equals(WorkerPools.frameSlots[1][i]))
						{
							workingRows[i][1]=TalbeVik.frameTypeNames[15]+" "+(weightIndex++);
						}
			    	}
					if (isCancelled()) {
						return null;
					}
				}
		    }
			
			if (isCancelled()) {
				return null;
			}
			
			// A slot without an earlier row gets a new checkbox value and label, and its details
			// from this run's reading.
			if (!match)
			{
				if (TalbeVik.frameTypeNames[0].equals(WorkerPools.frameSlots[1][i]))
				{
					// For light, dark, flat and bias frames the initial checkbox follows the group
					// button of that type; every other type starts checked.
					if (TalbeVik.group0Button.isSelected())
					{
						workingRows[i][0]=new Boolean(true);
					}
					else
					{
						workingRows[i][0]=new Boolean(false);
					}
					
					workingRows[i][1]=TalbeVik.frameTypeNames[0]+" "+lightDf.format(lightIndex++);
				}
				if (TalbeVik.frameTypeNames[2].equals(WorkerPools.frameSlots[1][i]))
				{
					if (TalbeVik.group2Button.isSelected())
					{
						workingRows[i][0]=new Boolean(true);
					}
					else
					{
						workingRows[i][0]=new Boolean(false);
					}
					
					workingRows[i][1]=TalbeVik.frameTypeNames[2]+" "+darkDf.format(darkIndex++);
				}
				if (TalbeVik.frameTypeNames[1].equals(WorkerPools.frameSlots[1][i]))
				{
					if (TalbeVik.group1Button.isSelected())
					{
						workingRows[i][0]=new Boolean(true);
					}
					else
					{
						workingRows[i][0]=new Boolean(false);
					}
					
					workingRows[i][1]=TalbeVik.frameTypeNames[1]+" "+flatDf.format(flatIndex++);
				}
				if (TalbeVik.frameTypeNames[3].equals(WorkerPools.frameSlots[1][i]))
				{
					if (TalbeVik.group3Button.isSelected())
					{
						workingRows[i][0]=new Boolean(true);
					}
					else
					{
						workingRows[i][0]=new Boolean(false);
					}
					
					workingRows[i][1]=TalbeVik.frameTypeNames[3]+" "+biasDf.format(biasIndex++);
				}
				if (TalbeVik.frameTypeNames[6].equals(WorkerPools.frameSlots[1][i]))
				{
					// Master, bad pixel, integration, processed, dark flat and map types are
					// always checked when first added.
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[6]+" "+" BPM"+"-"+(badPixelIndex++);
				}
				if (TalbeVik.frameTypeNames[7].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[7]+" "+" MF"+"-"+(masterFlatIndex++);
				}
				if (TalbeVik.frameTypeNames[8].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[8]+" "+" MD"+"-"+(masterDarkIndex++);
				}
				if (TalbeVik.frameTypeNames[9].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[9]+" "+" MB"+"-"+(masterBiasIndex++);
				}
				if (TalbeVik.frameTypeNames[10].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[10]+" "+(integrationIndex++);
				}
				if (TalbeVik.frameTypeNames[4].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[4]+" "+(processedIndex++);
				}
				if (TalbeVik.frameTypeNames[11].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[11]+" "+darkFlatDf.format(darkFlatIndex++);
				}
				if (TalbeVik.frameTypeNames[12].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[12]+" "+" MDF"+"-"+(masterDarkFlatIndex++);
				}
				if (TalbeVik.frameTypeNames[13].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[13]+" "+rejectionIndex++;
				}
				if (TalbeVik.frameTypeNames[14].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[14]+" "+normalizationIndex++;
				}
				if (TalbeVik.frameTypeNames[15].equals(WorkerPools.frameSlots[1][i]))
				{
					workingRows[i][0]=new Boolean(true);
					workingRows[i][1]=TalbeVik.frameTypeNames[15]+" "+weightIndex++;
				}
				
				// frameListData is null when no files were added; otherwise the row holding the
				// same File object supplies columns 3 onward, and the scan stops at the first such
				// row.
				if (frameListData!=null)
				{
			    	for (int k=0;k<frameListData.length;k++)
			    	{
			    		if ((File)WorkerPools.frameSlots[0][i]==(File)frameListData[k][2])
			    		{
			    			for (int j=3;j<columnCount;j++)
							{
				    			workingRows[i][j]=frameListData[k][j];
							}
			    			
			    			break;
			    		}
			    	}
				}
	    	}
			
			if (isCancelled()) {
				return null;
			}
			// Maps slot progress onto 69 to 80; for example with 20 slots, after the tenth (i=9)
			// the gap is 0.5 × 11 = 5.5, truncated to 5, giving progress 74.
			progressGap=((float)(i+1))/numberOfFrames*11.0f;
			progress=69+(int)progressGap;
			setProgress(Math.min(progress,100));
        }
        
        // The formats are no longer needed once every label is numbered.
        lightDf=null;
        biasDf=null;
        darkDf=null;
        flatDf=null;
        darkFlatDf=null;

		/************************************************************************************
		*		4.add frame marks
		************************************************************************************/
        
        progressDialog.sendConsoleMessage("writeLineToConsoleString",0,0,"FRAME DETAILS UPDATER: adding frame marks...",null,0,0);
        talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding frame marks...");
        
        //deep copies of the calibration links and processing results
        Object[][] threadObjects=null;
        // WorkerPools.frameTable rows are matched by the File in column 0; columns 1, 3, 5 and 7
        // hold linked calibration files and column 9 a Boolean read as the dark scaling flag.
        if (WorkerPools.frameTable!=null)
        {
      	    threadObjects=MatrixOperations.copyObjects2D(WorkerPools.frameTable);
        }
        
        Object[] normalizationStructure=null;
        if (WorkerPools.normalizationRows!=null)
        {
      	    // Only element 0 of normalizationRows is read below, as a two-dimensional array whose
      	    // column 1 holds a File.
      	    normalizationStructure=MatrixOperations.copyObjects(WorkerPools.normalizationRows);
        }
        
        Object[][] tempSectionForStars=null;
        if (WorkerPools.results!=null)
        {
      	    // Star result rows are matched through the File in their column 7.
      	    tempSectionForStars=MatrixOperations.copyObjects2D(WorkerPools.results);
        }
        
        Object[][][] tempSectionRegistration=null;
        if (WorkerPools.registrationResults!=null)
        {
      	    // Each registration entry is matched through its element [0][3], which holds a File.
      	    tempSectionRegistration=MatrixOperations.copyObjects3D(WorkerPools.registrationResults);
        }
        
        if (isCancelled()) {
			return null;
		}
		// Progress 81 opens the marking phase, which later steps through 89, 92, 94, 95, 96 and
		// 98.
		progress=81;
		setProgress(Math.min(progress,100));
	    
        if (workingRows!=null)
	    {        	
        	//append channel and header keyword meta data
	    	if (backup!=null)
	    	{
	    		// Each file's channels and keywords are appended to its label, every value
	    		// preceded by one space; for example channels [R, G] and keywords [EXPTIME] turn
	    		// label L into "L R G EXPTIME".
	    		String channelInfo="";
	    		String keyWordInfo="";
	    		for (int i=0;i<workingRows.length;i++)
	    		{
	    			// Both strings are reset for every row so one file's values never carry into
	    			// the next label.
	    			channelInfo="";
		        	keyWordInfo="";
		        	
	    			// Metadata rows are found by path text, not by object identity; a file without
	    			// a metadata row keeps its label unchanged.
	    			String currentFileName=((File)workingRows[i][2]).toString();
	    			for (int j=0;j<backup.length;j++)
		        	{
		        		String backUpFileName=((File)backup[j][0]).toString();
		        		if (currentFileName.equals(backUpFileName))
		        		{
		        			// A null channel or keyword array adds nothing to the label.
		        			if (backup[j][1]!=null)
		        			{
		        				String[] channels=(String[])(backup[j][1]);
			        			for (int k=0;k<channels.length;k++)
			        			{
			        				if (k==0)
									{
			        					channelInfo=" "+channels[0];
									}
									else
									{
										channelInfo+=" "+channels[k];
									}
			        			}
		        			}
		        			if (backup[j][2]!=null)
		        			{
		        				String[] headerKeywords=(String[])(backup[j][2]);
			        			for (int k=0;k<headerKeywords.length;k++)
			        			{
			        				if (k==0)
									{
			        					keyWordInfo=" "+headerKeywords[0];
									}
									else
									{
										keyWordInfo+=" "+headerKeywords[k];
									}
			        			}
		        			}
			    			break;
		        		}
		        	}
	    			
	    			String frameTag=(String)workingRows[i][1];
    				frameTag=frameTag+channelInfo+keyWordInfo;
	    			workingRows[i][1]=frameTag;
	    		}
	    	}
			
			/***
		    *   mark the calibration links of light frames
		    ***/
		    
		    if (threadObjects!=null)
	        {
		        // Links only light rows: each linked calibration file is looked up among the table
		        // rows, and that row's label with its type name removed is appended to the light's
		        // label.
		        String masterBiasTag="",
		        	   masterDarkTag="",
		        	   masterFlatTag="",
		        	   badPixelMapTag="";
		        for (int i=0;i<workingRows.length;i++)
		        {
		        	masterBiasTag="";
		        	masterDarkTag="";
		        	masterFlatTag="";
		        	badPixelMapTag="";
		        	
	    			boolean match=false;

		        	// startsWith still works after metadata was appended, because every light
		        	// label begins with the light type name.
		        	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
		        	{
	    				String currentFileName=((File)workingRows[i][2]).toString();
	    				// frameTable rows are found by path text; the first match decides, and
	    				// lights without a row receive no marks.
	    				for (int j=0;j<threadObjects.length;j++)
	    				{
	    					String backUpFileName=((File)threadObjects[j][0]).toString();
							if (currentFileName.equals(backUpFileName))
			        		{
			    				match=true;
			    				//master bias
			    				if (threadObjects[j][1]!=null)
			    				{	
			    					// The linked file's row is found by label prefix and path
			    					// text, and the first match is used.
			    					String obtainedFileName=((File)threadObjects[j][1]).toString();
			    					for (int k=0;k<workingRows.length;k++)
			    					{
			    						if (((String)workingRows[k][1]).startsWith(TalbeVik.frameTypeNames[9]))
										{				    					
			    							String masterBiasFileName=((File)workingRows[k][2]).toString();
			    					    	if (obtainedFileName.equals(masterBiasFileName))
			    					    	{
			    					    		// replaceAll treats the type name as a regular
			    					    		// expression; for a master bias row without metadata
			    					    		// the label's rest "  MB-1" is kept with its spaces,
			    					    		// and one more space goes in front.
			    					    		masterBiasTag=" "+((String)workingRows[k][1]).replaceAll(TalbeVik.frameTypeNames[9],"");
			    					    		break;
			    					    	}
										}
			    					}
			    				}
								
			    				//master dark
								if (threadObjects[j][3]!=null)
								{
									String obtainedFileName=((File)threadObjects[j][3]).toString();
									// Column 9 is unboxed directly, so it must hold a Boolean
									// whenever column 3 holds a file; when true, "_SCALE" follows
									// the dark tag.
									boolean darkScaling=(Boolean)threadObjects[j][9];
									for (int k=0;k<workingRows.length;k++)
									{
										// Rows whose label contains the master dark flat type name
										// are excluded, so only master dark rows can be linked
										// here.
										if (((String)workingRows[k][1]).startsWith(TalbeVik.frameTypeNames[8]) && !((String)workingRows[k][1]).contains(TalbeVik.frameTypeNames[12]))
										{
											String masterDarkFileName=((File)workingRows[k][2]).toString();
								        	if (obtainedFileName.equals(masterDarkFileName))
								        	{
								        		masterDarkTag=" "+((String)workingRows[k][1]).replaceAll(TalbeVik.frameTypeNames[8],"");
								        		if (darkScaling)
								        		{
								        			masterDarkTag+="_SCALE";
								        		}
								        		break;
								        	}
										}
									}
								}
								
			        			//master flat
								if (threadObjects[j][5]!=null)
								{
									// Column 5 holds the linked master flat; its tag is built the
									// same way as the bias tag.
									String obtainedFileName=((File)threadObjects[j][5]).toString();
									for (int k=0;k<workingRows.length;k++)
									{
										if (((String)workingRows[k][1]).startsWith(TalbeVik.frameTypeNames[7]))
										{				    					
											String masterFlatFileName=((File)workingRows[k][2]).toString();
								        	if (obtainedFileName.equals(masterFlatFileName))
								        	{
								        		masterFlatTag=" "+((String)workingRows[k][1]).replaceAll(TalbeVik.frameTypeNames[7],"");
								        		break;
								        	}
										}
									}
								}
								
			        			//bad pixel map
								if (threadObjects[j][7]!=null)
								{
									// Column 7 holds the linked bad pixel map.
									String obtainedFileName=((File)threadObjects[j][7]).toString();
									for (int k=0;k<workingRows.length;k++)
									{
										if (((String)workingRows[k][1]).startsWith(TalbeVik.frameTypeNames[6]))
										{				    					
											String badPixelMapFileName=((File)workingRows[k][2]).toString();
								        	if (obtainedFileName.equals(badPixelMapFileName))
								        	{
								        		badPixelMapTag=" "+((String)workingRows[k][1]).replaceAll(TalbeVik.frameTypeNames[6],"");
								        		break;
								        	}
										}
									}
								}
			        			
			        			// Stops at the first frameTable row for this light.
			        			break;
			        		}
	    				}
		        	}
		        	
	    			// Every light found in frameTable is marked, even if no tag was found; the
	    			// tags are followed by a doubled space and "CA".
	    			if (match)
	    			{
	    				workingRows[i][1]=(String)workingRows[i][1]+masterBiasTag+masterDarkTag+masterFlatTag+badPixelMapTag+" "+" CA";
	    			}
		        }
	        }
		    
		    if (isCancelled()) {
				return null;
			}
			// Progress steps through 89, 92 and 94 with no work between; each change still fires
			// an event, which gives a cancel pressed in the dialog a chance to take effect.
			progress=89;
			setProgress(Math.min(progress,100));
		    
		    if (isCancelled()) {
				return null;
			}
			progress=92;
			setProgress(Math.min(progress,100));

		    if (isCancelled()) {
				return null;
			}
			progress=94;
			setProgress(Math.min(progress,100));
	        
		    /***
		    *   mark if sectionStar available
		    ***/
	        if (tempSectionForStars!=null)
	        {
	        	// Lights with a star result get " STAR"; the lookup compares File objects with ==
	        	// against column 7 of the star rows.
	        	for (int i=0;i<workingRows.length;i++)
	            {
	            	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
	            	{
	    				File currentFileName=(File)workingRows[i][2];
	    				for (int j=0;j<tempSectionForStars.length;j++)
	    				{
	    					File backUpFileName=(File)tempSectionForStars[j][7];
	            			if (currentFileName==backUpFileName)
		            		{
								String lightFrameCaption=(String)workingRows[i][1];
								lightFrameCaption=lightFrameCaption+" "+"STAR";
								workingRows[i][1]=lightFrameCaption;
								break;
		            		}
	    				}
	    			}
	            }
	        }
	        
	        /***
		    *   mark if sectionRegistration available
		    ***/
	        if (isCancelled()) {
				return null;
			}
			progress=95;
			setProgress(Math.min(progress,100));
	        
	        if (tempSectionRegistration!=null)
	        {
	        	// Lights found as element [0][3] of a registration entry get " REG", again
	        	// compared with ==.
	        	for (int i=0;i<workingRows.length;i++)
	            {
	            	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
	            	{
	            		File currentFileName=(File)workingRows[i][2];
	            		for (int j=0;j<tempSectionRegistration.length;j++)
	    				{
	            			File backUpFileName=(File)tempSectionRegistration[j][0][3];
	            			if (currentFileName==backUpFileName)
		            		{
	            				String lightFrameCaption=(String)workingRows[i][1];
								lightFrameCaption=lightFrameCaption+" "+"REG";
								workingRows[i][1]=lightFrameCaption;
								break;
		            		}
	    				}
	            	}
	            }
	        }
	        
	        /***
		    *   mark if sectionNormalization available
		    ***/
	        if (isCancelled()) {
				return null;
			}
			progress=96;
			setProgress(Math.min(progress,100));
	        
	        Object[][] tempSectionNormalizationPostProcessing=null;
	        // A null normalization structure or a null first element skips both this mark and the
	        // normalization failure check below.
	        if ((normalizationStructure!=null) && (normalizationStructure[0]!=null))
	        {
	        	// Lights found in column 1 of these rows get " NORM".
	        	tempSectionNormalizationPostProcessing=(Object[][])normalizationStructure[0];
	    		
	        	for (int i=0;i<workingRows.length;i++)
	            {
	            	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
	            	{
	            		File currentFileName=(File)workingRows[i][2];
	            		for (int j=0;j<tempSectionNormalizationPostProcessing.length;j++)
	    				{
	            			File backUpFileName=(File)tempSectionNormalizationPostProcessing[j][1];
	            			if (currentFileName==backUpFileName)
		            		{
	            				String lightFrameCaption=(String)workingRows[i][1];
								lightFrameCaption=lightFrameCaption+" "+"NORM";
								workingRows[i][1]=lightFrameCaption;
								break;
		            		}
	    				}
	            	}
	            }
	        	tempSectionNormalizationPostProcessing=null;
	        }
	        
	        /***
		    *   check star results
		    ***/
	        if (tempSectionForStars!=null)
	        {
	        	// Failure checks: each scans the same result sets again and appends " FAILED" when
	        	// the light's status column holds the failure text; the contains test keeps it to
	        	// one " FAILED" even when several checks fail.
	        	for (int i=0;i<workingRows.length;i++)
	            {
	            	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
	            	{
	    				File currentFileName=(File)workingRows[i][2];
	    				for (int j=0;j<tempSectionForStars.length;j++)
	    				{
	    					File backUpFileName=(File)tempSectionForStars[j][7];
	            			if (currentFileName==backUpFileName)
		            		{
		            			// Column 6 of a light row is compared with "star analysis failed".
		            			String status=(String)workingRows[i][6];
		            			String lightFrameCaption=(String)workingRows[i][1];
		            			
		            			if (status.equals("star analysis failed") && !lightFrameCaption.contains(" FAILED"))
		            			{
		            				workingRows[i][1]=workingRows[i][1]+" FAILED";
		            			}
		            			
								break;
		            		}
	    				}
	    			}
	            }
	        }
	        
	        /***
		    *   check registration results
		    ***/
	        if (tempSectionRegistration!=null)
	        {
	        	for (int i=0;i<workingRows.length;i++)
	            {
	            	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
	            	{
	            		File currentFileName=(File)workingRows[i][2];
	            		for (int j=0;j<tempSectionRegistration.length;j++)
	    				{
	            			File backUpFileName=(File)tempSectionRegistration[j][0][3];
	            			if (currentFileName==backUpFileName)
		            		{
	            				// Column 11 holds the registration status text.
	            				String status=(String)workingRows[i][11];
		            			String lightFrameCaption=(String)workingRows[i][1];
	            				
	            				if (status.equals("registration failed") && !lightFrameCaption.contains(" FAILED"))
		            			{
	            					workingRows[i][1]=workingRows[i][1]+" FAILED";
		            			}
	            				
								break;
		            		}
	    				}
	            	}
	            }
	        }
	        
	        /***
		    *   check normalization results
		    ***/
	        if ((normalizationStructure!=null) && (normalizationStructure[0]!=null))
	        {
	        	tempSectionNormalizationPostProcessing=(Object[][])normalizationStructure[0];
	    		
	        	for (int i=0;i<workingRows.length;i++)
	            {
	            	if (((String)workingRows[i][1]).startsWith(TalbeVik.frameTypeNames[0]))
	            	{
	            		File currentFileName=(File)workingRows[i][2];
	            		for (int j=0;j<tempSectionNormalizationPostProcessing.length;j++)
	    				{
	            			File backUpFileName=(File)tempSectionNormalizationPostProcessing[j][1];
	            			if (currentFileName==backUpFileName)
		            		{
	            				// Column 7 holds the normalization status text.
	            				String status=(String)workingRows[i][7];
		            			String lightFrameCaption=(String)workingRows[i][1];
	            				
	            				if (status.equals("normalization failed") && !lightFrameCaption.contains(" FAILED"))
		            			{
	            					workingRows[i][1]=workingRows[i][1]+" FAILED";
		            			}
	            				
								break;
		            		}
	    				}
	            	}
	            }
				tempSectionNormalizationPostProcessing=null;
	        }
			// The snapshots are dropped; only workingRows and backup leave this method.
			normalizationStructure=null;
			threadObjects=null;
			tempSectionForStars=null;
			tempSectionRegistration=null;
			tempSectionNormalizationPostProcessing=null;
	        
	        if (isCancelled()) {
				return null;
			}
			progress=98;
			setProgress(Math.min(progress,100));
	    }
	    
    	// Element 0 holds the new table rows and element 1 the per-file metadata; done() stores
    	// them as WorkerPools.frameRows and frameMetaData.
    	Object[] returnObjects=new Object[2];
    	returnObjects[0]=workingRows;
    	returnObjects[1]=backup;
    	//clear memory
		backup=null;
    	workingRows=null;

		if (isCancelled()) {
			return null;
		}
		// A cancel arriving after the last check still lets this method return, but get() in
		// done() then reports the cancellation instead of this result.
		progress=100;
		setProgress(Math.min(progress,100));
		
		return returnObjects;
	}
    
    /**
     * Runs on the event dispatch thread once doInBackground has ended, whether it returned, threw
     * or was cancelled. It publishes the result, logs failures, optionally refreshes views and
     * plays the sound, starts the filtering worker, and finally closes the dialog and lowers
     * WorkerPools.activeTasks.
     */
    @Override
    public void done()
    {
        try
        {
        	/*RETRIEVE*/
        	Object[] returnObjects=get();
        	// A pair of nulls, returned when no frames are loaded at all, clears both shared
        	// fields.
        	if (returnObjects[0]!=null)
        	{
        		WorkerPools.frameRows=(Object[][])returnObjects[0];
        		WorkerPools.frameMetaData=(Object[][])returnObjects[1];
        	}
        	else
        	{
        		WorkerPools.frameRows=null;
        		WorkerPools.frameMetaData=null;
        	}
        	returnObjects=null;
        	
	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: updated succesfully");
	    } 
	    catch (InterruptedException e) 
        {
    		// Each failure path logs and calls WorkerPools.abandonTask; the shared lists keep
    		// whatever the background run had already written before it stopped.
    		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: was interrupted");
    		WorkerPools.abandonTask(new String("Frame List Updater"));
        } 
    	catch (ExecutionException e) 
	    {
    		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: encountered an execution exception");
    		// ExecutionException wraps an exception thrown inside updateFrameDetails; the error
    		// dialog shows it before the task is abandoned.
    		WorkerErrorDialog.showWorkerError(e,new String("FileDetailListUpdater"));
			WorkerPools.abandonTask(new String("Frame List Updater"));
	    }
    	catch (CancellationException e)
    	{
    		// Reached after cancel(true), whether from the dialog's cancel button, an unreadable
    		// file or a missing filter value; get() throws this even though the method itself
    		// returned null.
    		talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: was cancelled");
            WorkerPools.abandonTask(new String("Frame List Updater"));
    	}

    	// View refresh and sound run only on request; the filtering worker and cleanup after this
    	// block run regardless of this flag.
    	if (notifyOnDone)
        {
    		// The first and fourth arguments are fixed to true; the other three come from the
    		// constructor's flags.
    		WorkerPools.refreshViews(true,showDetails,selectAll,true,refreshTable);
	    
		    if (TalbeVik.soundEnabled)
		    {
		    	if (playSound)
			    {
		    		try 
		    		{
			            	// try-with-resources closes the three streams when the block ends;
			            	// Clip.open has already read the audio data into the clip, so playback
			            	// continues after they close.
			            	try (InputStream inputStream = getClass().getResourceAsStream("/sounds/APP-finished.wav");
			   	        		InputStream bufferedIn = new BufferedInputStream(inputStream);
			                    AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(bufferedIn))
			   	        	{
							    Clip clip = AudioSystem.getClip();
							    // The listener closes the clip once playback stops, which frees
							    // the audio line without blocking the event thread.
							    clip.addLineListener((LineEvent lineEvent) -> 
							    {
							    	if (LineEvent.Type.STOP.equals(lineEvent.getType()))
							    	{
							    		clip.close();
							    	}
								});
							    clip.open(audioInputStream);
							    clip.start();
			   	        	}
		    		}
		    		catch (UnsupportedAudioFileException e)
		    		{
		    	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: can't play sound: UnsupportedAudioFileException ");
		    		}
		    		catch (IOException e)
		    		{
		    	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: can't play sound: IOException ");
		    		}
		    		catch (LineUnavailableException e)
		    		{
		    	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: can't play sound: LineUnavailableException ");
		    		}
		    		catch (IllegalArgumentException e)
		    		{
		    	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: can't play sound: IllegalArgumentException, probably due to no sound hardware installed?");
		    		}
		    		catch (SecurityException e)
		    		{
		    	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: can't play sound: SecurityException ");
		    		}
		    		catch (Exception e)
		    		{
		    	    	// Any other exception from sound playback is only logged, so it does not
		    	    	// keep the rest of done() from running.
		    	    	talbeVik.ConsolePanel.writeLine("FRAME DETAILS UPDATER: can't play sound: Exception "+e);
		    		}
			    }
		    }
        }
        
        // Read on the event thread and passed to the filtering worker as its normalize option.
        boolean normalizeRequested=TalbeVik.normalizeCheck.isSelected();
    	FilterWorker filterWorker=new FilterWorker(TalbeVik.workerPools);
    	// The filtering worker is registered as a listener on its own property events before it
    	// starts.
    	filterWorker.addPropertyChangeListener(filterWorker);
    	// Started after the frame rows and metadata are published above, so it sees the rows built
    	// by this run.
    	filterWorker.startFiltering(false,true,null,normalizeRequested,true);

        // Closes the dialog and drops the reference once nothing else in this worker will use it.
        progressDialog.stop();
        progressDialog=null;
        // The decrement is the last step, after the filtering worker has been started, and closes
        // the count opened in the constructor.
        WorkerPools.activeTasks.decrementAndGet();
    }

    /**
     * Runs on a SwingWorker thread; the whole job is in updateFrameDetails, whose Object[] result
     * done() reads through get().
     */
    @Override
    protected Object[] doInBackground()
    {
        return updateFrameDetails();
    }
}
//*****************************************************************************
//			END OF FrameDetailsUpdater.class
//*****************************************************************************
