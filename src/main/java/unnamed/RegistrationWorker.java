package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker. doInBackground hands back the Object[][][] from registerFrames typed as Object,
 * and done() casts it back. Apart from settings, the state it works on lives in static fields of
 * WorkerPools, StarAnalysisPanel, RegistrationPanel, CalibrationVerifyWorker, CalibrationMatcher
 * and TalbeVik, so a run reads whatever those hold when it reaches each step.
 */
class RegistrationWorker extends SwingWorker
{
  /**
   * Holds the user's registration options and the progress dialog. The worker reads its flags
   * throughout the run. It clears cancelled, may write focalPixelScale in mosaic mode, and in
   * done() closes progressDialog and sets it to null, so the panel holds no dialog once a run has
   * finished.
   */
  final RegistrationPanel settings;
  
  
  /**
   * Only stores the panel. Nothing runs until execute() makes SwingWorker call doInBackground on a
   * worker thread.
   */
  RegistrationWorker(RegistrationPanel settings)
  {
    super();
    this.settings=settings;
  }
  
  
  /**
   * Returns arrayRegistration, indexed [frame][0][slot], or null when the run was cancelled or
   * interrupted. Slots as filled below: 0 and 1 the matched star sets of the frame and of its
   * reference (or "-"), 2 a status key, 3 the frame File, 4 the registered flag, 5 display text, 6
   * and 7 width and height, 8 and 9 the forward and reverse model arrays, 10 fit error, 11 star
   * count, 12 adjusted quality score, 13 scaled FWHM, 14 adjusted star count, 15 the File of the
   * frame it was registered to.
   */
  protected Object[][][] registerFrames()
  {    
    // Without light frames there is nothing to register. cancel(true) only marks the worker as
    // cancelled; the isCancelled() test a few lines down is what ends the run.
    if (!settings.hasLights) cancel(true);
    
    // A cancel request left on the panel by an earlier action is used up here. The flag is cleared
    // so it does not carry over to the next run, and this run is cancelled.
    if (settings.cancelled)
    {
      settings.cancelled=false;
      cancel(true);
    }
    
    // Single exit for both early checks above: a cancelled worker returns null before it waits on
    // anything.
    if (isCancelled()) return null;
    // SwingWorker.setProgress accepts only 0 to 100, which is why every call in this method wraps
    // its value in Math.min(...,100). Here the bar moves to 1 to show that the run has started.
    setProgress(Math.min(1, 100));
    
    //wait for star analysis
    while (!StarAnalysisPanel.stopRequested)
    {      
      // Polls every 100 ms until star analysis raises its static stopRequested flag. An interrupt
      // ends the run with null, without calling cancel.
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException ex)
      {
        return null;
      }      
    }
    
    //wait for queued tasks to finish
    while (!WorkerPools.ready || WorkerPools.pendingTasks.get()!=0)
    {
      // Second gate: WorkerPools.ready must be true and its pendingTasks counter must read zero.
      // Registration therefore starts only after other queued work on the shared pools has
      // drained.
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException ex)
      {
        return null;
      }
    }        
    
    // skipRequested cancels registration, but execution still goes on to start the calibration
    // check below. The run then returns null at that check's first isCancelled() test, either
    // inside its wait loop or right after get().
    if (StarAnalysisPanel.skipRequested)
    {
      ConsolePanel.writeLine("4) REGISTER: 3) ANALYSE STARS was cancelled, cancelling registration task as well");
      cancel(true);
    }   
     
      // Verification of the calibration masters comes first. The task is its own property-change
      // listener and is started with execute(), not through one of the pools used later.
      CalibrationVerifyWorker calibrationVerifyTask=new CalibrationVerifyWorker();
      calibrationVerifyTask.addPropertyChangeListener(calibrationVerifyTask);
      calibrationVerifyTask.execute();
      
      // Waits until the verification task has raised its static verifying flag and the shared
      // pools are idle again, and only then calls get(). Interrupts are ignored in this loop;
      // isCancelled() is tested on every 100 ms pass.
      while (!CalibrationVerifyWorker.verifying || !WorkerPools.ready || WorkerPools.pendingTasks.get()!=0)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException ex)
        {          
        }
        
        //stop calibration verification if registration was cancelled
        if (isCancelled())
        {
          // Asks the sub-task to stop, with interruption, before this run returns, and drops the
          // local reference.
          calibrationVerifyTask.cancel(true);
          calibrationVerifyTask=null;
          return null;
        }
      }      
      
      // Starts false, so re-matching is the default. Every catch below also cancels the run, so
      // after a failed get() the isCancelled() test returns before the re-match decision is
      // reached.
      boolean verifiedAllOk=false;
      
      //retrieve calibration verification status
      try
      {
        // get() blocks until the verification task completes. Its Object result is unboxed to
        // boolean, so the task has to return a Boolean.
        verifiedAllOk=(boolean)calibrationVerifyTask.get();
      }
      catch (InterruptedException ex)
      {
        cancel(true);
      }
      catch (ExecutionException ex)
      {
        // showWorkerError reports the wrapped failure under the given task label, and the run is
        // then cancelled.
        WorkerErrorDialog.showWorkerError(ex,new String("VerifyCalibrationMasters"));
        cancel(true);
      }
      catch (CancellationException ex)
      {
        cancel(true);
      }
      // The listener is detached and the reference dropped whether get() succeeded or threw.
      calibrationVerifyTask.removePropertyChangeListener(calibrationVerifyTask);
      calibrationVerifyTask=null;
      
      // Any failure or cancellation of verification ends registration here.
      if (isCancelled()) return null;      
      
      //re-match the calibration masters if verification failed
      if (!verifiedAllOk)
      {
        // Runs only when verification did not report success. CalibrationMatcher follows the same
        // start, wait and get pattern, waiting on its static running flag.
        CalibrationMatcher calibrationMatchingTask=new CalibrationMatcher();
        calibrationMatchingTask.addPropertyChangeListener(calibrationMatchingTask);
        calibrationMatchingTask.execute();
        
        // The wait condition mirrors the verification wait: the matcher must be running and the
        // shared pools idle before get() is called.
        while (!CalibrationMatcher.running || !WorkerPools.ready || WorkerPools.pendingTasks.get()!=0)
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException ex)
          {          
          }

          //stop calibrationMatchingTask if registration was cancelled
          if (isCancelled())
          {
            calibrationMatchingTask.cancel(true);
            calibrationMatchingTask=null;
            return null;
          }
        }      

        try
        {
          // The result of get() is discarded; the call is made only so that a failed or cancelled
          // re-match surfaces as an exception and cancels registration.
          calibrationMatchingTask.get();
        }
        catch (InterruptedException ex)
        {
          cancel(true);
        }
        catch (ExecutionException ex)
        {
          WorkerErrorDialog.showWorkerError(ex,new String("ReMatchCalibrationMasters"));
          cancel(true);
        }
        catch (CancellationException ex)
        {
          cancel(true);
        }
        calibrationMatchingTask.removePropertyChangeListener(calibrationMatchingTask);
        calibrationMatchingTask=null;      

        // Registration continues only when the masters verified or the re-match finished without
        // an exception.
        if (isCancelled()) return null;          
      }
    
    
    // Cleared after the calibration steps, so the dialog begins the registration log empty.
    settings.progressDialog.clear();
    
    // Most log lines in this method go out twice: once to the progress dialog's console through
    // sendToConsole and once to ConsolePanel.
    settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: starting...",null,0,0);
    ConsolePanel.writeLine("4) REGISTER: starting...");  
    
    if (isCancelled()) return null;  
    
    //get reference frame, or if none is set use the highest scored frame
    int refFrame=2147483647;
    
    //3x3 identity matrix
    double[][]identityMatrix=new double[3][3];
    // identityMatrix is one array instance. It becomes the transform of the reference frame and
    // the fallback transform in several places, so a later write into any of those arrays would
    // change all of them.
    identityMatrix[0][0]=1;
    identityMatrix[1][1]=1;
    identityMatrix[2][2]=1;    
    
    //get latest tables data
    Object [][] frameTable=MatrixOperations.copyObjects2D(WorkerPools.frameRows);
    // Both tables come from copyObjects2D applied to the shared WorkerPools arrays, and the rest
    // of the run reads only these local references. frameTable columns used: 1 frame type text, 2
    // the frame File, 10 a label that may contain " REF", 12 the frame's working directory.
    // frameStatsTable columns: 0 star count, 1 star-analysis score, 2 FWHM array, 3 per-star rows
    // (x at 1, y at 2, FWHM at 18 and 19), 4 width, 5 height, 6 the usable flag that decides
    // whether a frame takes part.
    Object [][] frameStatsTable=MatrixOperations.copyObjects2D(WorkerPools.results);    
    
    //create mandatory arrays
    Object[][][]arrayRegistration=new Object[frameTable.length][1][16];
    // allPairwiseResults[r][f][0] holds the two-view row of frame f registered against reference
    // r, or null when that pair was never tried. The inner [1] wrapper has the same shape as in
    // arrayRegistration, so cells can alias its rows.
    Object[][][][]allPairwiseResults=new Object[frameTable.length][frameTable.length][1][];
    
    //prepare calibration matrices
    double[][]distortionParamsArray=new double[frameTable.length][];
    double[][][]intrinsicMatricesArray=new double[frameTable.length][][];
    double[][][]mosaicTransformsArray=new double[frameTable.length][][];
    double[][][]rotationMatricesArray=new double[frameTable.length][][];
    
    // frameErrorTemp and frameCountTemp receive the single mosaic error and star count from the
    // mosaic distortion step. foundValidMosaicBuild decides, in the final mosaic loops, whether
    // those global transforms or per-frame chained ones are used.
    double frameErrorTemp=-1;
    int frameCountTemp=-1;
    boolean foundValidMosaicBuild=false;
    int refFrameWidth=0;
    int refFrameHeight=0;
    boolean foundRef=false;

    // First choice is the first usable frame whose label column contains " REF". Unusable frames
    // are skipped even when labelled, and the search stops at the first match.
    for (int i=0;i<frameTable.length;i++)
    {
      if ((boolean)frameStatsTable[i][6]==false) continue;
      if (isCancelled()) return null;
      
      if (((String)frameTable[i][10]).contains(" REF"))
      {
        refFrame=i;
        foundRef=true;
        
        ConsolePanel.writeLine("4) REGISTER: reference frame found: "+((File)frameTable[i][2]).getName());
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: reference frame found: "+((File)frameTable[i][2]).getName(),null,0,0);        
        
        break;
      }
    }  

    if (foundRef==false)
    {
      // Fallback search over light frames only, meaning type text containing frameTypeLabels[0].
      // Unusable ones score -1, and since the best score starts at 0 only a positive score can
      // win. Ties keep the lowest index because the test is strict: scores 0.8, 1.2 and 1.2 at
      // indices 0 to 2 pick index 1.
      double highestStarScoreReference=-1;
      double highestStarScoreReferenceFinal=0;
      // 999999 marks that no candidate has been found; it is compared again after the loop.
      int refFrameIndex=999999;

      //find a new reference frame based on the highest star analysis score
      for (int i=0;i<frameTable.length;i++)
      {
        if (((String)frameTable[i][1]).contains(TalbeVik.frameTypeLabels[0])==false) continue;

        if ((boolean)frameStatsTable[i][6])
        {
          // The star-analysis score in column 1 is read only for usable frames; the unboxing cast
          // requires it to be a Double.
          highestStarScoreReference=(double)frameStatsTable[i][1];
        }
        else
        {
          highestStarScoreReference=-1;
        }      

        if (highestStarScoreReference>highestStarScoreReferenceFinal)
        {        
          highestStarScoreReferenceFinal=highestStarScoreReference;
          refFrameIndex=i;
        }
      }

      if (refFrameIndex!=999999)
      {
        refFrame=refFrameIndex;
        // The chosen frame becomes the shared reference file only on this fallback path; a
        // labelled reference leaves WorkerPools.referenceFile as it was.
        WorkerPools.referenceFile=(File)frameTable[refFrame][2];

        ConsolePanel.writeLine("4) REGISTER: reference frame was not found, setting new reference frame"+System.lineSeparator()+"4) REGISTER: based on star analysis results: "+((File)frameTable[refFrame][2]).getName());
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: reference frame was not found, setting new reference frame"+System.lineSeparator()+"4) REGISTER: based on star analysis results: "+((File)frameTable[refFrame][2]).getName(),null,0,0);
      }
      else
      {
        ConsolePanel.writeLine("4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame");
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame",null,0,0);
        // cancel(true) followed by the isCancelled() test ends the run here. Every mode branch
        // below therefore works with a real frame index, never with the starting value of
        // refFrame.
        cancel(true);
        if (isCancelled()) return null;      
      }
    }
    
    //normal registration mode
    if (settings.alignmentMode.equals(TalbeVik.registrationModes[0]))
    {
      // Normal mode registers each usable frame directly against the one reference frame. Progress
      // runs 5 to 10 for the reference descriptors, 10 to 55 for the two-view tasks, 57 after
      // collecting, 75 after the distortion step and 75 to 95 for the final parameters.
      ConsolePanel.writeLine("4) REGISTER: starting normal registration mode");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: starting normal registration mode...",null,0,0);
      
      settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: creating reference pattern recognition descriptors...");
      
      // The reference dimensions become slots 1 and 2 of every model array built later, whichever
      // frame the array belongs to.
      refFrameWidth=(int)frameStatsTable[refFrame][4];
      refFrameHeight=(int)frameStatsTable[refFrame][5];      
      
      if(isCancelled())return null;
      // Reference descriptor creation starts the bar at 5.
      setProgress(Math.min(5,100));
      
      double[][]referenceImageStarInfo=(double[][])frameStatsTable[refFrame][3];      
      // Only x and y are kept, from columns 1 and 2 of each star row; 300 detected stars give a
      // 300 x 2 array.
      double[][]points=new double[referenceImageStarInfo.length][2];
      
      for (int i=0;i<referenceImageStarInfo.length;i++)
      {
        points[i][0]=referenceImageStarInfo[i][1];
        points[i][1]=referenceImageStarInfo[i][2];
      }
      
      //fill the results array of the reference frame
      arrayRegistration[refFrame][0][0]=points;
      // The reference is registered to itself, so one array object serves as its own star set and
      // its reference star set. Its row reports registered, with display text "ref".
      arrayRegistration[refFrame][0][1]=points;      
      arrayRegistration[refFrame][0][2]="referenceFrameString";
      arrayRegistration[refFrame][0][3]=frameTable[refFrame][2]; //file
      arrayRegistration[refFrame][0][4]=true;
      arrayRegistration[refFrame][0][5]="ref"; 
      
      // Column 12 holds the working directory. The reference's directory goes into every task as
      // refProfileWorkingDir, next to each frame's own directory.
      String refProfileWorkingDir=(String)frameTable[refFrame][12];
      String referenceFrameName=((File)frameTable[refFrame][2]).getName();
      
      // The reference task is built with the reference flag true and no reference descriptors. Its
      // result is the descriptor array that every other frame's task receives, so it has to finish
      // before those tasks are created.
      RegistrationTask2 refRegistrationTask=new RegistrationTask2(frameStatsTable[refFrame],true,null,settings.sameCameraOptics,settings.dynamicDistortion,settings.distortionModelActive,settings.distortionParams,settings.keepOriginals,refProfileWorkingDir,null,settings.colorOption,settings.pixelSizeOption,settings.scaleStart,settings.scaleStop,referenceFrameName);

      // Setting the local variable to null does not touch frameStatsTable, which still holds the
      // star rows.
      referenceImageStarInfo=null; 
      
      // The task listens to its own property changes and is submitted to TalbeVik.registrationPool
      // rather than started with execute(). Its completion is therefore observed by polling
      // isDone().
      refRegistrationTask.addPropertyChangeListener(refRegistrationTask);
      TalbeVik.registrationPool.submit(refRegistrationTask);
            
      //wait for reference frame pattern recognition descriptors to be created
      while (!refRegistrationTask.isDone())
      {
        //track progress
        setProgress(Math.min((int)(refRegistrationTask.getProgress()*0.04+5.0),100));
        
        // The setProgress call above maps the task's 0 to 100 progress onto 5 to 9: a task at 50
        // gives 50*0.04+5 = 7.
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException ex)
        {
          // An interrupt of this worker while it waits becomes a cancellation of the whole run.
          cancel(true);
        }
        
        // The progress dialog's stop request is polled on every 50 ms pass and turned into
        // cancel(true).
        if (settings.progressDialog.isStopRequested()) cancel(true);
        
        if (isCancelled())
        {
          // On cancellation the sub-task is detached and asked to stop, and the isCancelled() test
          // after the loop returns null.
          refRegistrationTask.removePropertyChangeListener(refRegistrationTask);
          refRegistrationTask.cancel(true);
          refRegistrationTask=null;
        }        
      }
      
      if (isCancelled()) return null;      
      
      Object[]referenceFrameArray=null;
      
      try
      {
        // The returned Object[] holds the reference descriptors used by every two-view task below.
        // If get() throws, it stays null and the run is cancelled.
        referenceFrameArray=(Object[])refRegistrationTask.get();      
        ConsolePanel.writeLine("4) REGISTER: created pattern recognition descriptors of the reference frame");
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: created pattern recognition descriptors of the reference frame",null,0,0);
      }
      catch (InterruptedException ex)
      {
        ConsolePanel.writeLine("4) REGISTER: creation of reference pattern recognition descriptors was interrrupted");
        cancel(true);
      }
      catch (ExecutionException ex)
      {
        ConsolePanel.writeLine("4) REGISTER: creation of reference pattern recognition descriptors encountered an execution exception");
        WorkerErrorDialog.showWorkerError(ex,new String("RegistrationTask"));
        cancel(true);
      }
      catch (CancellationException ex)
      {
        cancel(true);
        ConsolePanel.writeLine("4) REGISTER: creation of reference pattern recognition descriptors was cancelled");
      }    
      // Listener removal and the null assignment run after every outcome of get().
      refRegistrationTask.removePropertyChangeListener(refRegistrationTask);
      refRegistrationTask=null;    

      if (isCancelled()) return null;       
      // Two-view registration covers the band from 10 to 55.
      setProgress(Math.min(10,100));
      
      //start registration tasks of each selected frame to the reference frame
      settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: creating 2-view registration tasks...");
      
      // Indexed by frame, so entry i belongs to frame i. The reference and unusable frames keep
      // null entries, which the cleanup loops skip.
      RegistrationTask2[] registrationTasksArray= new RegistrationTask2[frameTable.length];    
      int registrationTaskCount=0;
    
      for (int n=0;n<frameTable.length;n++)
      {
        // Every task is submitted before any result is read, so the tasks can run concurrently on
        // the pool while the results are collected in frame order below.
        if (n==refFrame) continue;
        
        if (isCancelled()) return null;    

        // Unusable frames get no task; the collection loop marks their rows as not registered.
        if ((boolean)frameStatsTable[n][6]==false) continue;
        
        if (isCancelled()) return null;        

        String frameName=((File)frameTable[n][2]).getName();
        String frameProfileWorkingDir=(String)frameTable[n][12];
        
        // Each task receives the frame's own statistics row, the reference descriptors, the shared
        // distortion, colour, pixel-size and scale options, and both working directories.
        registrationTasksArray[n]=new RegistrationTask2(frameStatsTable[n],false,referenceFrameArray,settings.sameCameraOptics,settings.dynamicDistortion,settings.distortionModelActive,settings.distortionParams,settings.keepOriginals,refProfileWorkingDir,frameProfileWorkingDir,settings.colorOption,settings.pixelSizeOption,settings.scaleStart,settings.scaleStop,frameName);
        // registrationTaskCount is the denominator of the "completed X of Y" log lines.
        registrationTaskCount++;
        
        TalbeVik.registrationPool.submit(registrationTasksArray[n]);
      }   
      
      ConsolePanel.writeLine("4) REGISTER: "+registrationTaskCount+" 2-View registration tasks are created");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: "+registrationTaskCount+" 2-View registration tasks are created",null,0,0);     
      settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: calculating 2-view registration tasks...");
      
      //collect the results of the registration tasks
      int completedCount=0;
      
      // Results are gathered in frame order. The loop blocks on frame i even if later frames
      // finished first, and each frame leaves with slots 0 to 5 set, either by its task or by the
      // failure markers.
      for (int i=0;i<frameTable.length;i++)
      {
        if (isCancelled()) 
        {
          // Cancellation cleanup: every task still held is cancelled with interruption and dropped
          // before returning null. The same block is repeated at each exit point of this loop.
          for (int n=0;n<registrationTasksArray.length;n++)
          {
            if (registrationTasksArray[n]!=null)
            {
              registrationTasksArray[n].cancel(true);
              registrationTasksArray[n]=null;                    
            }          
          }
          registrationTasksArray=null;
          return null;  
        }
        
        if ((boolean)frameStatsTable[i][6])
        {
          if (isCancelled()) 
          {
            for (int n=0;n<registrationTasksArray.length;n++)
            {
              if (registrationTasksArray[n]!=null)
              {
                registrationTasksArray[n].cancel(true);
                registrationTasksArray[n]=null;                    
              }          
            }
            registrationTasksArray=null;
            return null;  
          }        
          
          // The reference has no task; its row was filled before the loop, and only slot 3 below
          // touches it.
          if (i!=refFrame)
          {
            //wait for current task to finish
            while (!registrationTasksArray[i].isDone())
            {
              //track progress
              setProgress(Math.min((int)(registrationTasksArray[i].getProgress()*(1.0/frameTable.length)*0.45+i*45.0/frameTable.length+10.0),100));
              
              // Each frame owns a 45/N share of the 10 to 55 band. With N = 10, i = 3 and the task
              // at 50, the bar above reads 50*0.1*0.45 + 3*45/10 + 10 = 25.75, shown as 25.
              try
              {
                Thread.sleep(50);
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }

              // The stop request is polled here as in the reference wait.
              if (settings.progressDialog.isStopRequested()) cancel(true);
              
              if (isCancelled())
              {
                for (int n=0;n<registrationTasksArray.length;n++)
                {
                  if (registrationTasksArray[n]!=null)
                  {
                    registrationTasksArray[n].cancel(true);
                    registrationTasksArray[n]=null;                    
                  }          
                }
                registrationTasksArray=null;
              }
            }    
            
            if (isCancelled()) 
            {
              for (int n=0;n<registrationTasksArray.length;n++)
              {
                if (registrationTasksArray[n]!=null)
                {
                  registrationTasksArray[n].cancel(true);
                  registrationTasksArray[n]=null;                    
                }          
              }
              registrationTasksArray=null;
              return null;  
            }  
                    
            try
            {
              // A successful task replaces the whole row of frame i with the array it returns. On
              // failure the preallocated 16-slot row stays in place and only slots 0 to 5 are
              // overwritten with the not-registered markers.
              arrayRegistration[i][0]=(Object[])registrationTasksArray[i].get();           
              ConsolePanel.writeLine("4) REGISTER: 2-View registration results of frame "+((File)frameTable[i][2]).getName()+" received");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration results of frame "+((File)frameTable[i][2]).getName()+" received",null,0,0);
            }
            catch (InterruptedException ex)
            {
              ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" was interrupted");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" was interrupted",null,0,0);         
              
              // Failure markers: "-" in place of the star sets, the notRegisteredString key, an
              // empty File placeholder, registered false and "N/A" as display text. The real File
              // replaces the placeholder in slot 3 after the if/else.
              arrayRegistration[i][0][0]="-";
              arrayRegistration[i][0][1]="-";
              arrayRegistration[i][0][2]="notRegisteredString";
              arrayRegistration[i][0][3]=new File(""); //file
              arrayRegistration[i][0][4]=false;
              arrayRegistration[i][0][5]="N/A";
            }        
            catch (ExecutionException ex)
            {
              ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" encountered an execution exception");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" encountered an execution exception",null,0,0);
              // Execution failures are also reported in a dialog; interrupted and cancelled tasks
              // are only logged.
              WorkerErrorDialog.showWorkerError(ex,new String("RegistrationTask"));
              
              arrayRegistration[i][0][0]="-";
              arrayRegistration[i][0][1]="-";
              arrayRegistration[i][0][2]="notRegisteredString";
              arrayRegistration[i][0][3]=new File(""); //file
              arrayRegistration[i][0][4]=false;
              arrayRegistration[i][0][5]="N/A";
            }        
            catch (CancellationException ex)
            {
              ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" was cancelled");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" was cancelled",null,0,0);
              
              arrayRegistration[i][0][0]="-";
              arrayRegistration[i][0][1]="-";
              arrayRegistration[i][0][2]="notRegisteredString";
              arrayRegistration[i][0][3]=new File(""); //file
              arrayRegistration[i][0][4]=false;
              arrayRegistration[i][0][5]="N/A";
            }   
            // The collected task is dropped so the cleanup loops skip it.
            registrationTasksArray[i]=null;
            
            if (isCancelled()) 
            {
              for (int n=0;n<registrationTasksArray.length;n++)
              {
                if (registrationTasksArray[n]!=null)
                {
                  registrationTasksArray[n].cancel(true);
                  registrationTasksArray[n]=null;                    
                }          
              }
              registrationTasksArray=null;
              return null;  
            }
            
            // completedCount also counts failed tasks, so the log reaches registrationTaskCount
            // once every task has been read.
            completedCount++;
            
            ConsolePanel.writeLine("4) REGISTER: completed "+completedCount+" of "+registrationTaskCount+"  2-View registration tasks ");       
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: completed "+completedCount+" of "+registrationTaskCount+"  2-View registration tasks ",null,0,0);
          }
        }
        else
        {
          // Only light frames get a log line; other frame types are marked as not registered
          // without one.
          if (((String)frameTable[i][1]).contains(TalbeVik.frameTypeLabels[0]))
          {
            ConsolePanel.writeLine("4) REGISTER: frame "+((File)frameTable[i][2]).getName()+" of type "+(String)frameTable[i][1]+" can't be registered");
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: frame "+((File)frameTable[i][2]).getName()+" of type "+(String)frameTable[i][1]+" can't be registered",null,0,0);
          }
          
          // An unusable frame gets the same markers as a failed task.
          arrayRegistration[i][0][0]="-";
          arrayRegistration[i][0][1]="-";
          arrayRegistration[i][0][2]="notRegisteredString";
          arrayRegistration[i][0][3]=new File(""); //file
          arrayRegistration[i][0][4]=false;
          arrayRegistration[i][0][5]="N/A";
        }
        // Slot 3 ends up holding the frame's own File in every case, replacing the empty
        // placeholder and anything the task wrote there.
        arrayRegistration[i][0][3]=frameTable[i][2];
        
        if (isCancelled()) 
        {
          for (int n=0;n<registrationTasksArray.length;n++)
          {
            if (registrationTasksArray[n]!=null)
            {
              registrationTasksArray[n].cancel(true);
              registrationTasksArray[n]=null;                    
            }          
          }
          registrationTasksArray=null;
          return null;  
        }
      } 
      
      // Entries are nulled as they are collected; this sweep cancels and drops any task still held
      // before the array is released.
      for (int i=0;i<registrationTasksArray.length;i++)
      {
        if (registrationTasksArray[i]!=null)
        {
          registrationTasksArray[i].cancel(true);
          registrationTasksArray[i]=null;                    
        }          
      }
      registrationTasksArray=null;      
      
      settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: collecting 2-view registration results...");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: normal registration: collecting 2-view registration results...",null,0,0);       
      
      //[0]=frameIndex1 [1]=index2 [2]=number of registered stars
      int[][]registrationMatrix=new int[frameTable.length][3];

      // Builds one [reference, frame, matched stars] row per frame for the multiple-view step. The
      // reference is paired with itself at 0 stars, a registered frame gets [refFrame, i, n] with
      // n the length of its matched set, and every other frame keeps [0, 0, 0].
      for (int i=0;i<frameTable.length;i++)
      {        
        if (i==refFrame)
        {
          //reference frame is registered with itself
          registrationMatrix[i][0]=i; 
          registrationMatrix[i][1]=i;
          registrationMatrix[i][2]=0;       
            
          arrayRegistration[i][0][15]=frameTable[refFrame][2];
          // The pairwise cell receives the wrapper itself. Later writes into
          // arrayRegistration[i][0], such as the model arrays in slots 8 and 9, are therefore
          // visible through allPairwiseResults as well.
          allPairwiseResults[i][i]=arrayRegistration[i];
        }
        else
        {
          if (isCancelled()) return null;      

          if ((boolean)frameStatsTable[i][6])
          {
            if ((boolean)arrayRegistration[i][0][4]==true)
            {
              registrationMatrix[i][0]=refFrame; 
              registrationMatrix[i][1]=i;          
              // The star count is the number of matched pairs, taken from the length of slot 0.
              registrationMatrix[i][2]=((double[][])arrayRegistration[i][0][0]).length;
              
              arrayRegistration[i][0][15]=frameTable[refFrame][2];           
              // Same aliasing as for the reference: the registered frame's wrapper is shared with
              // the pairwise table.
              allPairwiseResults[refFrame][i]=arrayRegistration[i];
            }
            else
            {
              // A failed frame gets a fresh cell row, sized like frame 0's row, holding the
              // failure markers. That size is 16 unless frame 0's task returned an array of
              // another length.
              allPairwiseResults[refFrame][i][0]=new Object[arrayRegistration[0][0].length];
              allPairwiseResults[refFrame][i][0][0]="-";
              allPairwiseResults[refFrame][i][0][1]="-";          
              allPairwiseResults[refFrame][i][0][2]="notRegisteredString";
              allPairwiseResults[refFrame][i][0][3]=new File(""); //file
              allPairwiseResults[refFrame][i][0][4]=false;
              allPairwiseResults[refFrame][i][0][5]="N/A";           
            }
          }
          else
          {
            // An unusable frame gets the same placeholder cell as a failed one.
            allPairwiseResults[refFrame][i][0]=new Object[arrayRegistration[0][0].length];
            allPairwiseResults[refFrame][i][0][0]="-";
            allPairwiseResults[refFrame][i][0][1]="-";          
            allPairwiseResults[refFrame][i][0][2]="notRegisteredString";
            allPairwiseResults[refFrame][i][0][3]=new File(""); //file
            allPairwiseResults[refFrame][i][0][4]=false;
            allPairwiseResults[refFrame][i][0][5]="N/A";           
          }
        }
      }    
      
      if (isCancelled()) return null;   
      setProgress(Math.min(57,100));
      
      //start calibration if required
      if (settings.dynamicDistortion)
      {        
        // Output arrays handed to the multiple-view worker; in normal mode nothing here reads them
        // after the call.
        double[][][]frameInitialTransforms=new double[frameTable.length][][];
        double[][][]intrinsicMatrices=new double[frameTable.length][][];
        double[][][]rotationMatrices=new double[frameTable.length][][];
        double[][]newDistortionParamsArray=new double[frameTable.length][];
        
        ConsolePanel.writeLine("4) REGISTER: starting Multiple View, dynamic distortion correction, calculation");
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: normal registration: calculating multiple view dynamic distortion correction"
      ,null,0,0);
        settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: calculating multiple view dynamic distortion correction");
        
        // MultipleViewDdcWorker receives the pair bookkeeping (registrationMatrix and
        // allPairwiseResults), the tables, refFrame and the calibration options. Its result array
        // is read at [0] for intrinsic matrices and at [1] for distortion parameters, one entry
        // per frame.
        MultipleViewDdcWorker multipleViewDdcTask=new MultipleViewDdcWorker(
                                          settings.sameCameraOptics,
                                          registrationMatrix,
                                          frameTable,
                                          frameStatsTable,
                                          allPairwiseResults,
                                          refFrame,
                                          settings.skipDistortion,
                                          settings.calibratedProjective,
                                          settings.alignmentMode,
                                          frameInitialTransforms,
                                          settings.focalPixelScale,
                                          intrinsicMatrices,
                                          rotationMatrices,
                                          newDistortionParamsArray);                                          
        
        // Submitted to WorkerPools.ddcPool; completion is again observed by polling isDone().
        WorkerPools.ddcPool.submit(multipleViewDdcTask);
        
        while (!multipleViewDdcTask.isDone())
        {
          // Interrupts are swallowed here. The loop ends through the stop button or an earlier
          // cancel, which is passed on to the task, and after that it still waits until the task
          // reports done.
          try
          {
            Thread.sleep(50);
          }
          catch (InterruptedException ex)
          {
          }

          if (settings.progressDialog.isStopRequested()) cancel(true);

          if (isCancelled())
          {
            multipleViewDdcTask.cancel(true);
          }
        }    
        
        Object[]multipleViewDdcTaskResult=null;
        
        try
        {
          // The result is cast to Object[] so that its entries can be picked by index below.
          multipleViewDdcTaskResult=(Object[])multipleViewDdcTask.get();          
          ConsolePanel.writeLine("4) REGISTER: received Multiple View, dynamic distortion correction, results");
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: received Multiple View, dynamic distortion correction, results",null,0,0);
        }
        catch (InterruptedException ex)
        {
          ConsolePanel.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was interrupted");
          cancel(true);
        }
        catch (ExecutionException ex)
        {
          ConsolePanel.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation encountered an execution exception");
          WorkerErrorDialog.showWorkerError(ex,new String("MultipleViewDistortionAndCalibrationTask"));
          cancel(true);
        }
        catch (CancellationException ex)
        {
          ConsolePanel.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was cancelled");
          cancel(true);
        }              
        multipleViewDdcTask=null;        
        
        // Without a result the array reads below cannot proceed, so a null result cancels the run,
        // and the next test returns.
        if (multipleViewDdcTaskResult==null) cancel(true);
        
        if (isCancelled()) return null;  
        
        distortionParamsArray=(double[][])multipleViewDdcTaskResult[1];
        intrinsicMatricesArray=(double[][][])multipleViewDdcTaskResult[0];
      }
      else if (settings.distortionModelActive)
      {
        for (int m=0;m<frameTable.length;m++)
        { 
          // With a fixed distortion model every frame shares the same parameter array, and
          // settings.distortionCoefficients serves as every frame's intrinsic matrix; nothing is
          // fitted per frame.
          distortionParamsArray[m]=settings.distortionParams;
          intrinsicMatricesArray[m]=settings.distortionCoefficients;
        } 
      }
      else
      {
        for (int m=0;m<frameTable.length;m++)
        {           
          // Without a distortion model both entries stay null for every frame, and the projective
          // branch below takes its no-distortion paths.
          distortionParamsArray[m]=null;
          intrinsicMatricesArray[m]=null;
        }        
      }
      
      if (isCancelled()) return null;           
      setProgress(Math.min(75,100));
      
      //calculate final registration parameters
      if (settings.projectionModel.equals(TalbeVik.projectionModels[0]))
      {
        // Projective model: each registered frame gets a forward array (slot 8), mapping its stars
        // into the reference, and a reverse array (slot 9). Each is a 13-slot array with the model
        // name at 0, reference width and height at 1 and 2, distortion parameters at 3 and the 3x3
        // matrix at 4.
        settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: calculating final projective registration model parameters...");
        
        for (int m=0;m<frameTable.length;m++)
        {
          // Frames that were unusable or whose two-view registration failed get no model arrays;
          // the later score pass tests slot 4 before reading slot 8.
          if ((boolean)frameStatsTable[m][6] && (boolean)arrayRegistration[m][0][4])
          {
            ConsolePanel.writeLine("4) REGISTER: calculating final projective registration model parameters of frame "+((File)frameTable[m][2]).getName());
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating final projective registration model parameters of frame "+((File)frameTable[m][2]).getName(),null,0,0);

            if (m==refFrame)
            {                
              if (settings.dynamicDistortion | settings.distortionModelActive)
              {
                if (isCancelled()) return null;
              
                Object[]parametersRef=new Object[13];
                Object[]arrayRef=new Object[13];

                // The model name depends on the length of the reference frame's distortion array:
                // 20 values select the radial name, 32 the radial-tangential one, and any other
                // length leaves slot 0 null.
                if (distortionParamsArray[refFrame].length==20) parametersRef[0]="projective radialUndistortion undistortionTransformation";
                else if (distortionParamsArray[refFrame].length==32) parametersRef[0]="projective radialTangentialUndistortion undistortionTransformation";
                parametersRef[1]=refFrameWidth;
                parametersRef[2]=refFrameHeight;
                parametersRef[3]=distortionParamsArray[refFrame];
                // The reference maps onto itself, so both directions use the shared identity
                // matrix.
                parametersRef[4]=identityMatrix;      

                if (distortionParamsArray[refFrame].length==20) arrayRef[0]="projective radialUndistortion undistortionTransformation";
                else if (distortionParamsArray[refFrame].length==32) arrayRef[0]="projective radialTangentialUndistortion undistortionTransformation";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[refFrame];
                arrayRef[4]=identityMatrix; 

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display information for registration 
                arrayRegistration[m][0][5]="ref";
                // Zero error and zero stars are stored as the reference's fit quality.
                arrayRegistration[m][0][10]=0;
                arrayRegistration[m][0][11]=0;              
              }
              else
              {
                if (isCancelled()) return null;

                Object[]parametersRef=new Object[13];
                Object[]arrayRef=new Object[13];              

                // Without distortion the model is plain "projective" and slot 3 stays null.
                parametersRef[0]="projective";
                parametersRef[1]=refFrameWidth;
                parametersRef[2]=refFrameHeight;
                parametersRef[4]=identityMatrix;              

                arrayRef[0]="projective";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[4]=identityMatrix;  

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display information for registration 
                arrayRegistration[m][0][5]="ref";
                arrayRegistration[m][0][10]=0;
                arrayRegistration[m][0][11]=0;
              }                      
            }
            else if (settings.dynamicDistortion | settings.distortionModelActive)
            {
              if (isCancelled()) return null;

              Object[]parametersRef=new Object[13];
              Object[]arrayRef=new Object[13]; 
            
              // The name comes from the reference frame's distortion length, while slot 3 holds
              // this frame's own parameters.
              if (distortionParamsArray[refFrame].length==20) parametersRef[0]="projective radialUndistortion undistortionTransformation";
              else if (distortionParamsArray[refFrame].length==32) parametersRef[0]="projective radialTangentialUndistortion undistortionTransformation";

              parametersRef[1]=refFrameWidth;
              parametersRef[2]=refFrameHeight;
              parametersRef[3]=distortionParamsArray[m];

              //undistort the matched star sets of frame and reference frame
              double[][]localSetA=new double[((double[][])arrayRegistration[m][0][0]).length][2];
              // Each matched set goes through LensDistortion.distortPoints with the parameters of
              // the frame it belongs to, A with this frame's and B with the reference's, into new
              // n x 2 arrays.
              LensDistortion.distortPoints(distortionParamsArray[m],(double[][])arrayRegistration[m][0][0],localSetA);

              double[][]localSetB=new double[((double[][])arrayRegistration[m][0][1]).length][2];              
              LensDistortion.distortPoints(distortionParamsArray[refFrame],(double[][])arrayRegistration[m][0][1],localSetB);
              
              // The homography is fitted from this frame's corrected stars (A) to the reference's
              // corrected stars (B).
              double[][]tempProjectiveArray=HomographyUtil.estimateHomography(localSetA,localSetB);
              parametersRef[4]=tempProjectiveArray;          

              if (distortionParamsArray[refFrame].length==20) arrayRef[0]="projective radialUndistortion undistortionTransformation";
              else if (distortionParamsArray[refFrame].length==32) arrayRef[0]="projective radialTangentialUndistortion undistortionTransformation";
              
              arrayRef[1]=refFrameWidth;
              arrayRef[2]=refFrameHeight;
              arrayRef[3]=distortionParamsArray[m];  

              //transfer the frame stars to the reference frame and calculate the error
              double[][]transferredSet=new double[localSetA.length][2];              
              // Applying the fitted homography to A gives the transferred positions that are
              // compared with B.
              HomographyUtil.applyHomography(tempProjectiveArray,localSetA,transferredSet);
              
              // This residual becomes the frame's reported fit error in slots 5 and 10.
              double distortionError=DistortionUtils.computeRmsError(transferredSet,localSetB);              
              
              //reverse transform
              arrayRef[4]=HomographyUtil.estimateHomography(transferredSet,localSetA);
              
              arrayRegistration[m][0][8]=parametersRef;              
              arrayRegistration[m][0][9]=arrayRef;
              
              //create display information for registration 
              arrayRegistration[m][0][5]=TalbeVik.decimalFormat.format(distortionError)+" - "+localSetB.length;
              arrayRegistration[m][0][10]=distortionError;
              arrayRegistration[m][0][11]=localSetB.length;
            }
            else
            {
              if (isCancelled()) return null;
              
              Object[]parametersRef=new Object[13];
              Object[]arrayRef=new Object[13]; 

              parametersRef[0]="projective";
              parametersRef[1]=refFrameWidth;
              parametersRef[2]=refFrameHeight;     

              // Without distortion the homography is fitted directly on the stored matched sets,
              // from slot 0 to slot 1.
              double[][]tempProjectiveArray=HomographyUtil.estimateHomography((double[][])arrayRegistration[m][0][0],(double[][])arrayRegistration[m][0][1]);
              parametersRef[4]=tempProjectiveArray;          

              arrayRef[0]="projective";
              arrayRef[1]=refFrameWidth;
              arrayRef[2]=refFrameHeight;  

              //transfer the frame stars to the reference frame
              double[][]setA=new double[((double[][])arrayRegistration[m][0][0]).length][2];                
              HomographyUtil.applyHomography(tempProjectiveArray,(double[][])arrayRegistration[m][0][0],setA);
              // The number of transferred stars equals the number of matched pairs and is shown
              // next to the error.
              int nPointsTest=setA.length; 

              double distortionError=DistortionUtils.computeRmsError(setA,(double[][])arrayRegistration[m][0][1]); 

              //reverse transform
              arrayRef[4]=HomographyUtil.estimateHomography(setA,(double[][])arrayRegistration[m][0][0]);            
              
              arrayRegistration[m][0][8]=parametersRef;              
              arrayRegistration[m][0][9]=arrayRef;
              
              //create display information for registration 
              arrayRegistration[m][0][5]=TalbeVik.decimalFormat.format(distortionError)+" - "+nPointsTest;  
              arrayRegistration[m][0][10]=distortionError;
              arrayRegistration[m][0][11]=nPointsTest;
            }
          }
          if (isCancelled()) return null;

          // Progress covers 75 to 95 in this loop: with N = 4 frames the bar reads 80, 85, 90 and
          // 95.
          double percentage=((double)m+1.0)/(double)frameTable.length;
          setProgress(Math.min((int)(75+percentage*20),100)); 
        }        
      }
      else if (settings.projectionModel.equals(TalbeVik.projectionModels[1]))
      {
        // Calibrated projective model: the forward matrix is K(ref) * R * inv(K(frame)). The
        // forward array also carries, in slots 8 to 12, the frame intrinsic matrix, its inverse,
        // the rotation, the reference intrinsic matrix and a field-of-view value.
        settings.progressDialog.writeLineAndMark("4) REGISTER: normal registration: calculating final calibrated projective registration model parameters...");
        
        for (int m=0;m<frameTable.length;m++)
        {
          if ((boolean)frameStatsTable[m][6] && (boolean)arrayRegistration[m][0][4])
          {
            ConsolePanel.writeLine("4) REGISTER: calculating final calibrated projective registration model parameters of frame "+((File)frameTable[m][2]).getName());
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating final calibrated projective registration model parameters of frame "+((File)frameTable[m][2]).getName(),null,0,0);      
            
            if (m==refFrame)
            {
              if (settings.dynamicDistortion | settings.distortionModelActive)
              {
                if (isCancelled()) return null;
                
                Object[]parametersRef=new Object[13];
                Object[]arrayRef=new Object[13];             

                // In this model the name is the radial variant whatever the length of the
                // distortion array.
                parametersRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
                parametersRef[1]=refFrameWidth;
                parametersRef[2]=refFrameHeight;
                parametersRef[3]=distortionParamsArray[refFrame];             

                double[][]identityMatrix1=MatrixOperations.identityMatrix(3);

                double[][]intrinsicRef=intrinsicMatricesArray[refFrame];
                // Both intrinsic matrices are the reference's own, so with the identity rotation
                // the product K * I * inv(K) is the identity up to rounding.
                double[][]intrinsicFrame=intrinsicMatricesArray[refFrame];
                double[][]intrinsicFrameInverse=MatrixOperations.invertMatrix(intrinsicFrame);

                //K(ref) * R * inv(K(frame))
                double[][] neededProjective=MatrixOperations.multiplyMatrices(intrinsicRef,MatrixOperations.multiplyMatrices(identityMatrix1,intrinsicFrameInverse,false,false),false,false);
                parametersRef[4]=neededProjective;              

                //field of view value of the reference frame
                double[][]intrinsicFov=intrinsicMatricesArray[refFrame];
                // f is the root mean square of fx and fy, and the value is 1 over atan(1/f)
                // converted to degrees. With fx = fy = 1000, atan(0.001) is about 0.0573 degrees
                // and the result about 17.45.
                double fieldOfViewRef=1/(Math.atan(1/Math.sqrt((intrinsicFov[0][0]*intrinsicFov[0][0]+intrinsicFov[1][1]*intrinsicFov[1][1])/2))/(2*Math.PI)*360);
                
                parametersRef[8]=intrinsicFrame;
                parametersRef[9]=intrinsicFrameInverse;
                parametersRef[10]=identityMatrix1;
                parametersRef[11]=intrinsicRef;
                parametersRef[12]=fieldOfViewRef;                

                arrayRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[refFrame];
                // The reverse array of the reference holds the same matrix and the same slots 8 to
                // 12 as the forward one.
                arrayRef[4]=neededProjective;
                arrayRef[8]=intrinsicFrame;
                arrayRef[9]=intrinsicFrameInverse;
                arrayRef[10]=identityMatrix1;
                arrayRef[11]=intrinsicRef;
                arrayRef[12]=fieldOfViewRef;

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display info for registration display
                arrayRegistration[m][0][5]="ref";
                arrayRegistration[m][0][10]=0;
                arrayRegistration[m][0][11]=0;
              }  
            }
            else if (settings.dynamicDistortion | settings.distortionModelActive)
            {
              Object[]parametersRef=new Object[13];
              Object[]arrayRef=new Object[13];              

              parametersRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
              parametersRef[1]=refFrameWidth;
              parametersRef[2]=refFrameHeight;
              parametersRef[3]=distortionParamsArray[m];

              //undistort the matched star sets of frame and reference frame
              double[][]localSetA=new double[((double[][])arrayRegistration[m][0][0]).length][2];
              LensDistortion.distortPoints(distortionParamsArray[m],(double[][])arrayRegistration[m][0][0],localSetA);

              double[][]localSetB=new double[((double[][])arrayRegistration[m][0][1]).length][2];              
              LensDistortion.distortPoints(distortionParamsArray[refFrame],(double[][])arrayRegistration[m][0][1],localSetB);

              // The rotation is found in two stages on rotationPool. ColorCoefficientWorker gives
              // a first estimate from the corrected pairs and both intrinsic matrices, then
              // PoseFitWorker refines it from that estimate and the reference size.
              double[]rotationEstimate=null;
                
              ColorCoefficientWorker colorCoefficientTask=new ColorCoefficientWorker(localSetA,localSetB,intrinsicMatricesArray[m],intrinsicMatricesArray[refFrame]);
              WorkerPools.rotationPool.submit(colorCoefficientTask);
              
              while (!colorCoefficientTask.isDone())
              {
                try
                {
                  Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                }

                // Interrupts are swallowed in these waits. They end through the stop button or an
                // earlier cancel, after the sub-task has been asked to stop.
                if (settings.progressDialog.isStopRequested()) cancel(true);

                if (isCancelled())
                {
                  colorCoefficientTask.cancel(true);
                  colorCoefficientTask=null;
                  return null;
                }
              }
              
              try
              {
                // The estimate is a double[] of rotation parameters that the pose fit below starts
                // from.
                rotationEstimate=(double[])colorCoefficientTask.get();
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }
              catch (ExecutionException ex)
              {
                WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                cancel(true);
              }
              catch (CancellationException ex)
              {
                cancel(true);
              }
              colorCoefficientTask=null;              

              double[]rotationParams=null;
              
              // The pose fit gets the same corrected pairs and intrinsic matrices, the reference
              // width and height, and the first estimate.
              PoseFitWorker poseFitTask=new PoseFitWorker(localSetA,localSetB,refFrameWidth,refFrameHeight,intrinsicMatricesArray[m],intrinsicMatricesArray[refFrame],rotationEstimate);
              WorkerPools.rotationPool.submit(poseFitTask);
              
              while (!poseFitTask.isDone())
              {
                try
                {
                  Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                }

                if (settings.progressDialog.isStopRequested()) cancel(true);

                if (isCancelled())
                {
                  poseFitTask.cancel(true);
                  poseFitTask=null;
                  return null;
                }
              }
              
              try
              {
                rotationParams=(double[])poseFitTask.get();
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }
              catch (ExecutionException ex)
              {
                WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentWorker"));
                cancel(true);
              }
              catch (CancellationException ex)
              {
                cancel(true);
              }
              poseFitTask=null;

              double[]reverseRotationEstimate=null;
              // eulerToMatrix turns the fitted parameter vector into the 3x3 rotation used in the
              // product below.
              double[][]rotationMatrix=RotationMath.eulerToMatrix(rotationParams);                
              
              //K(ref) * R * inv(K(frame))
              double[][]intrinsicRef=intrinsicMatricesArray[refFrame];
              double[][]intrinsicFrame=intrinsicMatricesArray[m];
              // Reading the product from the right: frame pixels go through inv(K(frame)), then
              // the rotation, then K(ref), ending in reference pixels.
              double[][]intrinsicFrameInverse=MatrixOperations.invertMatrix(intrinsicFrame);
              double[][] neededProjective=MatrixOperations.multiplyMatrices(intrinsicRef,MatrixOperations.multiplyMatrices(rotationMatrix,intrinsicFrameInverse,false,false),false,false);
              parametersRef[4]=neededProjective;              

              //field of view value of the reference frame
              double[][]intrinsicFov=intrinsicMatricesArray[refFrame];
              // Same field-of-view value as for the reference, computed from refFrame's intrinsic
              // matrix.
              double fieldOfViewRef=1/(Math.atan(1/Math.sqrt((intrinsicFov[0][0]*intrinsicFov[0][0]+intrinsicFov[1][1]*intrinsicFov[1][1])/2))/(2*Math.PI)*360);
              
              parametersRef[8]=intrinsicFrame;
              parametersRef[9]=intrinsicFrameInverse;
              parametersRef[10]=rotationMatrix;
              parametersRef[11]=intrinsicRef;
              parametersRef[12]=fieldOfViewRef;

              arrayRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
              arrayRef[1]=refFrameWidth;
              arrayRef[2]=refFrameHeight;
              arrayRef[3]=distortionParamsArray[m];

              //transfer the frame stars to the reference frame and calculate the error
              double[][]transferredSet=new double[localSetA.length][2];
              // The error is measured with the calibrated homography itself, so it reflects both
              // the rotation and the intrinsic matrices.
              HomographyUtil.applyHomography(neededProjective,localSetA,transferredSet);
              double distortionError=DistortionUtils.computeRmsError(transferredSet,localSetB);

              //estimate the reverse rotation
              ColorCoefficientWorker reverseColorCoefficientTask=new ColorCoefficientWorker(transferredSet,localSetA,intrinsicMatricesArray[refFrame],intrinsicMatricesArray[m]);
              WorkerPools.rotationPool.submit(reverseColorCoefficientTask);
              
              while (!reverseColorCoefficientTask.isDone())
              {
                try
                {
                  Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                }

                if (settings.progressDialog.isStopRequested()) cancel(true);

                if (isCancelled())
                {
                  reverseColorCoefficientTask.cancel(true);
                  reverseColorCoefficientTask=null;
                  return null;
                }
              }
              
              try
              {
                reverseRotationEstimate=(double[])reverseColorCoefficientTask.get();
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }
              catch (ExecutionException ex)
              {
                WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                cancel(true);
              }
              catch (CancellationException ex)
              {
                cancel(true);
              }
              reverseColorCoefficientTask=null;
              
              // The reverse pose fit also receives the reference width and height; its result
              // overwrites rotationParams.
              PoseFitWorker reversePoseFitTask=new PoseFitWorker(transferredSet,localSetA,refFrameWidth,refFrameHeight,intrinsicMatricesArray[refFrame],intrinsicMatricesArray[m],reverseRotationEstimate);
              WorkerPools.rotationPool.submit(reversePoseFitTask);
              
              while (!reversePoseFitTask.isDone())
              {
                try
                {
                  Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                }

                if (settings.progressDialog.isStopRequested()) cancel(true);

                if (isCancelled())
                {
                  reversePoseFitTask.cancel(true);
                  reversePoseFitTask=null;
                  return null;
                }
              }
              
              try
              {
                rotationParams=(double[])reversePoseFitTask.get();
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }
              catch (ExecutionException ex)
              {
                WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentWorker"));
                cancel(true);
              }
              catch (CancellationException ex)
              {
                cancel(true);
              }
              reversePoseFitTask=null;

              //K(frame) * R(reverse) * inv(K(ref))
              double[][]reverseRotationMatrix=RotationMath.eulerToMatrix(rotationParams);
              // The reverse matrix maps reference coordinates back into this frame's pixels, using
              // the separately fitted reverse rotation rather than an inverse of the forward one.
              arrayRef[4]=MatrixOperations.multiplyMatrices(intrinsicMatricesArray[m],MatrixOperations.multiplyMatrices(reverseRotationMatrix,MatrixOperations.invertMatrix(intrinsicMatricesArray[refFrame]),false,false),false,false);
              
              double[][]reverseIntrinsicRef=intrinsicMatricesArray[refFrame];
              double[][]reverseIntrinsicFrame=intrinsicMatricesArray[m];
              double[][]reverseIntrinsicFrameInverse=MatrixOperations.invertMatrix(reverseIntrinsicFrame);
              
              arrayRef[8]=reverseIntrinsicFrame;
              arrayRef[9]=reverseIntrinsicFrameInverse;
              arrayRef[10]=reverseRotationMatrix;
              arrayRef[11]=reverseIntrinsicRef;
              // The reverse array carries the reference's field-of-view value as well.
              arrayRef[12]=fieldOfViewRef;

              arrayRegistration[m][0][8]=parametersRef;
              arrayRegistration[m][0][9]=arrayRef;              

              //create display info for registration          
              arrayRegistration[m][0][5]=TalbeVik.decimalFormat.format(distortionError)+" - "+localSetB.length;
              // Error and star count are those of the forward fit.
              arrayRegistration[m][0][10]=distortionError;
              arrayRegistration[m][0][11]=localSetB.length;
            }
          }
          if (isCancelled()) return null;    

          // Same 75 to 95 progress mapping as in the projective loop.
          double percentage=((double)m+1.0)/(double)frameTable.length;
          setProgress(Math.min((int)(75+percentage*20),100)); 
        }
      }
    }
    //mosaic mode
    else if (settings.alignmentMode.equals(TalbeVik.registrationModes[1]))
    {
      // Mosaic mode first registers every usable frame to the chosen reference, then tries other
      // usable frames as extra references. It links the frames through chains of pairwise
      // registrations and finally derives each frame's transform along its chain or from the
      // global mosaic fit.
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: starting mosaic registration mode...",null,0,0);
      settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: creating reference pattern recognition descriptors...");
      ConsolePanel.writeLine("4) REGISTER: mosaic registration mode");

      //chain of reference frames of each frame, -1 means no reference frame is known yet
      int[][]referenceChains=new int[frameTable.length][];

      for (int i=0;i<frameTable.length;i++)
      {
        // Every chain starts as {-1}, meaning the frame is not linked yet. A filled chain lists
        // the frame's direct reference first, then that frame's chain, and ends at refFrame.
        referenceChains[i]=new int[]{-1};
      } 
      
      refFrameWidth=(int)frameStatsTable[refFrame][4];
      refFrameHeight=(int)frameStatsTable[refFrame][5];
      
      // A focal scale of 0 is replaced by the reference width and written into the shared
      // settings, where it stays after this run.
      if (settings.focalPixelScale==0) settings.focalPixelScale=refFrameWidth;
      
      if(isCancelled()) return null;
      setProgress(Math.min(5,100));
      
      double[][]referenceImageStarInfo=(double[][])frameStatsTable[refFrame][3];      
      // Same x and y extraction as in normal mode.
      double[][]points=new double[referenceImageStarInfo.length][2];
      
      for (int i=0;i<referenceImageStarInfo.length;i++)
      {
        points[i][0]=referenceImageStarInfo[i][1];
        points[i][1]=referenceImageStarInfo[i][2];
      }
      
      //put the data of the reference frame into the allPairwiseResults array
      allPairwiseResults[refFrame][refFrame][0]=new Object[arrayRegistration[0][0].length];
      // The reference's self-registration goes into the pairwise table at [refFrame][refFrame]
      // rather than into arrayRegistration; the chain step further down copies it into
      // arrayRegistration.
      allPairwiseResults[refFrame][refFrame][0][0]=points;
      allPairwiseResults[refFrame][refFrame][0][1]=points;
      allPairwiseResults[refFrame][refFrame][0][2]="referenceFrameString";
      allPairwiseResults[refFrame][refFrame][0][3]=frameTable[refFrame][2]; //file
      allPairwiseResults[refFrame][refFrame][0][4]=true;
      allPairwiseResults[refFrame][refFrame][0][5]="ref";
      
      // The reference is the only frame linked from the start: its chain is itself.
      referenceChains[refFrame]=new int[1];
      referenceChains[refFrame][0]=refFrame;
      
      String refProfileWorkingDir=(String)frameTable[refFrame][12];
      String referenceFrameName=((File)frameTable[refFrame][2]).getName();
      
      // Same reference task as in normal mode; its descriptors are also cached for the later
      // passes.
      RegistrationTask2 refRegistrationTask=new RegistrationTask2(frameStatsTable[refFrame],true,null,settings.sameCameraOptics,settings.dynamicDistortion,settings.distortionModelActive,settings.distortionParams,settings.keepOriginals,refProfileWorkingDir,null,settings.colorOption,settings.pixelSizeOption,settings.scaleStart,settings.scaleStop,referenceFrameName);

      referenceImageStarInfo=null;
      
      refRegistrationTask.addPropertyChangeListener(refRegistrationTask);
      TalbeVik.registrationPool.submit(refRegistrationTask);
      
      while (!refRegistrationTask.isDone())
      {
        //track progress
        setProgress(Math.min((int)(refRegistrationTask.getProgress()*0.04+5.0),100));
        
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException ex)
        {
          cancel(true);
        }

        if (settings.progressDialog.isStopRequested()) cancel(true);
        
        if (isCancelled())
        {
          refRegistrationTask.removePropertyChangeListener(refRegistrationTask);
          refRegistrationTask.cancel(true);
          refRegistrationTask=null;
        }        
      }
      
      if (isCancelled()) return null;      
      
      // Descriptor arrays per frame, so a frame used as a reference has its descriptors computed
      // only once. The chosen reference's array is cached first.
      Object[][]referenceFrameArrays=new Object[frameTable.length][];
      Object[]referenceFrameArray=null;
      
      try
      {
        referenceFrameArray=(Object[])refRegistrationTask.get();        
        referenceFrameArrays[refFrame]=referenceFrameArray;
        
        ConsolePanel.writeLine("4) REGISTER: created pattern recognition descriptors of the reference frame");
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: created pattern recognition descriptors of the reference frame",null,0,0);
      }
      catch (InterruptedException ex)
      {
        ConsolePanel.writeLine("4) REGISTER:  creation of reference pattern recognition descriptors was interrrupted");
        cancel(true);
      }
      catch (ExecutionException ex)
      {
        ConsolePanel.writeLine("4) REGISTER: creation of reference pattern recognition descriptors encountered an execution exception");
        cancel(true);
        WorkerErrorDialog.showWorkerError(ex,new String("RegistrationTask"));
      }
      catch (CancellationException ex)
      {
        cancel(true);
        ConsolePanel.writeLine("4) REGISTER: creation of reference pattern recognition descriptors was cancelled");
      }    
      refRegistrationTask.removePropertyChangeListener(refRegistrationTask);
      refRegistrationTask=null;          
      
      if (isCancelled()) return null;            
      // The first pass against the chosen reference covers 10 to 30.
      setProgress(Math.min(10,100));
      
      //start registration tasks of each selected frame to the reference frame
      settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: creating 2-view registration tasks relative to the reference frame...");
      
      // anyRegistered records whether at least one other frame matched the reference; if none did,
      // the mosaic cannot start and the run is cancelled.
      boolean anyRegistered=false;
      int registrationTaskCount=0;      
      RegistrationTask2[] registrationTasksArray= new RegistrationTask2[frameTable.length];    
    
      for (int n=0;n<frameTable.length;n++)
      {
        if (n==refFrame) continue;
        
        if (isCancelled()) return null;    

        if ((boolean)frameStatsTable[n][6]==false) continue;
        
        if (isCancelled()) return null;
        
        String frameName=((File)frameTable[n][2]).getName();
        String frameProfileWorkingDir=(String)frameTable[n][12];
        
        registrationTaskCount++;
        // Tasks are built exactly as in normal mode and submitted before any result is read.
        registrationTasksArray[n]=new RegistrationTask2(frameStatsTable[n],false,referenceFrameArray,settings.sameCameraOptics,settings.dynamicDistortion,settings.distortionModelActive,settings.distortionParams,settings.keepOriginals,refProfileWorkingDir,frameProfileWorkingDir,settings.colorOption,settings.pixelSizeOption,settings.scaleStart,settings.scaleStop,frameName);
        
        TalbeVik.registrationPool.submit(registrationTasksArray[n]);
      }      
      
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: "+registrationTaskCount+" 2-View registration tasks relative to the reference frame are created",null,0,0);
      ConsolePanel.writeLine("4) REGISTER: "+registrationTaskCount+" 2-View registration tasks relative to the reference frame are created");
      
      settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: calculating "+registrationTaskCount+" 2-view registration tasks relative to the reference frame...");      
      
      int completedCount=0; 
      
      // Same in-order collection as in normal mode, but results go directly into
      // allPairwiseResults[refFrame][i][0]; arrayRegistration is filled only after the chains are
      // built.
      for (int i=0;i<frameTable.length;i++)
      {
        if (isCancelled()) 
        {
          for (int n=0;n<registrationTasksArray.length;n++)
          {
            if (registrationTasksArray[n]!=null)
            {
              registrationTasksArray[n].cancel(true);
              registrationTasksArray[n]=null;                    
            }          
          }
          registrationTasksArray=null;
          return null;  
        }
        
        if ((boolean)frameStatsTable[i][6])
        {
          if (isCancelled()) 
          {
            for (int n=0;n<registrationTasksArray.length;n++)
            {
              if (registrationTasksArray[n]!=null)
              {
                registrationTasksArray[n].cancel(true);
                registrationTasksArray[n]=null;                    
              }          
            }
            registrationTasksArray=null;
            return null;  
          }        
          
          if (i!=refFrame)
          {
            if (isCancelled()) 
            {
              for (int n=0;n<registrationTasksArray.length;n++)
              {
                if (registrationTasksArray[n]!=null)
                {
                  registrationTasksArray[n].cancel(true);
                  registrationTasksArray[n]=null;                    
                }          
              }
              registrationTasksArray=null;
              return null;  
            }        
            
            //wait for current task to finish
            while (!registrationTasksArray[i].isDone())
            {
              //track progress
              setProgress(Math.min((int)(registrationTasksArray[i].getProgress()*(1.0/frameTable.length)*0.2+i*20.0/frameTable.length+10.0),100));
              
              // This pass gives each frame a 20/N share of 10 to 30. N = 10, i = 3 and a task at
              // 50 give 50*0.1*0.2 + 3*20/10 + 10 = 17.
              try
              {
                Thread.sleep(50);
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }

              if (settings.progressDialog.isStopRequested()) cancel(true);
              
              if (isCancelled())
              {
                for (int n=0;n<registrationTasksArray.length;n++)
                {
                  if (registrationTasksArray[n]!=null)
                  {
                    registrationTasksArray[n].cancel(true);
                    registrationTasksArray[n]=null;                    
                  }          
                }
                registrationTasksArray=null;
              }
            }
            
            if (isCancelled()) 
            {
              for (int n=0;n<registrationTasksArray.length;n++)
              {
                if (registrationTasksArray[n]!=null)
                {
                  registrationTasksArray[n].cancel(true);
                  registrationTasksArray[n]=null;                    
                }          
              }
              registrationTasksArray=null;
              return null;  
            }          
            
            try
            {
              // A returned row is stored as it is; on failure a fresh placeholder row sized like
              // frame 0's row is built instead.
              allPairwiseResults[refFrame][i][0]=(Object[])registrationTasksArray[i].get();           
              
              ConsolePanel.writeLine("4) REGISTER: 2-View registration results of frame "+((File)frameTable[i][2]).getName()+" received with reference frame "+((File)frameTable[refFrame][2]).getName());          
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration results of frame "+((File)frameTable[i][2]).getName()+" received with reference frame "+((File)frameTable[refFrame][2]).getName(),null,0,0);
            }
            catch (InterruptedException ex)
            {          
              ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" with reference frame "+((File)frameTable[refFrame][2]).getName()+" was interrupted");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" with reference frame "+((File)frameTable[refFrame][2]).getName()+" was interrupted",null,0,0);        
              
              allPairwiseResults[refFrame][i][0]=new Object[arrayRegistration[0][0].length];
              allPairwiseResults[refFrame][i][0][0]="-";
              allPairwiseResults[refFrame][i][0][1]="-";
              allPairwiseResults[refFrame][i][0][2]="notRegisteredString";
              allPairwiseResults[refFrame][i][0][3]=new File(""); //file
              allPairwiseResults[refFrame][i][0][4]=false;
              allPairwiseResults[refFrame][i][0][5]="N/A";
            }        
            catch (ExecutionException ex)
            {
              ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" with reference frame "+((File)frameTable[refFrame][2]).getName()+" encountered an execution exception");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" with reference frame "+((File)frameTable[refFrame][2]).getName()+" encountered an execution exception",null,0,0);
              // Only execution failures open a dialog; interrupted and cancelled tasks are just
              // logged.
              WorkerErrorDialog.showWorkerError(ex,new String("RegistrationTask"));
              
              allPairwiseResults[refFrame][i][0]=new Object[arrayRegistration[0][0].length];
              allPairwiseResults[refFrame][i][0][0]="-";
              allPairwiseResults[refFrame][i][0][1]="-";
              allPairwiseResults[refFrame][i][0][2]="notRegisteredString";
              allPairwiseResults[refFrame][i][0][3]=new File(""); //file
              allPairwiseResults[refFrame][i][0][4]=false;
              allPairwiseResults[refFrame][i][0][5]="N/A";
            }        
            catch (CancellationException ex)
            {
              ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" with reference frame "+((File)frameTable[refFrame][2]).getName()+" was cancelled");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[i][2]).getName()+" with reference frame "+((File)frameTable[refFrame][2]).getName()+" was cancelled",null,0,0);
              
              allPairwiseResults[refFrame][i][0]=new Object[arrayRegistration[0][0].length];
              allPairwiseResults[refFrame][i][0][0]="-";
              allPairwiseResults[refFrame][i][0][1]="-";
              allPairwiseResults[refFrame][i][0][2]="notRegisteredString";
              allPairwiseResults[refFrame][i][0][3]=new File(""); //file
              allPairwiseResults[refFrame][i][0][4]=false;          
              allPairwiseResults[refFrame][i][0][5]="N/A";
            }
            // The collected task is dropped so the cleanup loops skip it.
            registrationTasksArray[i]=null;                
            
            if (isCancelled()) 
            {
              for (int n=0;n<registrationTasksArray.length;n++)
              {
                if (registrationTasksArray[n]!=null)
                {
                  registrationTasksArray[n].cancel(true);
                  registrationTasksArray[n]=null;                    
                }          
              }
              registrationTasksArray=null;
              return null;  
            }
            
            completedCount++;
            
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: completed "+completedCount+" of "+registrationTaskCount+" 2-view registration tasks relative to the reference frame",null,0,0);
          }
        }
        else
        {
          // Unusable light frames are logged; all unusable frames get the placeholder cell.
          if (((String)frameTable[i][1]).contains(TalbeVik.frameTypeLabels[0]))
          {
            ConsolePanel.writeLine("4) REGISTER: frame "+((File)frameTable[i][2]).getName()+" of type "+(String)frameTable[i][1]+" can't be registered");
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: frame "+((File)frameTable[i][2]).getName()+" of type "+(String)frameTable[i][1]+" can't be registered",null,0,0);
          }
          
          allPairwiseResults[refFrame][i][0]=new Object[arrayRegistration[0][0].length];
          allPairwiseResults[refFrame][i][0][0]="-";
          allPairwiseResults[refFrame][i][0][1]="-";
          allPairwiseResults[refFrame][i][0][2]="notRegisteredString";
          allPairwiseResults[refFrame][i][0][3]=new File(""); //file
          allPairwiseResults[refFrame][i][0][4]=false;          
          allPairwiseResults[refFrame][i][0][5]="N/A";
        }
        // Slot 3 of each cell in the reference's row is set to that frame's own File, whatever
        // happened above.
        allPairwiseResults[refFrame][i][0][3]=frameTable[i][2];
        
        if (isCancelled()) 
        {
          for (int n=0;n<registrationTasksArray.length;n++)
          {
            if (registrationTasksArray[n]!=null)
            {
              registrationTasksArray[n].cancel(true);
              registrationTasksArray[n]=null;                    
            }          
          }
          registrationTasksArray=null;
          return null;  
        }
        
        // Only a successful match of another frame counts; the reference's self-row is excluded.
        if (i!=refFrame && (boolean)allPairwiseResults[refFrame][i][0][4]) anyRegistered=true;
      }
      
      if (anyRegistered==false)
      {
        // The warning shows the reference File in full, and cancel(true) below then ends the run.
        JTextArea message=new JTextArea();
        message.append(System.lineSeparator());
        message.append("            APP couldn't register any frame to the reference frame               "+System.lineSeparator()+System.lineSeparator());
        message.append(((File)frameTable[refFrame][2]).toString()+System.lineSeparator()+System.lineSeparator());
        message.append("                  Please choose another reference frame or,                      "+System.lineSeparator());
        message.append("               adjust star analysis paramters to increase the                    "+System.lineSeparator());
        message.append("                         amount of detected stars.                               "+System.lineSeparator());
        
        WarningDialog warning=new WarningDialog();
        warning.showWarning(message);
        
        warning=null;
        message=null;
        
        cancel(true);
        if (isCancelled()) return null;
      }
      
      settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: collecting 2-view registration results relative to reference frame...");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: collecting 2-view registration results relative to reference frame...",null,0,0);     
      
      //1st dimension = reference frame, 2nd = frame, 3rd = frameIndex1, frameIndex2, registered stars
      int[][][]registrationMatrices=new int[frameTable.length][frameTable.length][3];

      // registrationMatrices[r][f] = [r, f, matched stars] for the first reference. Unusable
      // frames keep [0, 0, 0] and failed ones get a count of 0, so only positive counts act as
      // links later.
      for (int i=0;i<frameTable.length;i++)
      {        
        if (i==refFrame)
        {
          registrationMatrices[i][i][0]=i; 
          registrationMatrices[i][i][1]=i;
          registrationMatrices[i][i][2]=0;          
        }
        else
        {
          if (isCancelled()) return null;      

          if ((boolean)frameStatsTable[i][6])
          {
            if ((boolean)allPairwiseResults[refFrame][i][0][4])
            {
              registrationMatrices[refFrame][i][0]=refFrame; 
              registrationMatrices[refFrame][i][1]=i;
              registrationMatrices[refFrame][i][2]=((double[][])allPairwiseResults[refFrame][i][0][0]).length;         
            }
            else
            {          
              registrationMatrices[refFrame][i][0]=refFrame; 
              registrationMatrices[refFrame][i][1]=i;
              registrationMatrices[refFrame][i][2]=0;
            }
          }
        }
      }    
      
      if (isCancelled()) return null;      
      // Registration against further references covers 33 to 75.
      setProgress(Math.min(33,100));
      
      //register frames relative to other frames used as reference frames
      settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: starting 2-view registration tasks relative to other reference frames...");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: starting 2-view registration tasks relative to other reference frames...",null,0,0);
      
      // Every usable frame, the chosen reference included, is tried in turn as a reference for
      // frames with a higher index. Pairs already in the table are skipped, so the chosen
      // reference's row, filled above, creates no new tasks.
      for (int referenceFrameIndex=0;referenceFrameIndex<frameTable.length;referenceFrameIndex++)
      {        
        if ((boolean)frameStatsTable[referenceFrameIndex][6])
        {
          //number of frames that could be registered to this reference frame
          int frameCountInSubArrays=0;
          String referenceProfileWorkingDir=(String)frameTable[referenceFrameIndex][12];
          
          Object[] indexedReferenceFrameArray;
            
          // Cached descriptors are reused. Otherwise a reference task runs for this frame, and if
          // it fails the loop moves on to the next candidate with continue, which also skips this
          // candidate's progress update.
          if (referenceFrameArrays[referenceFrameIndex]!=null) indexedReferenceFrameArray=referenceFrameArrays[referenceFrameIndex];
          else
          {
            settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: starting 2-view registration tasks relative to other reference frame "+((File)frameTable[referenceFrameIndex][2]).getName());
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: starting 2-View registration tasks of all frames with new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName(),null,0,0);            
            ConsolePanel.writeLine("4) REGISTER: starting 2-View registration tasks of all frames with new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName());
            
            String newReferenceFrameName=((File)frameTable[referenceFrameIndex][2]).getName();

            // The reference task for the candidate uses its own statistics row, working directory
            // and name.
            RegistrationTask2 referenceRegistrationTask=new RegistrationTask2(frameStatsTable[referenceFrameIndex],true,null,settings.sameCameraOptics,settings.dynamicDistortion,settings.distortionModelActive,settings.distortionParams,settings.keepOriginals,referenceProfileWorkingDir,null,settings.colorOption,settings.pixelSizeOption,settings.scaleStart,settings.scaleStop,newReferenceFrameName);

            referenceRegistrationTask.addPropertyChangeListener(referenceRegistrationTask);
            TalbeVik.registrationPool.submit(referenceRegistrationTask);

            while (!referenceRegistrationTask.isDone())
            {
              try
              {
                Thread.sleep(50);
              }
              catch (InterruptedException ex)
              {
                cancel(true);
              }

              if (settings.progressDialog.isStopRequested()) cancel(true);

              if (isCancelled())
              {
                referenceRegistrationTask.removePropertyChangeListener(referenceRegistrationTask);
                referenceRegistrationTask.cancel(true);
                referenceRegistrationTask=null;
              }        
            }

            if (isCancelled()) return null;                

            try
            {
              indexedReferenceFrameArray=(Object[])referenceRegistrationTask.get();              
              // get() on a completed task returns the same result again, so this call caches the
              // descriptors for this frame.
              referenceFrameArrays[referenceFrameIndex]=(Object[])referenceRegistrationTask.get();
              ConsolePanel.writeLine("4) REGISTER: created pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName());
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: created pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName(),null,0,0);
            }
            catch (InterruptedException ex)
            {
              ConsolePanel.writeLine("4) REGISTER:  creation of pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was interrrupted");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER:  creation of pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was interrrupted",null,0,0);              
              continue;
            }
            catch (ExecutionException ex)
            {
              ConsolePanel.writeLine("4) REGISTER:  creation of pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" encountered an execution exception");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER:  creation of pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" encountered an execution exception",null,0,0);
              WorkerErrorDialog.showWorkerError(ex,new String("RegistrationTask"));
              continue;
            }
            catch (CancellationException ex)
            {
              ConsolePanel.writeLine("4) REGISTER:  creation of pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was cancelled");
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER:  creation of pattern recognition descriptors of new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was cancelled",null,0,0);
              continue;
            }
            referenceRegistrationTask.removePropertyChangeListener(referenceRegistrationTask);
            referenceRegistrationTask=null;            
            
            if (isCancelled()) return null;           
          }
          
          // From here the candidate's descriptors are in indexedReferenceFrameArray, whether
          // cached or just created.
          settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: creating 2-view registration tasks relative to reference frame: "+((File)frameTable[referenceFrameIndex][2]).getName());
          
          int registrationTaskCountNew=0;      
          RegistrationTask2[] registrationTasksArrayNew= new RegistrationTask2[frameTable.length];
    
          // Only frames after this reference are paired with it. Of the cells in this range, only
          // those on the chosen reference's own row can already be filled, and those are skipped.
          for (int n=(referenceFrameIndex+1);n<frameTable.length;n++)
          {
            if (isCancelled()) return null;    

            //only frames that are selected and not yet registered to this reference frame
            if ((boolean)frameStatsTable[n][6] && allPairwiseResults[referenceFrameIndex][n][0]==null)
            {
              String frameName=((File)frameTable[n][2]).getName();
              String frameProfileWorkingDir=(String)frameTable[n][12];
              
              registrationTaskCountNew++;
              // Tasks for the candidate use its descriptors and its working directory as the
              // reference side.
              registrationTasksArrayNew[n]=new RegistrationTask2(frameStatsTable[n],false,indexedReferenceFrameArray,settings.sameCameraOptics,settings.dynamicDistortion,settings.distortionModelActive,settings.distortionParams,settings.keepOriginals,referenceProfileWorkingDir,frameProfileWorkingDir,settings.colorOption,settings.pixelSizeOption,settings.scaleStart,settings.scaleStop,frameName);        

              TalbeVik.registrationPool.submit(registrationTasksArrayNew[n]);
            }
          }         
          
          ConsolePanel.writeLine("4) REGISTER: "+registrationTaskCountNew+" 2-View registration tasks relative to the new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" are created");
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: "+registrationTaskCountNew+" 2-View registration tasks relative to the new reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" are created",null,0,0);          
          settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: calculating "+registrationTaskCountNew+" 2-view registration tasks relative to reference frame: "+((File)frameTable[referenceFrameIndex][2]).getName());
          
          int completedCountNew=0;
          
          for (int n=(referenceFrameIndex+1);n<frameTable.length;n++)
          {    
            if (isCancelled())
            {
              if (registrationTasksArrayNew!=null)
              {
                for (int i=0;i<registrationTasksArrayNew.length;i++)
                {
                  if (registrationTasksArrayNew[i]!=null)
                  {
                    registrationTasksArrayNew[i].cancel(true);
                    registrationTasksArrayNew[i]=null;                    
                  }          
                }
                registrationTasksArrayNew=null;
              }
              return null;  
            }
            
            if ((boolean)frameStatsTable[n][6])
            {
              if (allPairwiseResults[referenceFrameIndex][n][0]==null) 
              {
                // Waits on each submitted task in index order, in the same way as the earlier
                // passes.
                while (!registrationTasksArrayNew[n].isDone())
                {              
                  try
                  {
                    Thread.sleep(50);
                  }
                  catch (InterruptedException ex)
                  {
                    cancel(true);
                  }

                  if (settings.progressDialog.isStopRequested()) cancel(true);

                  if (isCancelled() && registrationTasksArrayNew!=null)
                  {
                    for (int i=0;i<registrationTasksArrayNew.length;i++)
                    {
                      if (registrationTasksArrayNew[i]!=null)
                      {
                        registrationTasksArrayNew[i].cancel(true);
                        registrationTasksArrayNew[i]=null;                    
                      }          
                    }
                    registrationTasksArrayNew=null;
                  }
                }

                if (isCancelled())
                {
                  if (registrationTasksArrayNew!=null)
                  {
                    for (int i=0;i<registrationTasksArrayNew.length;i++)
                    {
                      if (registrationTasksArrayNew[i]!=null)
                      {
                        registrationTasksArrayNew[i].cancel(true);
                        registrationTasksArrayNew[i]=null;                    
                      }          
                    }
                    registrationTasksArrayNew=null;  
                  }
                  return null;  
                }
              
                try
                {
                  // If get() throws here a failure row is stored after the catches, because the
                  // test of slot 4 below depends on this slot holding a row.
                  allPairwiseResults[referenceFrameIndex][n][0]=(Object[])registrationTasksArrayNew[n].get();           
                  ConsolePanel.writeLine("4) REGISTER: 2-View registration results of frame "+((File)frameTable[n][2]).getName()+" received with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName());
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration results of frame "+((File)frameTable[n][2]).getName()+" received with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName(),null,0,0);
                }
                catch (InterruptedException ex)
                {
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[n][2]).getName()+" with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was interrupted",null,0,0);                                 
                  ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[n][2]).getName()+" with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was interrupted");
                }        
                catch (ExecutionException ex)
                {
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[n][2]).getName()+" with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" encountered an execution exception",null,0,0);
                  ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[n][2]).getName()+" with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" encountered an execution exception");
                  WorkerErrorDialog.showWorkerError(ex,new String("RegistrationTask"));
                }        
                catch (CancellationException ex)
                {
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: 2-View registration of frame "+((File)frameTable[n][2]).getName()+" with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was cancelled",null,0,0);
                  ConsolePanel.writeLine("4) REGISTER: 2-View registration of frame "+((File)frameTable[n][2]).getName()+" with reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" was cancelled");
                }
                registrationTasksArrayNew[n]=null;                

                if (allPairwiseResults[referenceFrameIndex][n][0]==null)
                {
                  allPairwiseResults[referenceFrameIndex][n][0]=new Object[arrayRegistration[0][0].length];
                  allPairwiseResults[referenceFrameIndex][n][0][0]="-";
                  allPairwiseResults[referenceFrameIndex][n][0][1]="-";
                  allPairwiseResults[referenceFrameIndex][n][0][2]="notRegisteredString";
                  allPairwiseResults[referenceFrameIndex][n][0][3]=new File(""); //file
                  allPairwiseResults[referenceFrameIndex][n][0][4]=false;
                  allPairwiseResults[referenceFrameIndex][n][0][5]="N/A";
                }

                // completedCountNew counts only tasks collected here; pairs already in the table
                // do not count.
                completedCountNew++;

                settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: completed "+completedCountNew+" of "+registrationTaskCountNew+" 2-view registration tasks relative to reference frame"+((File)frameTable[referenceFrameIndex][2]).getName(),null,0,0);
              }
              
              if (isCancelled()) 
              {
                if (registrationTasksArrayNew!=null)
                {
                  for (int i=0;i<registrationTasksArrayNew.length;i++)
                  {
                    if (registrationTasksArrayNew[i]!=null)
                    {
                      registrationTasksArrayNew[i].cancel(true);
                      registrationTasksArrayNew[i]=null;                    
                    }          
                  }
                  registrationTasksArrayNew=null;
                }
                return null;  
              }            
              
              // Only usable frames reach this test, and each such cell now holds a row. A
              // registered pair records its star count in registrationMatrices[reference][n].
              if ((boolean)allPairwiseResults[referenceFrameIndex][n][0][4])
              {
                registrationMatrices[referenceFrameIndex][n][0]=referenceFrameIndex; 
                registrationMatrices[referenceFrameIndex][n][1]=n;           
                registrationMatrices[referenceFrameIndex][n][2]=((double[][])allPairwiseResults[referenceFrameIndex][n][0][0]).length;

                frameCountInSubArrays++;
                  
                // Once nine frames have registered to this reference, its remaining tasks are
                // cancelled and the loop stops. Their cells stay null and their matrix counts 0,
                // so those frames can link only through other references.
                if (frameCountInSubArrays>=9)
                {
                  ConsolePanel.writeLine("4) REGISTER: Reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" has "+frameCountInSubArrays+" frames that could be registered to it, checking next reference");                
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: Reference frame "+((File)frameTable[referenceFrameIndex][2]).getName()+" has "+frameCountInSubArrays+" frames that could be registered to it, checking next reference",null,0,0);
                  
                  if (registrationTasksArrayNew!=null)
                  {
                    for (int i=0;i<registrationTasksArrayNew.length;i++)
                    {
                      if (registrationTasksArrayNew[i]!=null)
                      {
                        registrationTasksArrayNew[i].cancel(true);
                        registrationTasksArrayNew[i]=null;                    
                      }          
                    }
                    registrationTasksArrayNew=null;
                  }
                  
                  break;
                }
              }
              else
              {
                // A failed pair is recorded with 0 stars, so it is never used as a link.
                registrationMatrices[referenceFrameIndex][n][0]=referenceFrameIndex;
                registrationMatrices[referenceFrameIndex][n][1]=n;
                registrationMatrices[referenceFrameIndex][n][2]=0;
              }
            }
          }
          // Cancels any task of this candidate that was not collected, for example after the break
          // above.
          if (registrationTasksArrayNew!=null)
          {
            for (int i=0;i<registrationTasksArrayNew.length;i++)
            {
              if (registrationTasksArrayNew[i]!=null)
              {
                registrationTasksArrayNew[i].cancel(true);
                registrationTasksArrayNew[i]=null;                    
              }          
            }
            registrationTasksArrayNew=null;
          }
        }
        // Progress covers 33 to 75 across candidate references: with N = 10, index 5 gives 33 +
        // 42*0.5 = 54.
        setProgress(Math.min((int)(33+42*((double)referenceFrameIndex/(double)frameTable.length)),100));
      }  
      
      //build mosaic
      settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: building mosaic structure...");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: building mosaic structure...",null,0,0);
      ConsolePanel.writeLine("4) REGISTER: building mosaic structure...");
      
      //count frame combinations with registered stars
      int matrixSize=0;
      
      // Only cells with n greater than i are counted, giving one entry for each cell above the
      // diagonal that has at least one matched star.
      for (int i=0;i<registrationMatrices.length;i++)
      {
        for (int n=(i+1);n<registrationMatrices[i].length;n++)
        {
          if (registrationMatrices[i][n][2]>0) matrixSize++;
        }
      }
      
      int[][]mosaicMatrix=new int[matrixSize][3];
      int entryIndex=0;
      
      // mosaicMatrix lists those cells in row order. Counts of 15 at [0][2] and 8 at [2][3], with
      // [1][3] at 0, give the two rows {0, 2, 15} and {2, 3, 8}.
      for (int i=0;i<registrationMatrices.length;i++)
      {
        for (int n=(i+1);n<registrationMatrices[i].length;n++)
        {
          if (registrationMatrices[i][n][2]>0)
          {
            mosaicMatrix[entryIndex][0]=registrationMatrices[i][n][0];
            mosaicMatrix[entryIndex][1]=registrationMatrices[i][n][1];
            mosaicMatrix[entryIndex][2]=registrationMatrices[i][n][2];
            entryIndex++;
          }
        }
      }      
      
      // The mosaic structure is built at 77.
      setProgress(Math.min(77,100));
      
      //repeatedly hook the unlinked frame with the most registered stars to an already linked frame
      boolean checkingNecessary=true;

      while (checkingNecessary)
      {
        // Greedy linking: each pass scans every unlinked frame against every linked one, takes the
        // pair with the most matched stars and links it. It stops when no unlinked frame has a
        // positive count to a linked frame, so frames that matched nothing stay at -1.
        int compareCountFinal=0;
        int currentReferenceFinalIndex=-1;
        int refFrameFinalIndex=-1;
        checkingNecessary=false;

        for (int ref=0;ref<allPairwiseResults.length;ref++)
        {
          if (referenceChains[ref][0]==-1)
          {
            for (int currentReferenceIndex=0;currentReferenceIndex<allPairwiseResults.length;currentReferenceIndex++)
            {
              if (currentReferenceIndex!=ref & referenceChains[currentReferenceIndex][0]!=-1)
              {
                // The count is read in both directions, [unlinked][linked] first and
                // [linked][unlinked] only when the first is 0, because most pairs were registered
                // from one side only.
                int row=registrationMatrices[ref][currentReferenceIndex][2];
                int column=registrationMatrices[currentReferenceIndex][ref][2];
                int compareCount=-1;

                if (row>0) compareCount=row;
                else if (column>0) compareCount=column;

                // The comparison is strict and starts from 0, so a link needs at least one matched
                // star, and ties keep the first pair found in scan order.
                if (compareCount>compareCountFinal)
                {
                  compareCountFinal=compareCount;
                  currentReferenceFinalIndex=currentReferenceIndex;
                  refFrameFinalIndex=ref;
                  checkingNecessary=true;
                }
              }
            }
          }
        }
        
        if (checkingNecessary==false) break;
        
        // A frame linked straight to the reference keeps a one-element chain, {refFrame}, written
        // over the -1.
        if (currentReferenceFinalIndex==refFrame)
        {
          referenceChains[refFrameFinalIndex][0]=currentReferenceFinalIndex;
          continue;
        }
        
        //chain = linked frame followed by the chain of the linked frame
        referenceChains[refFrameFinalIndex]=new int[1+referenceChains[currentReferenceFinalIndex].length];
        // For example, if frame 5 links to frame 3 and frame 3's chain is {0} with refFrame 0, the
        // chain of 5 becomes {3, 0}.
        referenceChains[refFrameFinalIndex][0]=currentReferenceFinalIndex;
        for (int w=0;w<referenceChains[currentReferenceFinalIndex].length;w++)
        {
          referenceChains[refFrameFinalIndex][w+1]=referenceChains[currentReferenceFinalIndex][w];
        }
      }      
      
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: building mosaic structure finished",null,0,0);
      ConsolePanel.writeLine("4) REGISTER: mosaic registration: building mosaic structure finished");
      setProgress(Math.min(79,100));
      
      //fill the 2-view results of each frame relative to its first reference frame
      for (int i=0;i<allPairwiseResults.length;i++)
      {
        if (referenceChains[i][0]!=-1)
        {
          // Each linked frame takes its two-view row from its first chain link. If that cell is
          // missing or failed, the row registered the other way round is used with its two star
          // sets swapped, so slot 0 still holds this frame's stars.
          if (allPairwiseResults[referenceChains[i][0]][i][0]==null || !(boolean)allPairwiseResults[referenceChains[i][0]][i][0][4])
          {          
            if (allPairwiseResults[i][referenceChains[i][0]][0]!=null && (boolean)allPairwiseResults[i][referenceChains[i][0]][0][4])
            {
              //use the reverse registration with swapped star sets
              Object[]reverseRegistrationData=allPairwiseResults[i][referenceChains[i][0]][0];
              double[][]targetSampleVectors=(double[][])reverseRegistrationData[0];
              double[][]referenceSampleVectors=(double[][])reverseRegistrationData[1];
              // The copy is shallow: the new row is a separate array, but every slot other than 0
              // and 1 refers to the same objects as the reverse pair's row.
              Object[]newRegistrationData=new Object[reverseRegistrationData.length];
              for (int index=0;index<reverseRegistrationData.length;index++)
              {
                newRegistrationData[index]=reverseRegistrationData[index];
              }
              newRegistrationData[0]=null;
              newRegistrationData[1]=null;
              newRegistrationData[0]=referenceSampleVectors;
              newRegistrationData[1]=targetSampleVectors;
              arrayRegistration[i][0]=newRegistrationData;
            }
            else
            {
              arrayRegistration[i][0][0]="-";
              arrayRegistration[i][0][1]="-";
              arrayRegistration[i][0][2]="notRegisteredString";
              arrayRegistration[i][0][3]=new File(""); //file
              arrayRegistration[i][0][4]=false;
              arrayRegistration[i][0][5]="N/A";
            }
          }
          else arrayRegistration[i][0]=allPairwiseResults[referenceChains[i][0]][i][0];
          
          // When the forward cell is used directly, arrayRegistration and allPairwiseResults share
          // that row, so this write of the link's File into slot 15 also shows in the pairwise
          // table.
          arrayRegistration[i][0][15]=frameTable[referenceChains[i][0]][2];
        }
        else
        {
          // Frames that were never linked are marked as not registered and get no model below.
          arrayRegistration[i][0][0]="-";
          arrayRegistration[i][0][1]="-";
          arrayRegistration[i][0][2]="notRegisteredString";
          arrayRegistration[i][0][3]=new File(""); //file
          arrayRegistration[i][0][4]=false;
          arrayRegistration[i][0][5]="N/A";
        }
        // Slot 3 is reset to the frame's own File in every case.
        arrayRegistration[i][0][3]=frameTable[i][2];
      } 
      
      ConsolePanel.writeLine("4) REGISTER: mosaic registration: completed all 2-View results");
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: completed all 2-View results",null,0,0);
      
      if (isCancelled()) return null;       
      setProgress(Math.min(80,100));
            
      if (settings.dynamicDistortion)
      {        
        // Initial values for the multiple-view fit: the projective model fills
        // frameInitialTransforms, the calibrated model fills intrinsic matrices, rotations and
        // distortion parameters, and the arrays a model does not fill stay empty.
        double[][][]frameInitialTransforms=new double[frameTable.length][][];
        double[][][]intrinsicMatrices=new double[frameTable.length][][];
        double[][][]rotationMatrices=new double[frameTable.length][][];
        double[][]newDistortionParamsArray=new double[frameTable.length][];
        
        if (settings.projectionModel.equals(TalbeVik.projectionModels[0]))
        {
          settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: calculating initial projective registration model parameters");
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: calculating initial projective registration model parameters",null,0,0);
          
          for (int i=0;i<frameTable.length;i++)
          {
            if ((boolean)frameStatsTable[i][6] && (boolean)arrayRegistration[i][0][4])
            {
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating initial projective registration model parameters of frame "+((File)frameTable[i][2]).getName(),null,0,0);
              ConsolePanel.writeLine("4) REGISTER: calculating initial projective registration model parameters of frame "+((File)frameTable[i][2]).getName());
              
              if (i==refFrame)
              {
                if (isCancelled()) return null;   
                
                // The reference starts from the shared identity matrix.
                frameInitialTransforms[i]=identityMatrix;
              }
              else
              {
                if (isCancelled()) return null;   
                
                //concatenate the homographies along the reference chain of the frame
                int[]refFrameArray=referenceChains[i];              
                double[][]mTemp=null;
               
                // The chain's homographies are multiplied from the left. Step 0 fits this frame's
                // stored pair; step j fits the pair of chain[j-1], which links that frame to
                // chain[j]. For frame 5 with chain {3, 0} the result is H(3 to 0) * H(5 to 3).
                for (int j=0;j<refFrameArray.length;j++)
                {
                  if (j==0)
                  {
                    mTemp=HomographyUtil.estimateHomography((double[][])arrayRegistration[i][0][0],(double[][])arrayRegistration[i][0][1]);
                  }
                  else mTemp=MatrixOperations.multiplyMatrices(HomographyUtil.estimateHomography((double[][])arrayRegistration[refFrameArray[j-1]][0][0],(double[][])arrayRegistration[refFrameArray[j-1]][0][1]),mTemp,false,false);
                }           
                
                frameInitialTransforms[i]=mTemp;
                
                // If the product comes back null, the identity is used with a warning, so the
                // multiple-view step still receives a matrix for this frame.
                if (frameInitialTransforms[i]==null)
                {
                  frameInitialTransforms[i]=identityMatrix;
                  ConsolePanel.writeLine("4) REGISTER: WARNING, initial homography can't be determined"+((File)frameTable[i][2]).getName());              
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: WARNING, initial homography can't be determined"+((File)frameTable[i][2]).getName(),null,0,0);
                }
              }
            }
          }          
        }      
        else if (settings.projectionModel.equals(TalbeVik.projectionModels[1]))
        {
          settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera");
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera",null,0,0);
          ConsolePanel.writeLine("4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera");
          
          //[0]=reference frame index, [1]=frame index, [2]=indices of the selected star pairs
          Object[][]refFrameArrays=FrameSelector.buildSampledPairs(mosaicMatrix,3);
        
          // buildSampledPairs turns mosaicMatrix into pair rows that carry selected star indices;
          // a null return ends the run.
          if (refFrameArrays==null) cancel(true);      
          
          if (isCancelled()) return null;             

          double[][][]initialMatrixForCalibrationInitialReferencePoints=new double[refFrameArrays.length][][];
          double[][][]initialMatrixForCalibrationTargetPoints=new double[refFrameArrays.length][][];
          // Each calibration row holds the frame index, the reference index, frame width and
          // height, reference width and height, and the selected star positions of the frame and
          // of the reference.
          Object[][]frameCalibrationDataArray=new Object[refFrameArrays.length][8];

          for (int i=0;i<refFrameArrays.length;i++)
          { 
            int refIndex=(Integer)refFrameArrays[i][0];
            int currIndex=(Integer)refFrameArrays[i][1];
            int[]frameList=(int[])refFrameArrays[i][2];

            double[][]targetStarPositionsFinal=(double[][])allPairwiseResults[refIndex][currIndex][0][0];
            double[][]matchingStarsFinal=(double[][])allPairwiseResults[refIndex][currIndex][0][1];

            frameCalibrationDataArray[i][0]=currIndex;
            frameCalibrationDataArray[i][1]=refIndex;
            frameCalibrationDataArray[i][2]=(int)frameStatsTable[currIndex][4];
            frameCalibrationDataArray[i][3]=(int)frameStatsTable[currIndex][5];
            frameCalibrationDataArray[i][4]=(int)frameStatsTable[refIndex][4];
            frameCalibrationDataArray[i][5]=(int)frameStatsTable[refIndex][5];               

            double[][]targetStarPositionsFrameList=new double[frameList.length][];
            double[][]matchingStarsFrameList=new double[frameList.length][];

            for (int j=0;j<frameList.length;j++)
            {
              // Only the sampled pairs, picked by index from the full matched sets, go into the
              // calibration.
              targetStarPositionsFrameList[j]=targetStarPositionsFinal[frameList[j]];
              matchingStarsFrameList[j]=matchingStarsFinal[frameList[j]];              
            }

            frameCalibrationDataArray[i][6]=targetStarPositionsFrameList;
            frameCalibrationDataArray[i][7]=matchingStarsFrameList;              

            initialMatrixForCalibrationTargetPoints[i]=targetStarPositionsFrameList;
            initialMatrixForCalibrationInitialReferencePoints[i]=matchingStarsFrameList;
          }         

          Object[]arrayMultiView=null;

          // MultiViewCalibrationWorker fits per-frame distortion parameters (result [0]) and
          // intrinsic matrices (result [1]) from the sampled pairs, with refFrame and
          // settings.focalPixelScale as further inputs.
          MultiViewCalibrationWorker multipleViewCalibrationTaskMosaic=new MultiViewCalibrationWorker(frameCalibrationDataArray,refFrame,settings.focalPixelScale,true);
          WorkerPools.calibrationPool.submit(multipleViewCalibrationTaskMosaic); 
          
          while (!multipleViewCalibrationTaskMosaic.isDone())
          {
            try
            {
              Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
            }
            
            if (settings.progressDialog.isStopRequested()) cancel(true);

            if (isCancelled())
            {
              multipleViewCalibrationTaskMosaic.cancel(true);
              multipleViewCalibrationTaskMosaic=null;
              return null;
            }
          }           

          try
          {
            arrayMultiView=(Object[])multipleViewCalibrationTaskMosaic.get();
          }
          catch (InterruptedException ex)
          {
            cancel(true);
          }
          catch (ExecutionException ex)
          {
            WorkerErrorDialog.showWorkerError(ex,new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete"));
            cancel(true);
          }
          catch (CancellationException ex)
          {
            cancel(true);
          }
          multipleViewCalibrationTaskMosaic=null;
          
          if(isCancelled())return null;
          
          double[][]calibratedDistortionParams=(double[][])arrayMultiView[0];
          double[][][]calibratedIntrinsics=(double[][][])arrayMultiView[1];          
          
          arrayMultiView=null;          
          
          // Initial rotations are built along each frame's chain from ColorCoefficientWorker
          // estimates alone, with no pose-fit refinement, using the freshly calibrated distortion
          // and intrinsic values.
          for (int j=0;j<frameTable.length;j++)
          {
            if ((boolean)frameStatsTable[j][6] && (boolean)arrayRegistration[j][0][4])
            {
              settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating initial internal camera & rotation matrices for calibrated registration model parameters of frame "+((File)frameTable[j][2]).getName(),null,0,0);
              ConsolePanel.writeLine("4) REGISTER: calculating initial internal camera & rotation matrices for calibrated registration model parameters of frame "+((File)frameTable[j][2]).getName());
              
              if(j==refFrame)
              { 
                if (settings.dynamicDistortion | settings.distortionModelActive)
                {
                  if (isCancelled()) return null;

                  // The reference gets an identity rotation together with its calibrated intrinsic
                  // matrix and distortion parameters.
                  rotationMatrices[j]=MatrixOperations.identityMatrix(3);
                  intrinsicMatrices[j]=calibratedIntrinsics[j];
                  newDistortionParamsArray[j]=calibratedDistortionParams[j];
                }                                          
              }
              else if (settings.dynamicDistortion | settings.distortionModelActive)
              {
                int[]refFrameArray=referenceChains[j];
                double[][]chainTransform=null;
                double[][]chainRotation=null;

                // Every linked frame takes its own calibrated intrinsic matrix and distortion
                // parameters, whatever chain it sits on.
                intrinsicMatrices[j]=calibratedIntrinsics[j];
                newDistortionParamsArray[j]=calibratedDistortionParams[j];

                //concatenate the rotations along the reference chain of the frame
                for (int k=0;k<refFrameArray.length;k++)
                {
                  if (k==0)
                  {
                    double[][]localSetA=new double[((double[][])arrayRegistration[j][0][0]).length][2];
                    // Step 0 corrects this frame's stars with its own calibrated distortion and
                    // the reference side with that of its first link.
                    LensDistortion.distortPoints(calibratedDistortionParams[j],(double[][])arrayRegistration[j][0][0],localSetA);

                    double[][]localSetB=new double[((double[][])arrayRegistration[j][0][1]).length][2];
                    LensDistortion.distortPoints(calibratedDistortionParams[refFrameArray[k]],(double[][])arrayRegistration[j][0][1],localSetB);                    

                    double[]rotationEstimate=null;
                    ColorCoefficientWorker colorCoefficientStep=new ColorCoefficientWorker(localSetA,localSetB,calibratedIntrinsics[j],calibratedIntrinsics[refFrameArray[k]]);
                    WorkerPools.rotationPool.submit(colorCoefficientStep);
                    
                    while (!colorCoefficientStep.isDone())
                    {
                      try
                      {
                        Thread.sleep(50);
                      }
                      catch (InterruptedException ex)
                      {
                        // In this wait an interrupt stops the sub-task and returns at once,
                        // whereas the other waits ignore interrupts.
                        colorCoefficientStep.cancel(true);
                        return null;
                      }

                      if (settings.progressDialog.isStopRequested()) cancel(true);

                      if (isCancelled())
                      {
                        colorCoefficientStep.cancel(true);
                        return null;
                      }
                    }                  
                    
                    try
                    {
                      rotationEstimate=(double[])colorCoefficientStep.get();
                    }
                    catch (InterruptedException ex)
                    {
                      cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                      WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                      cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                      cancel(true);
                    }
                    colorCoefficientStep=null;       
                    
                    // Step 0's rotation starts the chain product.
                    double[][]stepRotation=RotationMath.eulerToMatrix(rotationEstimate);                
                    double[][]stepTransform=MatrixOperations.multiplyMatrices(calibratedIntrinsics[refFrameArray[k]],MatrixOperations.multiplyMatrices(stepRotation,MatrixOperations.invertMatrix(calibratedIntrinsics[j]),false,false),false,false);
                    
                    chainRotation=stepRotation;
                    chainTransform=stepTransform;
                  }
                  else
                  {
                    double[][]localSetA=new double[((double[][])arrayRegistration[refFrameArray[k-1]][0][0]).length][2];
                    // Later steps correct the stored pair of chain[k-1], its own stars with its
                    // own distortion and the other side with that of chain[k].
                    LensDistortion.distortPoints(calibratedDistortionParams[refFrameArray[k-1]],(double[][])arrayRegistration[refFrameArray[k-1]][0][0],localSetA);

                    double[][]localSetB=new double[((double[][])arrayRegistration[refFrameArray[k-1]][0][1]).length][2];              
                    LensDistortion.distortPoints(calibratedDistortionParams[refFrameArray[k]],(double[][])arrayRegistration[refFrameArray[k-1]][0][1],localSetB);                    

                    double[]rotationEstimate=null;
                    ColorCoefficientWorker colorCoefficientStep=new ColorCoefficientWorker(localSetA,localSetB,calibratedIntrinsics[refFrameArray[k-1]],calibratedIntrinsics[refFrameArray[k]]);
                    WorkerPools.rotationPool.submit(colorCoefficientStep);
                    
                    while (!colorCoefficientStep.isDone())
                    {
                      try
                      {
                        Thread.sleep(50);
                      }
                      catch (InterruptedException ex)
                      {
                      }

                      if (settings.progressDialog.isStopRequested()) cancel(true);

                      if (isCancelled())
                      {
                        colorCoefficientStep.cancel(true);
                        return null;
                      }
                    }                  
                    
                    try
                    {
                      rotationEstimate=(double[])colorCoefficientStep.get();
                    }
                    catch (InterruptedException ex)
                    {
                      cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                      WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                      cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                      cancel(true);
                    }
                    colorCoefficientStep=null;                    
                    
                    double[][]stepRotation=RotationMath.eulerToMatrix(rotationEstimate);                
                    double[][]stepReferenceIntrinsic=calibratedIntrinsics[refFrameArray[k]];
                    double[][]stepFrameIntrinsicInverse=MatrixOperations.invertMatrix(calibratedIntrinsics[refFrameArray[k-1]]);
                    double[][]stepTransform=MatrixOperations.multiplyMatrices(stepReferenceIntrinsic,MatrixOperations.multiplyMatrices(stepRotation,stepFrameIntrinsicInverse,false,false),false,false);
                    
                    // Step rotations are multiplied from the left, so the product runs from the
                    // frame through each link to refFrame: R = R_k * ... * R_0.
                    chainRotation=MatrixOperations.multiplyMatrices(stepRotation,chainRotation,false,false);
                    chainTransform=MatrixOperations.multiplyMatrices(stepTransform,chainTransform,false,false);
                  }
                }
                
                rotationMatrices[j]=chainRotation;
                
                // A chain that yields no rotation falls back to the shared identity, with a
                // warning.
                if (rotationMatrices[j]==null)
                {
                  rotationMatrices[j]=identityMatrix;
                  ConsolePanel.writeLine("4) REGISTER: WARNING, initial rotation matrix can't be determined"+((File)frameTable[j][2]).getName());
                  settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: WARNING, initial rotation matrix can't be determined"+((File)frameTable[j][2]).getName(),null,0,0);
                }
              }  
            }
          }          
        }
        
        settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: starting Multiple View, dynamic distortion correction, calculation");
        settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: mosaic registration: starting Multiple View, dynamic distortion correction, calculation",null,0,0);
        ConsolePanel.writeLine("4) REGISTER: starting Multiple View, dynamic distortion correction, calculation");
        
        // The mosaic multiple-view fit gets mosaicMatrix instead of a single-reference matrix,
        // plus the initial transforms or rotations computed above.
        MultipleViewDdcWorker multipleViewDdcTaskMosaic=new MultipleViewDdcWorker(
                                          settings.sameCameraOptics,
                                          mosaicMatrix,
                                          frameTable,
                                          frameStatsTable,                                          
                                          allPairwiseResults,
                                          refFrame,
                                          settings.skipDistortion,
                                          settings.calibratedProjective,
                                          settings.alignmentMode,
                                          frameInitialTransforms,
                                          settings.focalPixelScale,
                                          intrinsicMatrices,
                                          rotationMatrices,
                                          newDistortionParamsArray);   
        
        WorkerPools.ddcPool.submit(multipleViewDdcTaskMosaic);
        
        // Polls every 100 ms. Cancellation is passed on to the task, but the loop keeps waiting
        // until the task reports done.
        while (!multipleViewDdcTaskMosaic.isDone())
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException ex)
          {
          }
          
          if (settings.progressDialog.isStopRequested()) cancel(true);

          if (isCancelled())
          {
            multipleViewDdcTaskMosaic.cancel(true);            
          }
        }            
        
        Object[]multipleViewDdcTaskMosaicResult=null;        
        
        try
        {
          multipleViewDdcTaskMosaicResult=(Object[])multipleViewDdcTaskMosaic.get();          
          ConsolePanel.writeLine("4) REGISTER: received Multiple View, dynamic distortion correction, results");
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: received Multiple View, dynamic distortion correction, results",null,0,0);
        }
        catch (InterruptedException ex)
        {
          ConsolePanel.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was interrupted");
          cancel(true);
        }
        catch (ExecutionException ex)
        {
          ConsolePanel.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation encountered an execution exception");
          WorkerErrorDialog.showWorkerError(ex,new String("MultipleViewDistortionAndCalibrationTask"));
          cancel(true);
        }
        catch (CancellationException ex)
        {
          ConsolePanel.writeLine("4) REGISTER: Multiple View, dynamic distortion correction, calculation was cancelled");
          cancel(true);
        }          
        multipleViewDdcTaskMosaic=null;        
        
        // A null result cancels the run before any of its entries are read.
        if (multipleViewDdcTaskMosaicResult==null) cancel(true);
        
        if (isCancelled()) return null;         
        
        // Result layout read here: [0] intrinsic matrices, [1] distortion parameters, [3] one
        // mosaic error as a Double; [2] per-frame transforms, [4] an Integer star count and [5]
        // per-frame rotations only for a valid build.
        intrinsicMatricesArray=(double[][][])multipleViewDdcTaskMosaicResult[0];
        distortionParamsArray=(double[][])multipleViewDdcTaskMosaicResult[1];
        // [3] is unboxed every time, so the worker has to put a Double there even when there is no
        // valid build.
        frameErrorTemp=(Double)multipleViewDdcTaskMosaicResult[3];
        
        //a mosaic error of -1 means no mosaic transforms were found
        if (frameErrorTemp!=-1.0)
        {
          foundValidMosaicBuild=true;
          mosaicTransformsArray=(double[][][])multipleViewDdcTaskMosaicResult[2];
          frameCountTemp=(Integer)multipleViewDdcTaskMosaicResult[4];
          rotationMatricesArray=(double[][][])multipleViewDdcTaskMosaicResult[5];
        }
      }
      else if (settings.distortionModelActive)
      {
        // Fixed-model and no-model cases are handled as in normal mode.
        for (int m=0;m<frameTable.length;m++)
        { 
          distortionParamsArray[m]=settings.distortionParams;
          intrinsicMatricesArray[m]=settings.distortionCoefficients;
        } 
      }
      else
      {
        for (int m=0;m<frameTable.length;m++)
        {           
          distortionParamsArray[m]=null;
          intrinsicMatricesArray[m]=null;
        }        
      }      

      if (isCancelled()) return null;       
      // Final parameters cover 85 to 95.
      setProgress(Math.min(85,100));
      
      if (settings.projectionModel.equals(TalbeVik.projectionModels[0]))
      {
        // Final projective parameters for the mosaic: the reference keeps the identity, and other
        // frames use either the product along their chain or the transform from the mosaic fit,
        // depending on foundValidMosaicBuild.
        settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: calculating final projective registration model parameters...");
        
        for (int m=0;m<frameTable.length;m++)
        {
          if ((boolean)frameStatsTable[m][6] && (boolean)arrayRegistration[m][0][4])
          {
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating final projective registration model parameters of frame "+((File)frameTable[m][2]).getName(),null,0,0);
            ConsolePanel.writeLine("4) REGISTER: calculating final projective registration model parameters of frame "+((File)frameTable[m][2]).getName());
            
            if (m==refFrame)
            {                
              if (settings.dynamicDistortion | settings.distortionModelActive)
              {
                if (isCancelled()) return null;
              
                Object[]parametersRef=new Object[13];
                Object[]arrayRef=new Object[13];            

                if (distortionParamsArray[refFrame].length==20) parametersRef[0]="projective radialUndistortion undistortionTransformation";
                else if (distortionParamsArray[refFrame].length==32) parametersRef[0]="projective radialTangentialUndistortion undistortionTransformation";
                parametersRef[1]=refFrameWidth;
                parametersRef[2]=refFrameHeight;
                parametersRef[3]=distortionParamsArray[refFrame];
                parametersRef[4]=identityMatrix;      

                if (distortionParamsArray[refFrame].length==20) arrayRef[0]="projective radialUndistortion undistortionTransformation";
                else if (distortionParamsArray[refFrame].length==32) arrayRef[0]="projective radialTangentialUndistortion undistortionTransformation";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[refFrame];
                arrayRef[4]=identityMatrix; 

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display information for registration 
                arrayRegistration[m][0][5]="ref";  
                arrayRegistration[m][0][10]=0;
                arrayRegistration[m][0][11]=0; 
              }
              else
              {
                if (isCancelled()) return null;

                Object[]parametersRef=new Object[13];
                Object[]arrayRef=new Object[13];              

                parametersRef[0]="projective";
                parametersRef[1]=refFrameWidth;
                parametersRef[2]=refFrameHeight;
                parametersRef[4]=identityMatrix;              

                arrayRef[0]="projective";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[4]=identityMatrix;   

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display information for registration 
                arrayRegistration[m][0][5]="ref";
                arrayRegistration[m][0][10]=0;
                arrayRegistration[m][0][11]=0;
              }                      
            }
            else if (settings.dynamicDistortion | settings.distortionModelActive)
            {
              if (isCancelled()) return null;
              
              Object[]parametersRef=new Object[13];
              Object[]arrayRef=new Object[13];   
            
              // The name follows the length of the reference frame's distortion array, as in
              // normal mode.
              if (distortionParamsArray[refFrame].length==20) parametersRef[0]="projective radialUndistortion undistortionTransformation";
              else if (distortionParamsArray[refFrame].length==32) parametersRef[0]="projective radialTangentialUndistortion undistortionTransformation";

              parametersRef[1]=refFrameWidth;
              parametersRef[2]=refFrameHeight;
              parametersRef[3]=distortionParamsArray[m];

              if (foundValidMosaicBuild==false)
              {
                //concatenate the homographies along the reference chain and combine their errors
                int[]refFrameArray=referenceChains[m];              
                double[][]mTemp=null;
                double chainError=0.0;
                int chainStars=0;

                // Each step corrects its sets with the distortion of the frames on both sides of
                // that link: chain[p-1] for A and chain[p] for B.
                for (int p=0;p<refFrameArray.length;p++)
                {
                  if (p==0)
                  {
                    double[][]localSetA=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                    LensDistortion.distortPoints(distortionParamsArray[m],(double[][])arrayRegistration[m][0][0],localSetA);

                    double[][]localSetB=new double[((double[][])arrayRegistration[m][0][1]).length][2];              
                    LensDistortion.distortPoints(distortionParamsArray[refFrameArray[p]],(double[][])arrayRegistration[m][0][1],localSetB);
                    
                    double[][]stepTransform=HomographyUtil.estimateHomography(localSetA,localSetB);
                    double[][]transferredSet=new double[localSetA.length][2];
                    HomographyUtil.applyHomography(stepTransform,localSetA,transferredSet);
                    double stepError=DistortionUtils.computeRmsError(transferredSet,localSetB);
                    
                    // Step 0 fixes the frame's own star count and error; later steps add theirs.
                    chainStars=transferredSet.length;
                    mTemp=stepTransform;
                    chainError=stepError;
                  }
                  else
                  {     
                    double[][]localSetA=new double[((double[][])arrayRegistration[refFrameArray[p-1]][0][0]).length][2];
                    LensDistortion.distortPoints(distortionParamsArray[refFrameArray[p-1]],(double[][])arrayRegistration[refFrameArray[p-1]][0][0],localSetA);

                    double[][]localSetB=new double[((double[][])arrayRegistration[refFrameArray[p-1]][0][1]).length][2];              
                    LensDistortion.distortPoints(distortionParamsArray[refFrameArray[p]],(double[][])arrayRegistration[refFrameArray[p-1]][0][1],localSetB);
                    
                    double[][]stepTransform=HomographyUtil.estimateHomography(localSetA,localSetB);
                    double[][]transferredSet=new double[localSetA.length][2];
                    HomographyUtil.applyHomography(stepTransform,localSetA,transferredSet);
                    double stepError=DistortionUtils.computeRmsError(transferredSet,localSetB);
                    int stepStars=transferredSet.length;
                    
                    mTemp=MatrixOperations.multiplyMatrices(stepTransform,mTemp,false,false);
                    // Step errors combine as a root sum of squares: 0.3 and 0.4 give sqrt(0.09 +
                    // 0.16) = 0.5.
                    chainError=Math.sqrt(chainError*chainError+stepError*stepError);
                    chainStars+=stepStars;
                  }
                }                 
                
                parametersRef[4]=mTemp;
                // Integer division averages the matched stars over the links: 120 and 95 stars on
                // a two-link chain give 215 / 2 = 107.
                int averageStars=chainStars/refFrameArray.length;
                
                if (distortionParamsArray[refFrame].length==20) arrayRef[0]="projective radialUndistortion undistortionTransformation";
                else if (distortionParamsArray[refFrame].length==32) arrayRef[0]="projective radialTangentialUndistortion undistortionTransformation";

                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[m]; 

                //reverse transform
                double[][]localSetA=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                // The reverse matrix is fitted from the stars moved by the whole chain back to
                // this frame's corrected stars, so it approximates the inverse of the chained
                // transform.
                LensDistortion.distortPoints(distortionParamsArray[m],(double[][])arrayRegistration[m][0][0],localSetA);
                double[][]transferredSet=new double[localSetA.length][2];
                HomographyUtil.applyHomography(mTemp,localSetA,transferredSet);
                arrayRef[4]=HomographyUtil.estimateHomography(transferredSet,localSetA);

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;  

                //create display info for registration
                arrayRegistration[m][0][5]=TalbeVik.decimalFormat.format(chainError)+" - "+averageStars;
                arrayRegistration[m][0][10]=chainError;
                arrayRegistration[m][0][11]=averageStars; 
              }
              else
              {
                double[][]mosaicTransform=mosaicTransformsArray[m];
                parametersRef[4]=mosaicTransform;
                // Every frame takes the same mosaic-wide star count and error from the fit, shown
                // with the prefix "mosaic".
                int mosaicStars=frameCountTemp;
                double mosaicErrorValue=frameErrorTemp;
                
                if (distortionParamsArray[refFrame].length==20) arrayRef[0]="projective radialUndistortion undistortionTransformation";
                else if (distortionParamsArray[refFrame].length==32) arrayRef[0]="projective radialTangentialUndistortion undistortionTransformation";

                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[m]; 

                //reverse transform
                double[][]localSetA=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                LensDistortion.distortPoints(distortionParamsArray[m],(double[][])arrayRegistration[m][0][0],localSetA);
                double[][]transferredSet=new double[localSetA.length][2];
                HomographyUtil.applyHomography(mosaicTransform,localSetA,transferredSet);
                // The reverse matrix is fitted the same way as on the chain path, with the mosaic
                // transform in place of the chain product.
                arrayRef[4]=HomographyUtil.estimateHomography(transferredSet,localSetA);

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;  

                //create display info for registration
                arrayRegistration[m][0][5]="mosaic "+TalbeVik.decimalFormat.format(mosaicErrorValue)+" - "+mosaicStars;
                arrayRegistration[m][0][10]=mosaicErrorValue;
                arrayRegistration[m][0][11]=mosaicStars; 
              }
            }
            else
            {
              if (isCancelled()) return null;
              
              Object[]parametersRef=new Object[13];
              Object[]arrayRef=new Object[13]; 

              parametersRef[0]="projective";
              parametersRef[1]=refFrameWidth;
              parametersRef[2]=refFrameHeight; 
              
              if (foundValidMosaicBuild==false)
              {              
                //concatenate the homographies along the reference chain and combine their errors
                int[]refFrameArray=referenceChains[m];  
                double[][]mTemp=null;
                double chainError=0.0;
                int chainStars=0;  

                // Same chaining as in the distortion case, on the uncorrected stored star sets.
                for (int p=0;p<refFrameArray.length;p++)
                {
                  if (p==0)
                  {
                    double[][]stepTransform=HomographyUtil.estimateHomography((double[][])arrayRegistration[m][0][0],(double[][])arrayRegistration[m][0][1]);
                    double[][]transferredSet=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                    HomographyUtil.applyHomography(stepTransform,(double[][])arrayRegistration[m][0][0],transferredSet);
                    double stepError=DistortionUtils.computeRmsError(transferredSet,(double[][])arrayRegistration[m][0][1]);
                    
                    chainStars=transferredSet.length;
                    mTemp=stepTransform;
                    chainError=stepError;
                  }
                  else
                  {
                    double[][]stepTransform=HomographyUtil.estimateHomography((double[][])arrayRegistration[refFrameArray[p-1]][0][0],(double[][])arrayRegistration[refFrameArray[p-1]][0][1]);
                    double[][]transferredSet=new double[((double[][])arrayRegistration[refFrameArray[p-1]][0][0]).length][2];
                    HomographyUtil.applyHomography(stepTransform,(double[][])arrayRegistration[refFrameArray[p-1]][0][0],transferredSet);
                    double stepError=DistortionUtils.computeRmsError(transferredSet,(double[][])arrayRegistration[refFrameArray[p-1]][0][1]);
                    int stepStars=transferredSet.length;
                    
                    mTemp=MatrixOperations.multiplyMatrices(stepTransform,mTemp,false,false);
                    chainError=Math.sqrt(chainError*chainError+stepError*stepError);
                    chainStars+=stepStars;
                  }
                }                
                
                parametersRef[4]=mTemp;
                int averageStars=chainStars/refFrameArray.length;
                
                arrayRef[0]="projective";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;

                //reverse transform
                double[][]transferredSet=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                HomographyUtil.applyHomography(mTemp,(double[][])arrayRegistration[m][0][0],transferredSet);
                // Reverse matrix fitted from the chain-transferred stars back to the frame's own
                // stars.
                arrayRef[4]=HomographyUtil.estimateHomography(transferredSet,(double[][])arrayRegistration[m][0][0]);

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;  

                //create display info for registration
                arrayRegistration[m][0][5]=TalbeVik.decimalFormat.format(chainError)+" - "+averageStars;
                arrayRegistration[m][0][10]=chainError;
                arrayRegistration[m][0][11]=averageStars;
              }
              else
              {
                double[][]mosaicTransform=mosaicTransformsArray[m];
                parametersRef[4]=mosaicTransform;
                int mosaicStars=frameCountTemp;
                double mosaicErrorValue=frameErrorTemp;     
                
                arrayRef[0]="projective";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                
                //reverse transform
                double[][]transferredSet=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                HomographyUtil.applyHomography(mosaicTransform,(double[][])arrayRegistration[m][0][0],transferredSet);
                // Reverse matrix fitted from the stars moved by the mosaic transform back to the
                // frame's own stars.
                arrayRef[4]=HomographyUtil.estimateHomography(transferredSet,(double[][])arrayRegistration[m][0][0]);

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display info for registration
                arrayRegistration[m][0][5]="mosaic "+TalbeVik.decimalFormat.format(mosaicErrorValue)+" - "+mosaicStars;  
                arrayRegistration[m][0][10]=mosaicErrorValue;
                arrayRegistration[m][0][11]=mosaicStars;
              }
            }
          }
          if (isCancelled()) return null;

          double percentage=((double)m+1.0)/(double)frameTable.length;
          // Progress covers 85 to 95 in this loop: with N = 4 it reads 87, 90, 92 and 95.
          setProgress(Math.min((int)(85+percentage*10),100)); 
        }        
      }
      else if (settings.projectionModel.equals(TalbeVik.projectionModels[1]))
      {
        // Final calibrated parameters for the mosaic: the forward matrix is K(ref) * R *
        // inv(K(frame)), with R either the chain product of pose-fitted step rotations or the
        // rotation from the mosaic fit.
        settings.progressDialog.writeLineAndMark("4) REGISTER: mosaic registration: calculating final calibrated projective registration model parameters...");
        
        for (int m=0;m<frameTable.length;m++)
        {
          if ((boolean)frameStatsTable[m][6] && (boolean)arrayRegistration[m][0][4])
          {
            settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating final calibrated projective registration model parameters of frame "+((File)frameTable[m][2]).getName(),null,0,0);
            ConsolePanel.writeLine("4) REGISTER: calculating final calibrated projective registration model parameters of frame "+((File)frameTable[m][2]).getName());
            
            if (m==refFrame)
            {
              if (settings.dynamicDistortion | settings.distortionModelActive)
              {
                if (isCancelled()) return null;
              
                Object[]parametersRef=new Object[13];
                Object[]arrayRef=new Object[13]; 
                
                parametersRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
                parametersRef[1]=refFrameWidth;
                parametersRef[2]=refFrameHeight;
                parametersRef[3]=distortionParamsArray[refFrame];             

                double[][]identityMatrix1=MatrixOperations.identityMatrix(3);

                double[][]intrinsicRef=intrinsicMatricesArray[refFrame];
                // As in normal mode, both intrinsic matrices are the reference's, so the forward
                // matrix reduces to the identity up to rounding.
                double[][]intrinsicFrame=intrinsicMatricesArray[refFrame];
                double[][]intrinsicFrameInverse=MatrixOperations.invertMatrix(intrinsicFrame);

                //K(ref) * R * inv(K(frame))
                double[][] neededProjective=MatrixOperations.multiplyMatrices(intrinsicRef,MatrixOperations.multiplyMatrices(identityMatrix1,intrinsicFrameInverse,false,false),false,false);
                parametersRef[4]=neededProjective;              

                //field of view value of the reference frame
                double[][]intrinsicFov=intrinsicMatricesArray[refFrame];
                // Same field-of-view formula as in normal mode.
                double fieldOfViewRef=1/(Math.atan(1/Math.sqrt((intrinsicFov[0][0]*intrinsicFov[0][0]+intrinsicFov[1][1]*intrinsicFov[1][1])/2))/(2*Math.PI)*360);
                
                parametersRef[8]=intrinsicFrame;
                parametersRef[9]=intrinsicFrameInverse;
                parametersRef[10]=identityMatrix1;
                parametersRef[11]=intrinsicRef;
                parametersRef[12]=fieldOfViewRef;                

                arrayRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[refFrame];
                arrayRef[4]=neededProjective;
                arrayRef[8]=intrinsicFrame;
                arrayRef[9]=intrinsicFrameInverse;
                arrayRef[10]=identityMatrix1;
                arrayRef[11]=intrinsicRef;
                arrayRef[12]=fieldOfViewRef;

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display info for registration display
                arrayRegistration[m][0][5]="ref";
              } 
            }
            else if (settings.dynamicDistortion | settings.distortionModelActive)
            {
              Object[]parametersRef=new Object[13];
              Object[]arrayRef=new Object[13];                           

              parametersRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
              parametersRef[1]=refFrameWidth;
              parametersRef[2]=refFrameHeight;

              if (foundValidMosaicBuild==false)
              {
                parametersRef[3]=distortionParamsArray[m];
                int[]refFrameArray=referenceChains[m];  
                double[][]chainTransform=null;
                
                //field of view value of the reference frame
                double[][]intrinsicFov=intrinsicMatricesArray[refFrame];
                double fieldOfViewRef=1/(Math.atan(1/Math.sqrt((intrinsicFov[0][0]*intrinsicFov[0][0]+intrinsicFov[1][1]*intrinsicFov[1][1])/2))/(2*Math.PI)*360);

                double[][]frameIntrinsic=null;
                double[][]frameIntrinsicInverse=null;
                double[][]chainRotation=null;
                double[][]lastReferenceIntrinsic=null;
                double chainError=0.0;
                int chainStars=0;

                //concatenate the calibrated transforms along the reference chain and combine their errors
                for (int p=0;p<refFrameArray.length;p++)
                {
                  // Step 0 fits the frame to chain[0]; each later step fits chain[p-1] to
                  // chain[p]. Every step takes a ColorCoefficientWorker estimate refined by a
                  // PoseFitWorker.
                  if (p==0)
                  {
                    double[][]localSetA=new double[((double[][])arrayRegistration[m][0][0]).length][2];
                    LensDistortion.distortPoints(distortionParamsArray[m],(double[][])arrayRegistration[m][0][0],localSetA);

                    double[][]localSetB=new double[((double[][])arrayRegistration[m][0][1]).length][2];              
                    LensDistortion.distortPoints(distortionParamsArray[refFrameArray[p]],(double[][])arrayRegistration[m][0][1],localSetB);

                    double[]rotationEstimate=null;
                    
                    ColorCoefficientWorker colorCoefficientStep=new ColorCoefficientWorker(localSetA,localSetB,intrinsicMatricesArray[m],intrinsicMatricesArray[refFrameArray[p]]);
                    WorkerPools.rotationPool.submit(colorCoefficientStep);
                    
                    while (!colorCoefficientStep.isDone())
                    {
                      try
                      {
                        Thread.sleep(50);
                      }
                      catch (InterruptedException ex)
                      {
                      }

                      if (settings.progressDialog.isStopRequested()) cancel(true);

                      if (isCancelled())
                      {
                        colorCoefficientStep.cancel(true);
                        return null;
                      }
                    }                  
                    
                    try
                    {
                      rotationEstimate=(double[])colorCoefficientStep.get();
                    }
                    catch (InterruptedException ex)
                    {
                      cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                      WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                      cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                      cancel(true);
                    }
                    colorCoefficientStep=null;                     
                    
                    double[]rotationParams=null;
                    
                    // The pose fit for each step receives the reference width and height,
                    // whichever frames the step joins.
                    PoseFitWorker poseFitStep=new PoseFitWorker(localSetA,localSetB,refFrameWidth,refFrameHeight,intrinsicMatricesArray[m],intrinsicMatricesArray[refFrameArray[p]],rotationEstimate);
                    WorkerPools.rotationPool.submit(poseFitStep);
                    
                    while (!poseFitStep.isDone())
                    {
                      try
                      {
                        Thread.sleep(50);
                      }
                      catch (InterruptedException ex)
                      {
                      }

                      if (settings.progressDialog.isStopRequested()) cancel(true);

                      if (isCancelled())
                      {
                        poseFitStep.cancel(true);
                        return null;
                      }
                    }                  
                    
                    try
                    {
                      rotationParams=(double[])poseFitStep.get();
                    }
                    catch (InterruptedException ex)
                    {
                      cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                      WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentWorker"));
                      cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                      cancel(true);
                    }
                    poseFitStep=null;                    

                    double[][]stepRotation=RotationMath.eulerToMatrix(rotationParams);                 
                    double[][]stepReferenceIntrinsic=intrinsicMatricesArray[refFrameArray[p]];
                    double[][]stepFrameIntrinsic=intrinsicMatricesArray[m];
                    double[][]stepFrameIntrinsicInverse=MatrixOperations.invertMatrix(stepFrameIntrinsic);
                    double[][]stepTransform=MatrixOperations.multiplyMatrices(stepReferenceIntrinsic,MatrixOperations.multiplyMatrices(stepRotation,stepFrameIntrinsicInverse,false,false),false,false);
                    
                    double[][]transferredSet=new double[localSetA.length][2];
                    HomographyUtil.applyHomography(stepTransform,localSetA,transferredSet);
                    // Step 0's residual starts the chain error, and its transferred count the star
                    // total.
                    double stepError=DistortionUtils.computeRmsError(transferredSet,localSetB);
                    chainStars=transferredSet.length;
                    
                    // frameIntrinsic and its inverse come from step 0 only. lastReferenceIntrinsic
                    // is taken on the final step, which is refFrame's because every chain ends
                    // there; a one-link chain sets it here.
                    frameIntrinsic=stepFrameIntrinsic;
                    frameIntrinsicInverse=stepFrameIntrinsicInverse;
                    if (p==refFrameArray.length-1) lastReferenceIntrinsic=stepReferenceIntrinsic;
                    chainRotation=stepRotation;
                    chainTransform=stepTransform;
                    chainError=stepError;
                  }
                  else
                  {                
                    double[][]localSetA=new double[((double[][])arrayRegistration[refFrameArray[p-1]][0][0]).length][2];
                    LensDistortion.distortPoints(distortionParamsArray[refFrameArray[p-1]],(double[][])arrayRegistration[refFrameArray[p-1]][0][0],localSetA);

                    double[][]localSetB=new double[((double[][])arrayRegistration[refFrameArray[p-1]][0][1]).length][2];              
                    LensDistortion.distortPoints(distortionParamsArray[refFrameArray[p]],(double[][])arrayRegistration[refFrameArray[p-1]][0][1],localSetB);

                    double[]rotationEstimate=null;
                    
                    ColorCoefficientWorker colorCoefficientStep=new ColorCoefficientWorker(localSetA,localSetB,intrinsicMatricesArray[refFrameArray[p-1]],intrinsicMatricesArray[refFrameArray[p]]);
                    WorkerPools.rotationPool.submit(colorCoefficientStep);
                    
                    while (!colorCoefficientStep.isDone())
                    {
                      try
                      {
                        Thread.sleep(50);
                      }
                      catch (InterruptedException ex)
                      {
                      }

                      if (settings.progressDialog.isStopRequested()) cancel(true);

                      if (isCancelled())
                      {
                        colorCoefficientStep.cancel(true);
                        return null;
                      }
                    }                  
                    
                    try
                    {
                      rotationEstimate=(double[])colorCoefficientStep.get();
                    }
                    catch (InterruptedException ex)
                    {
                      cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                      WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                      cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                      cancel(true);
                    }
                    colorCoefficientStep=null;                     
                    
                    double[]rotationParams=null;
                    
                    PoseFitWorker poseFitStep=new PoseFitWorker(localSetA,localSetB,refFrameWidth,refFrameHeight,intrinsicMatricesArray[refFrameArray[p-1]],intrinsicMatricesArray[refFrameArray[p]],rotationEstimate);
                    WorkerPools.rotationPool.submit(poseFitStep);
                    
                    while (!poseFitStep.isDone())
                    {
                      try
                      {
                        Thread.sleep(50);
                      }
                      catch (InterruptedException ex)
                      {
                      }

                      if (settings.progressDialog.isStopRequested()) cancel(true);

                      if (isCancelled())
                      {
                        poseFitStep.cancel(true);
                        return null;
                      }
                    }                  
                    
                    try
                    {
                      rotationParams=(double[])poseFitStep.get();
                    }
                    catch (InterruptedException ex)
                    {
                      cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                      WorkerErrorDialog.showWorkerError(ex,new String("TwoViewNotSameCameraRotationAlignmentWorker"));
                      cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                      cancel(true);
                    }
                    poseFitStep=null;                    

                    double[][]stepRotation=RotationMath.eulerToMatrix(rotationParams);
                    double[][]stepReferenceIntrinsic=intrinsicMatricesArray[refFrameArray[p]];
                    double[][]stepFrameIntrinsicInverse=MatrixOperations.invertMatrix(intrinsicMatricesArray[refFrameArray[p-1]]);
                    // Each later step maps chain[p-1] pixels into chain[p] pixels with that pair's
                    // own intrinsic matrices.
                    double[][]stepTransform=MatrixOperations.multiplyMatrices(stepReferenceIntrinsic,MatrixOperations.multiplyMatrices(stepRotation,stepFrameIntrinsicInverse,false,false),false,false);
                    
                    double[][]transferredSet=new double[localSetA.length][2];
                    HomographyUtil.applyHomography(stepTransform,localSetA,transferredSet);
                    double stepError=DistortionUtils.computeRmsError(transferredSet,localSetB);
                    int stepStars=transferredSet.length;
                    
                    chainRotation=MatrixOperations.multiplyMatrices(stepRotation,chainRotation,false,false);
                    // Each step transform is K(to) * R * inv(K(from)), so the inner K(from) *
                    // inv(K(from)) pairs cancel. The product equals K(last) * chainRotation *
                    // inv(K(frame)) up to rounding, and the reverse below is exactly its inverse
                    // form.
                    chainTransform=MatrixOperations.multiplyMatrices(stepTransform,chainTransform,false,false);
                    // Errors combine by root sum of squares and star counts add up, as on the
                    // projective chain path.
                    chainError=Math.sqrt(chainError*chainError+stepError*stepError);
                    chainStars+=stepStars;
                    
                    if (p==refFrameArray.length-1) lastReferenceIntrinsic=stepReferenceIntrinsic;
                  }
                }
                
                // The forward array stores the chained matrix together with the end-point
                // intrinsic matrices and the combined rotation.
                parametersRef[4]=chainTransform;
                parametersRef[8]=frameIntrinsic;
                parametersRef[9]=frameIntrinsicInverse;
                parametersRef[10]=chainRotation;
                parametersRef[11]=lastReferenceIntrinsic;
                parametersRef[12]=fieldOfViewRef;
                
                int averageStars=chainStars/refFrameArray.length;

                arrayRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[m];              

                //reverse transform K(frame) * inv(R) * inv(K(ref))
                double[][]inverseChainRotation=MatrixOperations.invertMatrix(chainRotation);
                // The reverse array holds the inverted chain rotation in slot 10, with the same
                // intrinsic matrices and field-of-view value as the forward one.
                arrayRef[8]=frameIntrinsic;
                arrayRef[9]=frameIntrinsicInverse;
                arrayRef[10]=inverseChainRotation;
                arrayRef[11]=lastReferenceIntrinsic;
                arrayRef[12]=fieldOfViewRef;
                arrayRef[4]=MatrixOperations.multiplyMatrices(frameIntrinsic,MatrixOperations.multiplyMatrices(inverseChainRotation,MatrixOperations.invertMatrix(lastReferenceIntrinsic),false,false),false,false);

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display info for registration          
                arrayRegistration[m][0][5]=TalbeVik.decimalFormat.format(chainError)+" - "+averageStars;
                arrayRegistration[m][0][10]=chainError;
                arrayRegistration[m][0][11]=averageStars;
              }
              else
              {
                // With a valid mosaic build the fit supplies this frame's rotation, combined with
                // the intrinsic matrices from the same fit.
                parametersRef[3]=distortionParamsArray[m];
                
                //field of view value of the reference frame
                double[][]intrinsicFov=intrinsicMatricesArray[refFrame];
                double fieldOfViewRef=1/(Math.atan(1/Math.sqrt((intrinsicFov[0][0]*intrinsicFov[0][0]+intrinsicFov[1][1]*intrinsicFov[1][1])/2))/(2*Math.PI)*360);

                //K(ref) * R * inv(K(frame))
                double[][]intrinsicRef=intrinsicMatricesArray[refFrame];
                double[][]frameIntrinsic=intrinsicMatricesArray[m];
                double[][]frameIntrinsicInverse=MatrixOperations.invertMatrix(frameIntrinsic);
                double[][]mosaicRotation=rotationMatricesArray[m];
                parametersRef[4]=MatrixOperations.multiplyMatrices(intrinsicRef,MatrixOperations.multiplyMatrices(mosaicRotation,frameIntrinsicInverse,false,false),false,false);
                parametersRef[8]=frameIntrinsic;
                parametersRef[9]=frameIntrinsicInverse;
                parametersRef[10]=mosaicRotation;
                parametersRef[11]=intrinsicRef;
                parametersRef[12]=fieldOfViewRef;
                
                int mosaicStars=frameCountTemp;
                double mosaicErrorValue=frameErrorTemp;

                arrayRef[0]="calibratedProjective radialUndistortion undistortionTransformation";
                arrayRef[1]=refFrameWidth;
                arrayRef[2]=refFrameHeight;
                arrayRef[3]=distortionParamsArray[m];

                //reverse transform K(frame) * inv(R) * inv(K(ref))
                double[][]inverseMosaicRotation=MatrixOperations.invertMatrix(mosaicRotation);
                arrayRef[8]=frameIntrinsic;
                arrayRef[9]=frameIntrinsicInverse;
                arrayRef[10]=inverseMosaicRotation;
                arrayRef[11]=intrinsicRef;
                arrayRef[12]=fieldOfViewRef;
                // The reverse uses the matrix inverse of the mosaic rotation, so it is the inverse
                // of the forward matrix.
                arrayRef[4]=MatrixOperations.multiplyMatrices(frameIntrinsic,MatrixOperations.multiplyMatrices(inverseMosaicRotation,MatrixOperations.invertMatrix(intrinsicRef),false,false),false,false);

                arrayRegistration[m][0][8]=parametersRef;
                arrayRegistration[m][0][9]=arrayRef;

                //create display info for registration          
                arrayRegistration[m][0][5]="mosaic "+TalbeVik.decimalFormat.format(mosaicErrorValue)+" - "+mosaicStars;
                // Every frame reports the same mosaic-wide error and star count.
                arrayRegistration[m][0][10]=mosaicErrorValue;
                arrayRegistration[m][0][11]=mosaicStars;
              }
            }
          }
          if (isCancelled()) return null;

          double percentage=((double)m+1.0)/(double)frameTable.length;
          // Same 85 to 95 mapping as the projective mosaic loop.
          setProgress(Math.min((int)(85+percentage*10),100)); 
        }
      }  
    }
    //no registration mode
    else if (settings.alignmentMode.equals(TalbeVik.registrationModes[2]))
    {
      // No-registration mode marks every usable frame as registered to the reference without
      // matching stars. The star sets are null, the status keys tell the reference from other
      // frames, and both directions use the identity.
      settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: starting no registration mode...",null,0,0);
      settings.progressDialog.writeLineAndMark("4) REGISTER: no registration mode");
      ConsolePanel.writeLine("4) REGISTER: no registration mode");
      
      refFrameWidth=(int)frameStatsTable[refFrame][4];
      refFrameHeight=(int)frameStatsTable[refFrame][5];
      
      for (int m=0;m<frameTable.length;m++)
      {
        if ((boolean)frameStatsTable[m][6])
        {
          arrayRegistration[m][0][0]=null;
          arrayRegistration[m][0][1]=null;
          
          if (m==refFrame) arrayRegistration[m][0][2]="referenceFrameString";
          else arrayRegistration[m][0][2]="registerFrameString";
          arrayRegistration[m][0][3]=frameTable[m][2]; //file
          arrayRegistration[m][0][4]=true;
          arrayRegistration[m][0][5]="N/A";
          // Slot 15 names the reference frame for every usable frame, the reference included.
          arrayRegistration[m][0][15]=frameTable[refFrame][2];
        }
        
        if (isCancelled()) return null;
        double percentage=((double)m+1)/(double)frameTable.length;
        // Progress runs 5 to 40 for marking and then 40 to 95 for the parameters below: with N =
        // 5, frame index 2 gives 5 + 35*0.6 = 26.
        setProgress(Math.min((int)(5+35*percentage),100)); 
      }    
      
      //use the identity matrix as registration parameters
      for (int m=0;m<frameTable.length;m++)
      {
        if ((boolean)frameStatsTable[m][6] && (boolean)arrayRegistration[m][0][4])
        {
          ConsolePanel.writeLine("4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "+((File)frameTable[m][2]).getName());
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "+((File)frameTable[m][2]).getName(),null,0,0);
          
          if (isCancelled()) return null;

          Object[]parametersRef=new Object[13];
          Object[]arrayRef=new Object[13];
          
          // Plain projective model with the shared identity in both directions and no distortion
          // array.
          parametersRef[0]="projective";
          parametersRef[1]=refFrameWidth;
          parametersRef[2]=refFrameHeight;        
          parametersRef[4]=identityMatrix;
          
          arrayRef[0]="projective";
          arrayRef[1]=refFrameWidth;
          arrayRef[2]=refFrameHeight;
          arrayRef[4]=identityMatrix;
          
          arrayRegistration[m][0][8]=parametersRef;              
          arrayRegistration[m][0][9]=arrayRef;

          //create display info for registration          
          arrayRegistration[m][0][5]="N/A";
          arrayRegistration[m][0][10]=0;
          arrayRegistration[m][0][11]=0;       
        }
        
        if (isCancelled()) return null;
        double percentage=((double)m+1)/(double)frameTable.length;
        // With N = 5 the second loop reports 51, 62, 73, 84 and 95.
        setProgress(Math.min((int)(40+55*percentage),100)); 
      }
    }
    
    if (isCancelled()) return null;    
    // All modes meet here at 95.
    setProgress(Math.min(95,100));
    
    //frame dimensions
    for (int i=0;i<frameTable.length;i++)
    {
      // Slots 6 and 7 get each usable frame's own width and height, and 0 for other frames.
      if ((boolean)frameStatsTable[i][6])
      {
        if (isCancelled()) return null;
        arrayRegistration[i][0][6]=(int)frameStatsTable[i][4];
        arrayRegistration[i][0][7]=(int)frameStatsTable[i][5];
      }
      else
      {
        arrayRegistration[i][0][6]=0;
        arrayRegistration[i][0][7]=0;
      }
    }    
    
    settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER:  calculating adjusted quality scores, star densityies and relative FWHM values...",null,0,0);
    settings.progressDialog.writeLineAndMark("4) REGISTER:  calculating adjusted quality scores, star densityies and relative FWHM values...");
    
    for (int i=0;i<frameTable.length;i++)
    {
      if ((boolean)frameStatsTable[i][6])
      {
        // Only registered frames get scores; the fill loop after this one completes the other
        // rows.
        if ((boolean)arrayRegistration[i][0][4])
        {
          ConsolePanel.writeLine("4) REGISTER: calculating adjusted quality score, star density and relative FWHM for frame "+((File)frameTable[i][2]).getName());
          settings.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"4) REGISTER: calculating adjusted quality score, star density and relative FWHM for frame "+((File)frameTable[i][2]).getName(),null,0,0);
          
          if (isCancelled()) return null;    
          
          // The forward matrix in slot 4 of the slot-8 array, together with the frame size, gives
          // the scale used to convert FWHM values and areas into reference pixels.
          double[][] fitTransform=(double[][])((Object[])arrayRegistration[i][0][8])[4];        
          // Column 3 of this frame's statistics row: its own star rows, with FWHM in columns 18
          // and 19.
          double[][]referenceImageStarInfo=(double[][])frameStatsTable[i][3];
          double[]scaledFwhm=new double[2];
          int frameWidth=(int)frameStatsTable[i][4];
          int frameHeight=(int)frameStatsTable[i][5];

          //scale of the registration transform
          double fitScale=DistortionUtils.estimateScaleFactor(fitTransform,frameWidth,frameHeight);

          double deviation=0;
          
          for (int n=0;n<referenceImageStarInfo.length;n++)
          {
            scaledFwhm[0]=referenceImageStarInfo[n][18]*fitScale;
            scaledFwhm[1]=referenceImageStarInfo[n][19]*fitScale;

            double maxValue;
            double minValue;

            if (scaledFwhm[0]>=scaledFwhm[1])
            {
              maxValue=scaledFwhm[0];
              minValue=scaledFwhm[1];
            }
            else
            {
              minValue=scaledFwhm[0];
              maxValue=scaledFwhm[1];
            }

            // Each star adds its roundness (smaller FWHM over larger) times 3 over its mean FWHM.
            // FWHM 2.0 and 2.5 at scale 1 add 0.8 * 3/2.25, about 1.067; a frame with no stars
            // scores 0.
            deviation+=minValue/maxValue*(3.0/((scaledFwhm[0]+scaledFwhm[1])/2.0));
          }

          // The frame-wide FWHM values are scaled the same way.
          double fwhm[]=(double[])frameStatsTable[i][2];
          scaledFwhm[0]=fwhm[0]*fitScale;
          scaledFwhm[1]=fwhm[1]*fitScale;

          int starCount=(int)frameStatsTable[i][0];
          double scaledWidth=frameWidth*fitScale;
          double scaledHeight=frameHeight*fitScale;
          double referenceArea=refFrameWidth*refFrameHeight;
          double scaledArea=scaledWidth*scaledHeight;

          // Score and star count are scaled by reference area over scaled frame area. A 4000 x
          // 3000 reference and a frame of the same size at scale 0.5 give 12,000,000 / 3,000,000 =
          // 4, so 250 stars become 1000.
          arrayRegistration[i][0][12]=deviation*referenceArea/scaledArea;
          // Slot 13 holds the scaled x and y FWHM and the third FWHM value unscaled.
          arrayRegistration[i][0][13]=new double[]{scaledFwhm[0],scaledFwhm[1],fwhm[2]};
          arrayRegistration[i][0][14]=(int)Math.round(starCount*referenceArea/scaledArea);
        }
        else arrayRegistration[i][0][14]=-1;
      }
      else arrayRegistration[i][0][14]=-1;
    }
    
    //fill the data of frames that are not registered
    for (int i=0;i<frameTable.length;i++)
    {
      // Final pass: usable frames that failed and unusable frames get the not-registered markers
      // with a -1 score, a two-element -1 FWHM array and a -1 star count, and keep their real File
      // in slot 3.
      if ((boolean)frameStatsTable[i][6])
      {
        if ((boolean)arrayRegistration[i][0][4]==false)
        {
          arrayRegistration[i][0][0]="-";
          arrayRegistration[i][0][1]="-";
          arrayRegistration[i][0][2]="notRegisteredString";
          arrayRegistration[i][0][3]=frameTable[i][2]; //file
          arrayRegistration[i][0][4]=false;
          arrayRegistration[i][0][5]="N/A";
          arrayRegistration[i][0][12]=-1.0;
          arrayRegistration[i][0][13]=new double[]{-1.0,-1.0};
          arrayRegistration[i][0][14]=-1;
        }
      }
      else
      {
        arrayRegistration[i][0][0]="-";
        arrayRegistration[i][0][1]="-";
        arrayRegistration[i][0][2]="notRegisteredString";
        arrayRegistration[i][0][3]=frameTable[i][2]; //file
        arrayRegistration[i][0][4]=false;
        arrayRegistration[i][0][5]="N/A";
        arrayRegistration[i][0][12]=-1.0;
        arrayRegistration[i][0][13]=new double[]{-1.0,-1.0};
        arrayRegistration[i][0][14]=-1;        
      }
    }
    
    // Full progress is reported just before the rows are returned.
    setProgress(Math.min(100,100));
    
    return arrayRegistration;
  }
  
  
  /**
   * Runs after doInBackground ends; SwingWorker calls it on the event dispatch thread, so the
   * table updates and dialogs below happen there.
   */
  @Override
  public void done()
  {
    try
    {
      // get() throws CancellationException when the worker was cancelled, which leads to the last
      // catch; otherwise it returns the rows, published as WorkerPools.registrationResults.
      WorkerPools.registrationResults=(Object[][][])get();
      // failed marks a usable, selected frame whose registration failed; failed2 marks a selected
      // frame that star analysis left unusable. The first takes precedence in the warnings below.
      boolean failed=false;
      boolean failed2=false;
      
      // The alignment mode of this run is stored on the panel class.
      RegistrationPanel.lastMessage=settings.alignmentMode;
      
      // frameRows display columns written here: 11 registration text or status, 10 adjusted score,
      // 9 FWHM as "x y -- scaled x scaled y", 6 star count as "original adjusted". Columns 7 and 8
      // are set to "-" for every frame.
      for (int i=0;i<WorkerPools.frameRows.length;i++)
      {
        if (((String)WorkerPools.frameRows[i][1]).contains(TalbeVik.frameTypeLabels[0]))
        {
          if ((boolean)WorkerPools.results[i][6])
          {
            if ((boolean)WorkerPools.registrationResults[i][0][4])
            {
              // Column 11 shows the display text built in slot 5, such as "ref", "error - stars"
              // or the mosaic form.
              WorkerPools.frameRows[i][11]=(String)WorkerPools.registrationResults[i][0][5]; 

              double scoreAdjusted=(double)WorkerPools.registrationResults[i][0][12];
              WorkerPools.frameRows[i][10]=TalbeVik.decimalFormat.format(scoreAdjusted);
              
              double[]fwhmXY=(double[])WorkerPools.results[i][2];
              WorkerPools.frameRows[i][9]=TalbeVik.decimalFormat.format(fwhmXY[0])+" "+TalbeVik.decimalFormat.format(fwhmXY[1]);
              fwhmXY=null;

              double[]fwhmXY2=(double[])WorkerPools.registrationResults[i][0][13];
              WorkerPools.frameRows[i][9]=WorkerPools.frameRows[i][9]+" -- "+TalbeVik.decimalFormat.format(fwhmXY2[0])+" "+TalbeVik.decimalFormat.format(fwhmXY2[1]);
              fwhmXY2=null;

              // The star count column joins the analysed count and the area-adjusted count from
              // slot 14.
              WorkerPools.frameRows[i][6]=TalbeVik.integerFormat.format(WorkerPools.results[i][0])+" "+TalbeVik.integerFormat.format(WorkerPools.registrationResults[i][0][14]);
            }
            else
            {
                // Column 0 of frameRows is the selection flag; unselected frames read "not
                // selected" instead of counting as failures.
                if ((boolean)WorkerPools.frameRows[i][0])
                {
                  WorkerPools.frameRows[i][11]="registration failed";
                  failed=true;
                }
                else WorkerPools.frameRows[i][11]="not selected";
            }
          }
          else
          {
              if ((boolean)WorkerPools.frameRows[i][0])
              {
                WorkerPools.frameRows[i][11]="registration failed";
                failed2=true;
              }
              else WorkerPools.frameRows[i][11]="not selected";
          }
        }
        else 
        {
          // Non-light frames show "-" in every display column.
          WorkerPools.frameRows[i][11]="-";
          WorkerPools.frameRows[i][10]="-";
          WorkerPools.frameRows[i][9]="-";
          WorkerPools.frameRows[i][6]="-";
        }
        WorkerPools.frameRows[i][7]="-";
        WorkerPools.frameRows[i][8]="-";
      }
      
      if (failed)
      {
        // A failed frame also sets RegistrationPanel.skipScaleStop before the warning lists
        // settings to change.
        RegistrationPanel.skipScaleStop=true;
        
        JTextArea message=new JTextArea();
        message.append(System.lineSeparator()+System.lineSeparator());
        message.append("Registration failed on some of the frames !"+System.lineSeparator()+System.lineSeparator());
        
        message.append("Possible solutions for a successfull registration are:"+System.lineSeparator()+System.lineSeparator());
        message.append("- increase the automatic #stars target in 3) ANALYSE STARS"+System.lineSeparator());
        message.append("- disable same camera and optics (if enabled)"+System.lineSeparator());
        message.append("- try different pattern recognition descriptors"+System.lineSeparator());
        message.append("- increase the scale stop level"+System.lineSeparator()+"  especially if you have data of different image scales or"+System.lineSeparator()+"  with little overlap between the frames"+System.lineSeparator());
        message.append("- enable flip descriptors in X/Y"+System.lineSeparator()+"  if you need to register data from different telescopes"+System.lineSeparator()+System.lineSeparator());
        
        WarningDialog warning=new WarningDialog();
        warning.showWarning(message);
        
        warning=null;
        message=null;        
      }
      else if (failed2 & failed==false)
      {
        // A frame selected but unusable after star analysis produces a separate warning, shown
        // only when no registration failure was found.
        RegistrationPanel.skipScaleStop=true;
        
        JTextArea message=new JTextArea();
        message.append(System.lineSeparator()+System.lineSeparator());
        message.append("Star analysis failed on some of the frames !"+System.lineSeparator()+System.lineSeparator());
        message.append("Please check the problematic frames for any artefacts."+System.lineSeparator()+System.lineSeparator());
        
        message.append("If the frames don't have clear artefacts or capture issues "+System.lineSeparator()+"and if the frames do contain stars,"+System.lineSeparator());
        message.append("please report this problem to support at "+System.lineSeparator()+System.lineSeparator());
        message.append("support@stacking-help.example"+System.lineSeparator()+System.lineSeparator());        
        
        WarningDialog warning=new WarningDialog();
        warning.showWarning(message);
        
        warning=null;        
        message=null;        
      }
      
      // Logged only when get() succeeded.
      ConsolePanel.writeLine("4) REGISTER: received all results");
    }
    catch (InterruptedException e)
    {
      // An interrupt or a task failure sets skipScaleStop and lets WorkerPools.finishStage clean
      // up the stage.
      RegistrationPanel.skipScaleStop=true;
      
        //clean up tasks and data
        WorkerPools.finishStage(new String("4) REGISTER"));
    }
    catch (ExecutionException e)
    {
      RegistrationPanel.skipScaleStop=true;
      
        WorkerErrorDialog.showWorkerError(e, new String("RegistrationActionListener"));
        //clean up tasks and data
        WorkerPools.finishStage(new String("4) REGISTER"));
    }
    catch (CancellationException e)
    {
      // Cancellation, including each cancel(true) inside registerFrames, lands here. The extra
      // warning appears only while RegistrationPanel.alignmentActive is set.
      ConsolePanel.writeLine("4) REGISTER: cancelled!");
      
      if (RegistrationPanel.alignmentActive)
      {
        JTextArea message=new JTextArea();
        message.append(System.lineSeparator()+System.lineSeparator());
        message.append("Registration failed !"+System.lineSeparator()+System.lineSeparator());
        message.append("Please lower the \"detect above noise level\" kappa value"+System.lineSeparator());
        message.append("in menu 3) ANALYSE STARS and re-run star analysis "+System.lineSeparator());
        message.append("so more stars can be detected."+System.lineSeparator()+System.lineSeparator());
        message.append("By detecting more stars, chances are much bigger that"+System.lineSeparator());
        message.append("registration will be succesfull then."+System.lineSeparator()+System.lineSeparator());

        WarningDialog warning=new WarningDialog();
        warning.showWarning(message);

        warning=null;
        message=null;
      }
      RegistrationPanel.skipScaleStop=true;
      //clean up tasks and data
      WorkerPools.finishStage(new String("4) REGISTER"));      
    }
    
    // The steps below run after every outcome, cancellation included: profile choices are
    // refreshed, a FrameDetailsUpdater is queued on detailsPool and the progress dialog is closed.
    DistortionProfiles.refreshProfileChoices();
    
    FrameDetailsUpdater detailsUpdaterCurrent=new FrameDetailsUpdater(false,null,null,settings.registrationReady,false,false,true,true,null,null);
    // The updater listens to its own property changes and is submitted to WorkerPools.detailsPool.
    detailsUpdaterCurrent.addPropertyChangeListener(detailsUpdaterCurrent);    
    WorkerPools.detailsPool.submit(detailsUpdaterCurrent); 

    System.gc();
    
    settings.progressDialog.close();
    // After this the panel no longer holds a progress dialog, so a later run needs a new one.
    settings.progressDialog=null;
    
    WorkerPools.logStatus(new String("4) REGISTER: finished")); 
    
    // skipSameCamera is set at the end of every run, whatever its outcome.
    RegistrationPanel.skipSameCamera=true;
  }
  
  
  /**
   * Runs on a SwingWorker background thread; whatever registerFrames returns becomes the value
   * that done() reads with get().
   */
  @Override
  protected Object doInBackground()
  {
    return registerFrames();
  }  
}
