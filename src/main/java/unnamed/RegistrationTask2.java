/*
 * Runs image registration in the background as a Swing worker, in one of two modes chosen by
 * qualityRegistration. In quality mode it builds descriptors with
 * CreateQualityRegistrationDescriptorsTask for one shape type, or for triangles, quadrilaterals
 * and pentagons in turn when shapeType is "auto", and returns them in an array. Otherwise it
 * prepares a CandidateCollector with pregenerated shape descriptors, runs a RegistrationTask and
 * collects either the regular or the fallback result; in "auto" it steps from pentagons down to
 * quadrilaterals and triangles and keeps the best. Each sub-task runs on a single-thread executor
 * while this worker polls it every 100 ms and maps its progress into its own 0–100 range. In
 * quality mode and for a single shape type, a missing result or a failed sub-task cancels the
 * worker and sets RegistrationPanel.alignmentActive, and done() cancels any sub-task still held in
 * qualityTask or alignmentTask.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

/**
 * The raw SwingWorker type makes doInBackground return Object, so get() yields an Object that
 * holds the Object[] built by buildDescriptors, or null.
 */
public class RegistrationTask2 extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * Input frames handed to every collector and sub-task; cleared once descriptors are built and
	 * again in done().
	 */
	private Object[] frames;
	/**
	 * Selects the branch in buildDescriptors: true builds quality descriptors, false runs
	 * alignment on the pregenerated shapeDescriptors.
	 */
	private boolean qualityRegistration;
	/**
	 * Only read when qualityRegistration is false. Each element is itself cast to Object[]; for a
	 * single shape type only index 0 is used, while "auto" reads index 2 for pentagons, 1 for
	 * quadrilaterals and 0 for triangles.
	 */
	private Object[] shapeDescriptors;
    /**
     * Holds the quality sub-task only while it runs and is set back to null after each stage, so
     * done() only cancels a task that is still in flight.
     */
    private CreateQualityRegistrationDescriptorsTask qualityTask;    
    /**
     * Same rule as qualityTask, for the alignment sub-task of the current shape type.
     */
    private RegistrationTask alignmentTask;  
	private boolean fastMode;
	private boolean preserveAspect;	
	private boolean invertMask;
	/**
	 * Passed to the CandidateCollector constructor in quality mode, but to prepare() in alignment
	 * mode, where the constructor receives null instead.
	 */
	private double[] coefficients;
	private boolean useScaling;
	private String outputPath;
	private String referencePath;
	/**
	 * Expected to be "triangles", "quadrilaterals", "pentagons" or "auto"; any other value skips
	 * all work and buildDescriptors returns null. It must be non-null, since equals is called on
	 * it.
	 */
	private String shapeType;
	/**
	 * tolerance, minSize, maxSize and cacheDirectory are only forwarded unchanged to each
	 * CandidateCollector.
	 */
	private float tolerance;	
	private int minSize;	
	private int maxSize;	
	private String cacheDirectory;
	
	// Constructor.
		
	public RegistrationTask2(Object[] frames, boolean qualityRegistration, Object[] shapeDescriptors, 
			boolean fastMode, boolean preserveAspect, boolean invertMask, double[] coefficients,
			boolean useScaling, String outputPath, String referencePath, String shapeType, 
			float tolerance, int minSize, int maxSize, String cacheDirectory) {
		
		// Arrays and strings are stored by reference; buildDescriptors and done() later set these
		// fields to null so a finished worker no longer holds the inputs.
		this.frames = frames;
		this.qualityRegistration = qualityRegistration;
		this.shapeDescriptors = shapeDescriptors;
		this.fastMode = fastMode;
		this.preserveAspect = preserveAspect;
		this.invertMask = invertMask;
		this.coefficients = coefficients;
		this.useScaling = useScaling;
		this.outputPath = outputPath;
		this.referencePath = referencePath;
		this.shapeType = shapeType;
		this.tolerance = tolerance;
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.cacheDirectory = cacheDirectory;
				
	}
	
	// Forwards progress changes to the main progress bar.

	@Override
	public void propertyChange (PropertyChangeEvent evt) {
		// Only progress events are handled; the new value is unboxed to int and written straight
		// to the shared progress bar.
		if ("progress" == evt.getPropertyName()) {
			int overallProgress = (Integer) evt.getNewValue();
			TalbeVik.progressBar.setValue(overallProgress);
		}
	}
	
	// Builds registration descriptors.

	protected Object[] buildDescriptors() {
		
		// A worker cancelled before it starts does no work and yields null.
		if (isCancelled()) {
			return null;
		}
			
		// Every value passed to setProgress in this method stays within 0–100, the range
		// SwingWorker.setProgress accepts.
		setProgress(1);
		
		// All sub-tasks share this one executor, so they run one after another, and each stage
		// waits for its task to finish before the next is submitted.
		ExecutorService service = Executors.newSingleThreadExecutor(); 	
	
		if (qualityRegistration) {

			// Left null when shapeType matches neither branch, so such a value returns null.
			Object[] qualityDescriptors = null;    
			CandidateCollector collector1;
			
			// The | operator evaluates all three equals calls; a null shapeType would throw
			// NullPointerException here.
			if (shapeType.equals("triangles") | shapeType.equals("quadrilaterals") | shapeType.equals("pentagons")) {
				
				// A fresh collector is built for each stage; in quality mode invertMask and
				// coefficients go to the constructor.
				collector1 = new CandidateCollector(fastMode,
						preserveAspect,
						invertMask,
						coefficients,
						tolerance,
						minSize,
						maxSize,
						cacheDirectory);

				if (isCancelled()) {
					return null;
				}

				setProgress(10);
				qualityTask = new CreateQualityRegistrationDescriptorsTask(collector1, frames, shapeType);
				service.submit(qualityTask);

				// Polls every 100 ms instead of blocking on get(), so this worker can keep
				// publishing progress; an interrupt while sleeping, as cancel(true) causes, ends
				// the run with null and leaves the running sub-task for done() to cancel.
				while (true) {
					if (qualityTask.isDone()) {
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return null;
						}
						// Maps sub-task progress into 10–99: a sub-task at 50 gives 10 + 44.5,
						// truncated to 54, and 100 gives 99, leaving 100 for the final step.
						setProgress((int) (10 + (qualityTask.getProgress() * 0.89)));
					}
				}

				// A one-slot array keeps the return shape the same as in "auto" mode.
				qualityDescriptors = new Object[1];
				
				try {
					
					// Interrupted and cancelled sub-tasks are ignored and an ExecutionException
					// only shows a dialog; in each of these cases the slot stays null and the
					// check below cancels this worker.
					qualityDescriptors[0] = qualityTask.get();
					
				} catch (InterruptedException e) {	
					
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));	
				} catch (CancellationException e) {	
					
				}
				
				// cancel(true) marks this worker cancelled, so the isCancelled check that follows
				// returns null; alignmentActive is set to true whenever a run is aborted this way.
				if (qualityDescriptors[0] == null) {
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				}
				
				if (isCancelled()) {
					return null;
				}

				// Clearing the field tells done() there is no running quality task left to cancel.
				qualityTask = null;
				collector1 = null;
			
			} else if (shapeType.equals("auto")) {
				
				// Slots 0, 1 and 2 receive triangles, quadrilaterals and pentagons in that order,
				// each from its own collector and sub-task.
				qualityDescriptors = new Object[3];		
					
				collector1 = new CandidateCollector(fastMode,
						preserveAspect,
						invertMask,
						coefficients,
						tolerance,
						minSize,
						maxSize,
						cacheDirectory);

				if (isCancelled()) {
					return null;
				}

				setProgress(10);
				qualityTask = new CreateQualityRegistrationDescriptorsTask(collector1, frames, "triangles");
				service.submit(qualityTask);

				while (true) {
					if (qualityTask.isDone()) {
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return null;
						}
						// The three stages split the bar: triangles map to 10–40, quadrilaterals
						// to 40–70 and pentagons to 70–99, since 70 + 100 × 0.29 = 99.
						setProgress((int) (10 + (qualityTask.getProgress() * 0.30)));
					}
				}

				try {
					
					qualityDescriptors[0] = qualityTask.get();
					
				} catch (InterruptedException e) {	
					
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));	
				} catch (CancellationException e) {	
					
				}

				qualityTask = null;
				collector1 = null;
				
				// Each stage is checked before the next one starts, so a failed triangle stage
				// never runs the other two.
				if (qualityDescriptors[0] == null) {
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				}
				
				if (isCancelled()) {
					return null;
				}
				
				collector1 = new CandidateCollector(fastMode,
						preserveAspect,
						invertMask,
						coefficients,
						tolerance,
						minSize,
						maxSize,
						cacheDirectory);

				if (isCancelled()) {
					return null;
				}

				qualityTask = new CreateQualityRegistrationDescriptorsTask(collector1, frames, "quadrilaterals");
				service.submit(qualityTask);

				while (true) {
					if (qualityTask.isDone()) {
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return null;
						}
						setProgress((int) (40 + (qualityTask.getProgress() * 0.30)));
					}
				}

				try {
					
					qualityDescriptors[1] = qualityTask.get();
					
				} catch (InterruptedException e) {	
					
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));	
				} catch (CancellationException e) {	
					
				}

				qualityTask = null;
				collector1 = null;
				
				if (qualityDescriptors[1] == null) {
					cancel(true);
					RegistrationPanel.alignmentActive = true;

				}
				
				if (isCancelled()) {
					return null;
				}
								
				collector1 = new CandidateCollector(fastMode,
						preserveAspect,
						invertMask,
						coefficients,
						tolerance,
						minSize,
						maxSize,
						cacheDirectory);

				if (isCancelled()) {
					return null;
				}

				qualityTask = new CreateQualityRegistrationDescriptorsTask(collector1, frames, "pentagons");
				service.submit(qualityTask);

				while (true) {
					if (qualityTask.isDone()) {
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return null;
						}
						setProgress((int) (70 + (qualityTask.getProgress() * 0.29)));
					}
				}

				try {
					
					qualityDescriptors[2] = qualityTask.get();
					
				} catch (InterruptedException e) {	
					
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));	
				} catch (CancellationException e) {	
					
				}
		
				qualityTask = null;
				collector1 = null;
				
				if (qualityDescriptors[2] == null) {
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				}
				
				if (isCancelled()) {
					return null;
				}				
				
			}
			
			// Released before returning; done() clears it again.
			frames = null;
			
			if (isCancelled()) {
				return null;
			}
			
			// Reached only if nothing was cancelled on the way.
			setProgress(100);		
			service.shutdown();	
			service = null;
			
			// For "auto" this holds all three descriptor sets; for one shape type, a single one.
			return qualityDescriptors;
	
		} else {
			
			// Alignment mode uses the pregenerated descriptors instead of building new ones.
			Object[] alignmentDescriptors = null; 
			// Used only as a one-slot holder for whatever collect() or collectFallback() returns.
			Object[][] fallbackDescriptors = null; 
			CandidateCollector collector1;
			
			if (shapeType.equals("triangles") | shapeType.equals("quadrilaterals") | shapeType.equals("pentagons")) {
							
				// For a single shape type the pregenerated descriptors sit at index 0 whatever the
				// type, and only their first element is checked for null.
				Object[] shapeDescriptorsFromGeneratorPool = (Object[]) shapeDescriptors[0];
			
				if (shapeDescriptorsFromGeneratorPool[0] == null) {
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				} 
				
				if (isCancelled()) {
					return null;
				}
				
				collector1 = new CandidateCollector(fastMode,
						preserveAspect,
						false, // invertMask is passed to prepare() instead
						null,  // coefficients are passed to prepare() instead
						tolerance,
						minSize,
						maxSize,
						cacheDirectory);
	
				if (isCancelled()) {
					return null;
				}
	
				setProgress(5);		
				// prepare() runs directly on this worker's thread before the RegistrationTask is
				// submitted; the descriptor references are dropped right after it.
				collector1.prepare(frames, shapeDescriptorsFromGeneratorPool, invertMask, coefficients, outputPath, referencePath);	
				
				shapeDescriptors = null;
				shapeDescriptorsFromGeneratorPool = null;
				
				if (isCancelled()) {
					return null;
				}
				
				// The RegistrationTask works on the prepared collector and finishes before
				// collect() or collectFallback() is called on it.
				alignmentTask = new RegistrationTask(collector1, frames, useScaling, shapeType);
				service.submit(alignmentTask);
	
				while (true) {
					if (alignmentTask.isDone()) {
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return null;
						}
						// Same 10–99 mapping as in quality mode; the 5 set above only shows while
						// prepare() runs.
						setProgress((int) (10 + (alignmentTask.getProgress() * 0.89)));
					}
				}
	
				boolean goodAlignment = false;
				
				try {
					
					// The task result is unboxed to boolean; unlike the "auto" path, any failure
					// here cancels the worker instead of being treated as a poor alignment.
					goodAlignment = (boolean) alignmentTask.get();
					
				} catch (InterruptedException e) {	
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));	
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				} catch (CancellationException e) {	
					cancel(true);
					RegistrationPanel.alignmentActive = true;
				}
						
				alignmentTask = null;
				
				if (isCancelled()) {
					return null;
				}
					
				// A poor alignment still yields a result, taken from collectFallback(); a good one
				// comes from collect(). Either way the collector is reset after its result is
				// taken.
				if (goodAlignment == false) {
					fallbackDescriptors = new Object[1][];
					fallbackDescriptors[0] = collector1.collectFallback();			
					collector1.reset();
					collector1 = null;
					
					if (isCancelled()) {
						return null;
					}
					
					setProgress(100);		
					// The executor is shut down and nulled here, which is why the shutdown after
					// the shape-type branches checks for null.
					service.shutdown();	
					service = null;
					
					alignmentDescriptors = fallbackDescriptors[0];
				} else {
					fallbackDescriptors = new Object[1][];
					fallbackDescriptors[0] = collector1.collect();
					collector1.reset();
					collector1 = null;
									
					if (isCancelled()) {
						return null;
					}
					
					setProgress(100);		
					service.shutdown();	
					service = null;
					
					alignmentDescriptors = fallbackDescriptors[0];
				} 
			
				
			} else if (shapeType.equals("auto")) {
				
				// 0=pentagons, 1=quadrilaterals, 2=triangles.
				Object[][] alignmentResults = new Object[3][];	
				
				// Pentagons.
	
				Object[] shapeDescriptorsFromGeneratorPool = (Object[]) shapeDescriptors[2];
			
				// Every pentagon descriptor must be present; any null element cancels the worker
				// before work starts.
				for (int i = 0; i <shapeDescriptorsFromGeneratorPool.length; i++) {
					
					if (shapeDescriptorsFromGeneratorPool[i] == null) {
						cancel(true);
						RegistrationPanel.alignmentActive = true;
					} 
					
					if (isCancelled()) {
						return null;
					}
					
				}
				
				collector1 = new CandidateCollector(fastMode,
						preserveAspect,
						false, // invertMask is passed to prepare() instead
						null,  // coefficients are passed to prepare() instead
						tolerance,
						minSize,
						maxSize,
						cacheDirectory);
	
				if (isCancelled()) {
					return null;
				}
	
				setProgress(5);		
				collector1.prepare(frames, shapeDescriptorsFromGeneratorPool, invertMask, coefficients, outputPath, referencePath);	
				
				shapeDescriptorsFromGeneratorPool = null;
								
				if (isCancelled()) {
					return null;
				}
				
				alignmentTask = new RegistrationTask(collector1, frames, useScaling, "pentagons");
				service.submit(alignmentTask);
	
				while (true) {
					if (alignmentTask.isDone()) {
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return null;
						}
						setProgress((int) (10 + (alignmentTask.getProgress() * 0.89)));
					}
				}
	
				// In "auto" mode an interrupted, failed or cancelled task only leaves this false,
				// so the stage counts as a poor alignment and the search moves on.
				boolean goodAlignment = false;
				
				try {
					
					goodAlignment = (boolean) alignmentTask.get();
					
				} catch (InterruptedException e) {	
					
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));	
				} catch (CancellationException e) {	
					
				}
						
				alignmentTask = null;
				
				if (isCancelled()) {
					return null;
				}
	
				// A stage is dropped when its alignment is poor or when the count at index 11 of
				// its collect() result is below 64, so even a good alignment can lead on to the
				// next shape type.
				boolean discardPentagons = false;
				
				if (goodAlignment == false) {
					discardPentagons = true;
					
					fallbackDescriptors = new Object[1][];
					fallbackDescriptors[0] = collector1.collectFallback();
					alignmentResults[0] = fallbackDescriptors[0];
					fallbackDescriptors = null;
					collector1.reset();
					
					if (isCancelled()) {
						return null;
					}
					
					// Progress reaches 100 after each stage and drops back to 5 when a further
					// stage starts, so in "auto" mode the bar can move backwards.
					setProgress(100);
	
				} else {
					
					fallbackDescriptors = new Object[1][];
					fallbackDescriptors[0] = collector1.collect();
					alignmentResults[0] = fallbackDescriptors[0];
					fallbackDescriptors = null;
					collector1.reset();
					
					// Index 11 must hold an Integer; counts are only ever read from collect()
					// results, never from collectFallback() ones.
					int detectedStars = (int) alignmentResults[0][11];
				
					if (detectedStars < 64) {
						discardPentagons = true;
					} 
									
					if (isCancelled()) {
						return null;
					}
					
					setProgress(100);
				}
				
				// Quadrilaterals are tried only after pentagons were dropped.
				if (discardPentagons) {
					
					// Quadrilaterals.
					
					shapeDescriptorsFromGeneratorPool = (Object[]) shapeDescriptors[1];		
					
					collector1 = new CandidateCollector(fastMode,
							preserveAspect,
							false, // invertMask is passed to prepare() instead
							null,  // coefficients are passed to prepare() instead
							tolerance,
							minSize,
							maxSize,
							cacheDirectory);
	
					if (isCancelled()) {
						return null;
					}
	
					setProgress(5);		
					collector1.prepare(frames, shapeDescriptorsFromGeneratorPool, invertMask, coefficients, outputPath, referencePath);	
					
					shapeDescriptorsFromGeneratorPool = null;
									
					if (isCancelled()) {
						return null;
					}
					
					alignmentTask = new RegistrationTask(collector1, frames, useScaling, "quadrilaterals");
					service.submit(alignmentTask);
	
					while (true) {
						if (alignmentTask.isDone()) {
							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return null;
							}
							setProgress((int) (10 + (alignmentTask.getProgress() * 0.89)));
						}
					}
	
					boolean goodQuadrilateralAlignment = false;
					
					try {
						
						goodQuadrilateralAlignment = (boolean) alignmentTask.get();
						
					} catch (InterruptedException e) {	
						
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));	
					} catch (CancellationException e) {	
						
					}
							
					alignmentTask = null;
					
					if (isCancelled()) {
						return null;
					}				
	
					boolean discardQuadrilaterals = false;
					
					if (goodQuadrilateralAlignment == false) {
						discardQuadrilaterals = true;	
						
						fallbackDescriptors = new Object[1][];
						fallbackDescriptors[0] = collector1.collectFallback();
						alignmentResults[1] = fallbackDescriptors[0];
						fallbackDescriptors = null;
						collector1.reset();
						
						if (isCancelled()) {
							return null;
						}
						
						setProgress(100);
									
					} else {
						
						fallbackDescriptors = new Object[1][];
						fallbackDescriptors[0] = collector1.collect();		
						alignmentResults[1] = fallbackDescriptors[0];
						fallbackDescriptors = null;
						collector1.reset();
						
						int detectedStars = (int) alignmentResults[1][11];
					
						if (detectedStars < 64) {
							discardQuadrilaterals = true;
						} 
						
						if (isCancelled()) {
							return null;
						}
						
						setProgress(100);
					}					
					
					// Triangles are the last shape type; after this stage the chain below covers
					// all eight combinations of the three flags, so one result is always picked.
					if (discardQuadrilaterals) {
						
						// Triangles.
						
						shapeDescriptorsFromGeneratorPool = (Object[]) shapeDescriptors[0];
		
						collector1 = new CandidateCollector(fastMode,
								preserveAspect,
								false, // invertMask is passed to prepare() instead
								null,  // coefficients are passed to prepare() instead
								tolerance,
								minSize,
								maxSize,
								cacheDirectory);
			
						if (isCancelled()) {
							return null;
						}
			
						setProgress(5);		
						collector1.prepare(frames, shapeDescriptorsFromGeneratorPool, invertMask, coefficients, outputPath, referencePath);	
						
						shapeDescriptorsFromGeneratorPool = null;
										
						if (isCancelled()) {
							return null;
						}
						
						alignmentTask = new RegistrationTask(collector1, frames, useScaling, "triangles");
						service.submit(alignmentTask);
			
						while (true) {
							if (alignmentTask.isDone()) {
								break;
							} else {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									return null;
								}
								setProgress((int) (10 + (alignmentTask.getProgress() * 0.89)));
							}
						}
			
						boolean goodTriangleAlignment = false;
						
						try {
							
							goodTriangleAlignment = (boolean) alignmentTask.get();
							
						} catch (InterruptedException e) {	
							
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));	
						} catch (CancellationException e) {	
							
						}
								
						alignmentTask = null;
						
						if (isCancelled()) {
							return null;
						}					
			
						if (goodTriangleAlignment == false) {
							
							fallbackDescriptors = new Object[1][];
							fallbackDescriptors[0] = collector1.collectFallback();
							alignmentResults[2] = fallbackDescriptors[0];
							fallbackDescriptors = null;
							collector1.reset();
							
							if (isCancelled()) {
								return null;
							}
							
							setProgress(100);
										
						} else {
							
							fallbackDescriptors = new Object[1][];
							fallbackDescriptors[0] = collector1.collect();
							alignmentResults[2] = fallbackDescriptors[0];
							fallbackDescriptors = null;
							collector1.reset();
													
							if (isCancelled()) {
								return null;
							}
							
							setProgress(100);
						}
													
						// This first test reduces to neither quadrilaterals nor pentagons
						// aligning, so triangle results are used whether triangles aligned or not.
						// Example: pentagons good with count 40, quadrilaterals good with 50 and
						// triangles good with 30 fall to the last case, which picks
						// quadrilaterals.
						if ((!goodTriangleAlignment & !goodQuadrilateralAlignment & !goodAlignment) | 
								(goodTriangleAlignment & !goodQuadrilateralAlignment & !goodAlignment)) {
							
							// Neither pentagons nor quadrilaterals aligned: use triangles.
							
							alignmentDescriptors = alignmentResults[2];
							
						} else if ((!goodTriangleAlignment & goodQuadrilateralAlignment & !goodAlignment)) {
							
							// Only quadrilaterals aligned.
							
							alignmentDescriptors = alignmentResults[1];

						} else if ((goodTriangleAlignment & goodQuadrilateralAlignment & !goodAlignment)) {
							
							// Triangles and quadrilaterals aligned: keep the higher count.
							
							int triangleCount = (int) alignmentResults[2][11];
							int quadrilateralCount = (int) alignmentResults[1][11];
							
							// On equal counts the >= keeps quadrilaterals, e.g. 80 and 80.
							if (quadrilateralCount >= triangleCount) {
								
								// Prefer quadrilaterals.
								
								alignmentDescriptors = alignmentResults[1];
							} else {
								alignmentDescriptors = alignmentResults[2];
							}
						} else if ((!goodTriangleAlignment & !goodQuadrilateralAlignment & goodAlignment)) {
							
							// Only pentagons aligned.
							
							alignmentDescriptors = alignmentResults[0];

						} else if ((goodTriangleAlignment & !goodQuadrilateralAlignment & goodAlignment)) {
							
							// Triangles and pentagons aligned: keep the higher count.
							
							int triangleCount = (int) alignmentResults[2][11];
							int pentagonCount = (int) alignmentResults[0][11];
							
							if (pentagonCount >= triangleCount) {
								
								// Prefer pentagons.
								
								alignmentDescriptors = alignmentResults[0];
							} else {
								alignmentDescriptors = alignmentResults[2];
							}
						} else if ((!goodTriangleAlignment & goodQuadrilateralAlignment & goodAlignment)) {
							
							// Quadrilaterals and pentagons aligned: keep the higher count.
							
							int quadrilateralCount = (int) alignmentResults[1][11];
							int pentagonCount = (int) alignmentResults[0][11];
							
							if (pentagonCount >= quadrilateralCount) {
								
								// Prefer pentagons.
								
								alignmentDescriptors = alignmentResults[0];
							} else {
								alignmentDescriptors = alignmentResults[1];
							}
						} else if ((goodTriangleAlignment & goodQuadrilateralAlignment & goodAlignment)) {
							
							// All three aligned: keep the highest count.
							
							int triangleCount = (int) alignmentResults[2][11];
							int quadrilateralCount = (int) alignmentResults[1][11];						
							int pentagonCount = (int) alignmentResults[0][11];	
							
							// Ties resolve in the order pentagons, quadrilaterals, triangles, and
							// triangles win only when strictly above both: counts (pentagons,
							// quadrilaterals, triangles) of (70, 70, 90) pick triangles, while
							// (90, 90, 70) pick pentagons.
							if ((pentagonCount >= quadrilateralCount) & (pentagonCount >= triangleCount)) {
								
								// Prefer pentagons.
								
								alignmentDescriptors = alignmentResults[0];
							} else if ((quadrilateralCount >= pentagonCount) & (quadrilateralCount >= triangleCount)) {
								alignmentDescriptors = alignmentResults[1];
							} else {
								alignmentDescriptors = alignmentResults[2];
							}
						}
						
					} else {
					
						// Quadrilaterals were kept, so their result is used without running
						// triangles.
						alignmentDescriptors = alignmentResults[1];
						
					}				
					
				} else {
					
					// Pentagons aligned with a count of at least 64, so no other shape type is
					// tried.
					alignmentDescriptors = alignmentResults[0];				
					
				}			
	
			}
			
			frames = null;
			
			// In single-type mode the branches above already shut the executor down and set it to
			// null.
			if (service != null) {
				service.shutdown();	
				service = null;
			}

			// Null when shapeType matched neither branch.
			return alignmentDescriptors;
			
		}
			
	}
	
	// Called when activity is done.
	
	@Override
	public void done() {

		// get() returns at once here because done() runs after the background work ends. Each
		// exception case cancels the sub-task still held in qualityTask or alignmentTask, since
		// buildDescriptors returns on interrupt without stopping it.
		try {
			Object objectDummy = get();
			objectDummy = null;
		} catch (InterruptedException e) {
			if (qualityTask != null) {
				if (!qualityTask.isDone()) {
					qualityTask.cancel(true);
				}
				qualityTask = null;
			}
			if (alignmentTask != null) {
				if (!alignmentTask.isDone()) {
					alignmentTask.cancel(true);
				}
				alignmentTask = null;
			}
		} catch (ExecutionException e) {
			if (qualityTask != null) {
				if (!qualityTask.isDone()) {
					qualityTask.cancel(true);
				}
				qualityTask = null;
			}
			if (alignmentTask != null) {
				if (!alignmentTask.isDone()) {
					alignmentTask.cancel(true);
				}
				alignmentTask = null;
			}
			// Only an exception thrown by buildDescriptors itself reaches this dialog; sub-task
			// failures are reported inside that method.
			WorkerErrorDialog.showWorkerError(e, new String("RegistrationTask"));
		} catch (java.util.concurrent.CancellationException e) {
			// The usual path after cancel(true), whether it came from buildDescriptors on a
			// missing result or from another caller.
			if (qualityTask != null) {
				if (!qualityTask.isDone()) {
					qualityTask.cancel(true);
				}
				qualityTask = null;
			}
			if (alignmentTask != null) {
				if (!alignmentTask.isDone()) {
					alignmentTask.cancel(true);
				}
				alignmentTask = null;
			}
		}
		
		// These references are dropped on every outcome, including success.
		frames = null;
		shapeDescriptors = null;
		coefficients = null;
		outputPath = null;
		referencePath = null;
		shapeType = null;
		
	}
	
	// Where we put activity that happens while background thread is running.
	
	@Override
	protected Object doInBackground() {
		
		// The returned array becomes the worker result that get() yields.
		return buildDescriptors();

	}
	
}
