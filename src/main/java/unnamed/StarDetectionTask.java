/*
 * Runs star detection on one frame off the event thread and hands the resulting charts to the GUI.
 * detectStars builds a PsfStarAnalyser, then submits the stage workers one at a time to
 * WorkerPools.executor and polls each until it is done. The boolean results of the candidate,
 * noise/FWHM and profile stages decide whether later stages run. Each exit taken after the
 * analyser exists releases it, and interruption or cancellation ends the run with null. On success
 * it publishes the report, saves a star-map image and returns chart objects, which done() lays out
 * in the shared WorkerPools panels; progress goes to TalbeVik.progressBar through propertyChange.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class StarDetectionTask extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * When skipInitialDetection is true, detectStars skips every stage and returns null, so done()
	 * leaves the panels as they were; keepBackground is only passed on to the analyser.
	 */
	private boolean skipInitialDetection, keepBackground;
	
	/**
	 * Passed unchanged to initFromImages; nothing else in this class reads it.
	 */
	private String fileName;
	
	/**
	 * Both values are only passed to initFromImages.
	 */
	private int detectionLimit, frameIndex;
	
	/**
	 * Frame data handed to the analyser when it is initialised; this class never reads it
	 * directly.
	 */
	private Object[] frameData;
	
	// constructor
	public StarDetectionTask(Object[] frameData, boolean skipInitialDetection, String fileName, boolean keepBackground, int detectionLimit, int frameIndex) {
		this.frameIndex = frameIndex;
		this.frameData = frameData;
		this.skipInitialDetection = skipInitialDetection;
		this.fileName = fileName;
		this.keepBackground = keepBackground;
		this.detectionLimit = detectionLimit;
	}
	
	// methods belonging to implemented PropertyChangeListener interface
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only "progress" events are handled; their new value is the Integer given to setProgress
		// (0 to 100). SwingWorker delivers these events on the event thread, so the shared
		// progress bar is updated there.
		if ("progress" == event.getPropertyName()) {
			int progress = (Integer)event.getNewValue();
			TalbeVik.progressBar.setValue(progress);
		} 
	}
	
	// runs the star detection steps on the frame and returns the charts
		public Object[] detectStars() {
			// quit if interrupted
			if (Thread.interrupted() == true) {
				return null;
			}
			// Progress only rises through this method (1, 5, 15, 20, 22, 25, 35, 45, 65, 80, 87,
			// 90, 100), so the bar never moves backwards during a run.
			this.setProgress(1);
			Object[] output = null;
			if (Thread.interrupted() == true) {
				return null;
			}
			this.setProgress(5);
			if (skipInitialDetection == false) {
				// initialize analyser
				if (this.isCancelled() == true) {
					return null;
				}
				// From here on, every early return first calls release() on the analyser, so its
				// frame state is not kept after the run ends.
				PsfStarAnalyser starAnalysis = new PsfStarAnalyser();
				starAnalysis.initFromImages(frameData, skipInitialDetection, fileName, keepBackground, detectionLimit, frameIndex);
				if (Thread.interrupted() == true) {
					starAnalysis.release();
					starAnalysis = null;
					return null;
				}
				
				this.setProgress(15);
				// Runs synchronously on this worker thread, after the analyser is initialised and
				// before the first pooled stage is submitted.
				starAnalysis.extractLuminosity();
				
				
				if (Thread.interrupted() == true) {
					starAnalysis.release();
					starAnalysis = null;
					return null;
				}
				this.setProgress(20);
				// create a star map for this frame
				starAnalysis.pendingTaskA = new StarMapWorker(starAnalysis);
				WorkerPools.executor.submit(starAnalysis.pendingTaskA);
				// wait until the task has been completed or until it is cancelled
				while (starAnalysis.pendingTaskA.isDone() == false) {
					try { 
						Thread.sleep(50); 
					} catch (InterruptedException e) { 
						// Catching the InterruptedException clears the thread's flag. cancel(true)
						// records the cancellation, so the isCancelled check just below ends the
						// loop.
						this.cancel(true);
					} // wait
					if (this.isCancelled() == true) {
						starAnalysis.pendingTaskA.cancel(true);
						starAnalysis.release();
						starAnalysis = null;
						return null;
					}
				}
				// get the result
				try {
					// The task is already done here, so get() returns at once; it is called only
					// to surface an exception or a cancellation from the stage, and its value is
					// discarded.
					starAnalysis.pendingTaskA.get();
				}
				catch (InterruptedException e) {
					// cancel(true) on this task interrupts the thread that runs it, which is the
					// current thread, so the Thread.interrupted() check after this block releases
					// the analyser and returns null.
					this.cancel(true);
				} 
				catch (ExecutionException e) { 
					// The string names the failing stage in the error dialog.
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
					this.cancel(true);
				} 
				catch (CancellationException e) {
					this.cancel(true);
				}
				starAnalysis.pendingTaskA = null;
				if (Thread.interrupted() == true) {
					starAnalysis.release();
					starAnalysis = null;
					return null;
				}
				
				this.setProgress(22);
				
				// run this analyser
				starAnalysis.pendingTaskB = new StarCandidateWorker(starAnalysis);
				WorkerPools.executor.submit(starAnalysis.pendingTaskB);
				// wait until the task has been completed or until it is cancelled
				while (starAnalysis.pendingTaskB.isDone() == false) { 
					try { 
						Thread.sleep(50); 
					} catch (InterruptedException e) { 
						this.cancel(true);
					} // wait
					if (this.isCancelled() == true) {
						starAnalysis.pendingTaskB.cancel(true);
						starAnalysis.release();
						starAnalysis = null;
						return null;
					}
				}
				// get the result
				boolean result = false;
				try {
					// The worker's Object result is unboxed to a boolean.
					result = (boolean) starAnalysis.pendingTaskB.get();
				}
				catch (InterruptedException e) {
					this.cancel(true);
				} 
				catch (ExecutionException e) { 
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
					this.cancel(true);
				} 
				catch (CancellationException e) {
					this.cancel(true);
				}
				starAnalysis.pendingTaskB = null;
				if (Thread.interrupted() == true) {
					starAnalysis.release();
					starAnalysis = null;
					return null;
				}
				
				this.setProgress(25);
				
				// star detection succeeded, continue
				if (result == true) {
					// run this analyser
					starAnalysis.pendingTaskC = new StarProbingWorker(starAnalysis);
					WorkerPools.executor.submit(starAnalysis.pendingTaskC);
					// wait until the task has been completed or until it is cancelled
					while (starAnalysis.pendingTaskC.isDone() == false) { 
						try { 
							Thread.sleep(50); 
						} catch (InterruptedException e) { 
							this.cancel(true);
						} // wait
						if (this.isCancelled() == true) {
							starAnalysis.pendingTaskC.cancel(true);
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
					}
					// get the result
					try {
						starAnalysis.pendingTaskC.get();
					}
					catch (InterruptedException e) {
						this.cancel(true);
					} 
					catch (ExecutionException e) { 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.ProbingStarPositionsWorker"));
						this.cancel(true);
					} 
					catch (CancellationException e) {
						this.cancel(true);
					}
					starAnalysis.pendingTaskC = null;
					if (Thread.interrupted() == true) {
						starAnalysis.release();
						starAnalysis = null;
						return null;
					}
					
					this.setProgress(35);
				
					// run this analyser
					starAnalysis.pendingTaskD = new StarNoiseAndFwhmWorker(starAnalysis);
					WorkerPools.executor.submit(starAnalysis.pendingTaskD);
					// wait until the task has been completed or until it is cancelled
					while (starAnalysis.pendingTaskD.isDone() == false) { 
						try { 
							Thread.sleep(50); 
						} catch (InterruptedException e) { 
							this.cancel(true);
						} // wait
						if (this.isCancelled() == true) {
							starAnalysis.pendingTaskD.cancel(true);
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
					}
					// get the result
					result = false;
					try {
						result = (boolean) starAnalysis.pendingTaskD.get();
					}
					catch (InterruptedException e) {
						this.cancel(true);
					} 
					catch (ExecutionException e) { 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
						this.cancel(true);
					} 
					catch (CancellationException e) {
						this.cancel(true);
					}
					starAnalysis.pendingTaskD = null;
					if (Thread.interrupted() == true) {
						starAnalysis.release();
						starAnalysis = null;
						return null;
					}
				}
				
				if (Thread.interrupted() == true) {
					starAnalysis.release();
					starAnalysis = null;
					return null;
				}
				
				// Reached both after the probing and noise stages and directly when candidate
				// detection returned false; result decides which applies below.
				this.setProgress(45);
				
				// fit star profiles
				if (result == true) {
					// Runs only when every earlier boolean stage succeeded; its result then
					// replaces result.
					starAnalysis.pendingTaskF = new StarProfileWorker(starAnalysis, true);
					WorkerPools.executor.submit(starAnalysis.pendingTaskF);
					// wait until the task has been completed or until it is cancelled
					while (starAnalysis.pendingTaskF.isDone() == false) { 
						try { 
							Thread.sleep(50); 
						} catch (InterruptedException e) { 
							this.cancel(true);
						} // wait
						if (this.isCancelled() == true) {
							starAnalysis.pendingTaskF.cancel(true);
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
					}
					// get the result
					result = false;
					try {
						result = (boolean) starAnalysis.pendingTaskF.get();
					}
					catch (InterruptedException e) {
						this.cancel(true);
					} 
					catch (ExecutionException e) { 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
						this.cancel(true);
					} 
					catch (CancellationException e) {
						this.cancel(true);
					}
					// This stage has no interrupt check of its own; a false result from it leads
					// straight to the "initial star detection failed" message.
					starAnalysis.pendingTaskF = null;
				}
			
				// filter out stars that are too close
				if (result == true) {
					starAnalysis.pendingTaskE = new RemoveStarsTooCloseWorker(starAnalysis);
					WorkerPools.executor.submit(starAnalysis.pendingTaskE);
					// wait until the task has been completed or until it is cancelled
					while (starAnalysis.pendingTaskE.isDone() == false) { 
						try { 
							Thread.sleep(50); 
						} catch (InterruptedException e) { 
							this.cancel(true);
						} // wait
						if (this.isCancelled() == true) {
							starAnalysis.pendingTaskE.cancel(true);
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
					}
					// get the result
					try {
						// The removal stage's return value is not used; get() only reports its
						// errors.
						starAnalysis.pendingTaskE.get();
					}
					catch (InterruptedException e) {
						this.cancel(true);
					} 
					catch (ExecutionException e) { 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
						this.cancel(true);
					} 
					catch (CancellationException e) {
						this.cancel(true);
					}
					starAnalysis.pendingTaskE = null;
					if (Thread.interrupted() == true) {
						starAnalysis.release();
						starAnalysis = null;
						return null;
					}
				
					this.setProgress(65);
					
					// analyse intensity profiles of detected stars
					result = starAnalysis.analyseStars(true);
					if (result == true) {
						if (Thread.interrupted() == true) {
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
						
						this.setProgress(80);
						
						// now the GUI to show the results
						String resultReport = starAnalysis.getReport();
						WorkerPools.statusLabel.setText(resultReport);
						starAnalysis.clearReport();
						if (Thread.interrupted() == true) {
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
						
						this.setProgress(87);
						
						// charts
						Object[] chartsObjs = starAnalysis.createProfileCharts(null);
						if (Thread.interrupted() == true) {
							starAnalysis.release();
							starAnalysis = null;
							return null;
						}
						
						this.setProgress(90);
						
						// star map
						Object[] starMapObjs = starAnalysis.createStarMap();
						// release
						starAnalysis.release();
						starAnalysis = null;
						// save result image to disk
						String stmFileName = ((File) starMapObjs[16]).getName().toString(); 
						// Long names keep only their tail. For example, a 90-character name is cut
						// to its last 67 characters, and the prefix then makes it 75; names of 75
						// characters or fewer are kept whole.
						if (stmFileName.length() > 75) {
							stmFileName = stmFileName.substring(stmFileName.length() - 67, stmFileName.length()); 
						}
						stmFileName = "starmap-" + stmFileName;
						// write to disk
						if (TalbeVik.isFitsEnabled == true && TalbeVik.isColorEnabled == true && TalbeVik.isSaveEnabled == true) {
							WorkerPools.fitsExporter.save((BufferedImage)starMapObjs[1], (Integer)starMapObjs[2], stmFileName, ((BufferedImage)starMapObjs[1]).getRaster().getDataBuffer().getDataType(), "no");
						}
						else {
							WorkerPools.imageExporter.save((BufferedImage)starMapObjs[1], (Integer)starMapObjs[2], stmFileName, ((BufferedImage)starMapObjs[1]).getRaster().getDataBuffer().getDataType(), "no");
						}
						starMapObjs = null;
						stmFileName = null;
						
						// The analyser has already been released, so an interrupt here only drops
						// the charts.
						if (Thread.interrupted() == true) {
							return null;
						}
						
						this.setProgress(100);
						// The chart array becomes the value that done() reads through get().
						return chartsObjs;
						
					}
					else { // failed
						// message
						JTextArea infoText1 = new JTextArea();
						infoText1.setEditable(false);
						infoText1.setFont(TalbeVik.monoFont);
						infoText1.setBackground(Color.DARK_GRAY);
						infoText1.setForeground(new Color(204,255,255));
						infoText1.append(System.lineSeparator());
						infoText1.append("Couldn't fit a decent intensity profile on any star..");
						infoText1.append(System.lineSeparator() + System.lineSeparator());
						infoText1.append("This frame is possibly a bad frame.");
						infoText1.append(System.lineSeparator() + System.lineSeparator());
						JOptionPane.showMessageDialog(TalbeVik.mainFrame, infoText1, "Star detection failed", JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
						// release
						infoText1 = null;
						starAnalysis.release();
						starAnalysis = null;
						if (Thread.interrupted() == true) {
							return null;
						}
						
						this.setProgress(100);
						// Returning null makes done() skip the panel update while still clearing
						// the busy indicator.
						return null;
						
					} 
				}
				else { // initial star detection failed
					// message
					JTextArea infoText1 = new JTextArea();
					infoText1.setEditable(false);
					infoText1.setFont(TalbeVik.monoFont);
					infoText1.setBackground(Color.DARK_GRAY);
					infoText1.setForeground(new Color(204,255,255));
					infoText1.append(System.lineSeparator());
					infoText1.append("Initial star detection failed");
					infoText1.append(System.lineSeparator() + System.lineSeparator());
					infoText1.append("Possibly, this frame has no stars");
					infoText1.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(TalbeVik.mainFrame, infoText1, "Star detection failed", JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
					// release
					infoText1 = null;
					starAnalysis.release();
					starAnalysis = null;
					
					if (Thread.interrupted() == true) {
						return null;
					}
					
					this.setProgress(100);
					return null;
					
				}
			}
			// Reached only when skipInitialDetection is true; no analyser was created.
			return null;
		}
	
	// put results in the GUI
	@Override
	public void done() {
		// SwingWorker runs done() on the event thread, so the shared panels are changed here.
		try {
			Object[] chartsObjs;
			
			// Null from detectStars (failure, skip or interrupt) leaves the existing panels
			// untouched.
			chartsObjs = (Object[]) this.get();
			if (chartsObjs != null) {
				// The text report fills the details panel alone, at grid cell (0,0).
				JTextArea report = (JTextArea)chartsObjs[2];
				WorkerPools.detailsPanel.removeAll();
				WorkerPools.detailsPanel.setLayout(new GridBagLayout());
				GridBagConstraints report_layout = new GridBagConstraints();
				report_layout.gridx = 0;
				report_layout.gridy = 0;
				WorkerPools.detailsPanel.add(report, report_layout);
				report = null;
				report_layout = null;
				WorkerPools.detailsPanel.repaint();
				WorkerPools.detailsPanel.updateUI();
				
				// The charts are square and sized from the current panel width; a 650-pixel-wide
				// charts panel gives 600 by 600 charts.
				int chartsPanelSize = WorkerPools.chartsPanel.getWidth() - 50;
				int chartsPanelHeight = chartsPanelSize;
				// New ChartPanels replace the shared ones on each run, and their popup menus are
				// emptied.
				WorkerPools.profileChartPanel = new ChartPanel((JFreeChart)chartsObjs[1]);
				WorkerPools.profileChartPanel.setPreferredSize(new Dimension(chartsPanelSize, chartsPanelHeight)); 
				WorkerPools.profileChartPanel.getPopupMenu().removeAll();
				WorkerPools.starMapChartPanel = new ChartPanel((JFreeChart)chartsObjs[0]);
				WorkerPools.starMapChartPanel.setPreferredSize(new Dimension(chartsPanelSize, chartsPanelHeight));
				WorkerPools.starMapChartPanel.getPopupMenu().removeAll();
				
				// Both branches clear resetRequested and rebuild the same three rows: details at
				// row 0, profile chart at row 1, star map at row 2. Only the first run sets
				// hasPreviousResults and also calls doLayout.
				if (WorkerPools.hasPreviousResults == false) {
					WorkerPools.resetRequested = false;
					WorkerPools.hasPreviousResults = true;
					WorkerPools.chartsPanel.removeAll();
					// layout for the panel for profile charts
					GridBagConstraints detailsRes_layout = new GridBagConstraints();
					detailsRes_layout.gridx = 0;
					detailsRes_layout.gridy = 0;
					WorkerPools.chartsPanel.add(WorkerPools.detailsPanel, detailsRes_layout);
					detailsRes_layout = null;
					GridBagConstraints profileRes_layout = new GridBagConstraints();
					profileRes_layout.gridx = 0;
					profileRes_layout.gridy = 1;
					WorkerPools.chartsPanel.add(WorkerPools.profileChartPanel, profileRes_layout);
					profileRes_layout = null;
					// starmap
					GridBagConstraints starmapRes_layout = new GridBagConstraints();
					starmapRes_layout.gridx = 0;
					starmapRes_layout.gridy = 2;
					WorkerPools.chartsPanel.add(WorkerPools.starMapChartPanel, starmapRes_layout);
					starmapRes_layout = null;
					WorkerPools.chartsPanel.doLayout();
					WorkerPools.chartsPanel.validate();
					WorkerPools.chartsPanel.repaint();
				}
				else {
					WorkerPools.resetRequested = false;
					WorkerPools.chartsPanel.removeAll();
					// layout for the panel for profile charts
					GridBagConstraints detailsRes_layout = new GridBagConstraints();
					detailsRes_layout.gridx = 0;
					detailsRes_layout.gridy = 0;
					WorkerPools.chartsPanel.add(WorkerPools.detailsPanel, detailsRes_layout);
					detailsRes_layout = null;
					GridBagConstraints profileRes_layout = new GridBagConstraints();
					profileRes_layout.gridx = 0;
					profileRes_layout.gridy = 1;
					
					WorkerPools.chartsPanel.add(WorkerPools.profileChartPanel, profileRes_layout);
					profileRes_layout = null;
					// starmap
					GridBagConstraints starmapRes_layout = new GridBagConstraints();
					starmapRes_layout.gridx = 0;
					starmapRes_layout.gridy = 2;
					
					WorkerPools.chartsPanel.add(WorkerPools.starMapChartPanel, starmapRes_layout);
					starmapRes_layout = null;
					WorkerPools.chartsPanel.validate();
					WorkerPools.chartsPanel.repaint();
				}
				chartsObjs = null;
			} 
		} 
		catch (InterruptedException e) {} 
		catch (ExecutionException e) {
	    	// The label names this step in the error dialog.
	    	WorkerErrorDialog.showWorkerError(e, new String("ShowStarDetectionResultTask"));
		} 
		catch (CancellationException e) {}
		// Placed after the try, so the busy state is cleared after success, null, error or
		// cancellation alike.
		BusyIndicator.setBusy(false);
		
		// Asks the JVM to collect the released analyser and image data; the JVM may ignore the
		// request.
		System.gc();
		
  	}
	
	@Override
	public Object doInBackground() {
		// The returned value is what done() gets through get().
		return detectStars();
	}
}
