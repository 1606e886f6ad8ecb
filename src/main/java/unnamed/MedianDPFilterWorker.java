/*
 * Runs a chosen median filter over a grid of doubles in a background SwingWorker, one or more
 * passes, splitting the rows into ranges that separate tasks handle on the shared TalbeVik
 * executor. runChunkedFilter builds the row ranges once, then for each pass submits one task per
 * range, each given this worker and its range, and polls the tasks until all have finished or the
 * worker is cancelled. The worker's sourceData and resultData fields are the arrays those tasks
 * are handed through this reference. Between passes resultData is copied back into sourceData.
 * done() reports failures and drops both arrays.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class MedianDPFilterWorker extends SwingWorker {

	/**
	 * Input to the current pass. It is replaced after every pass except the last, and set to null
	 * after the last.
	 */
	double[] sourceData;
	/**
	 * Output array that the row tasks are given through this worker. It is first filled from
	 * sourceData on pass 0.
	 */
	double[] resultData;
	int columnCount;
	int rowCount;
	/**
	 * Kernel size selector: 3, 5, 7, 9, 15 or 25 pick a task type. Any other value runs no tasks,
	 * so each pass only carries the copied data forward.
	 */
	private int filterType;
	/**
	 * Number of passes. With zero the loop never runs and runChunkedFilter returns resultData as
	 * it stands, null for a fresh worker.
	 */
	private int iterations;

	/**
	 * Keeps a reference to inputArray rather than copying it. The stepMin argument is stored as
	 * filterType.
	 */
	public MedianDPFilterWorker(double[] inputArray, int columns, int rows, int stepMin, int iterations) {
		this.sourceData = inputArray;
		this.columnCount = columns;
		this.rowCount = rows;
		this.filterType = stepMin;
		this.iterations = iterations;
	}
	
	/**
	 * Returns the filtered array, or null when the worker is cancelled or any task fails. Failing
	 * tasks are turned into a cancel of this worker, so callers see a null result or a
	 * CancellationException rather than a partial grid.
	 */
	protected double[] runChunkedFilter() {
		
		double[] doubleResultArray;
		
		int taskCount;
		int rowChunkSize;
		
		Median3Worker[] median3Chunk;
		Median5Worker[] median5Chunk;
		Median7Worker[] median7Chunk;
		MedianFilterTask[] median9Chunk;
		MedianFilterWorker5[] median15Chunk;
		MedianFilterWorker6[] median25Chunk;
		
		int[][] rowRanges;
		int worker;
		int nextRange;
		int iteration;
	
		taskCount = TalbeVik.threadCount;
		// Example: 1000 rows on 8 threads gives 1000/8+1 = 126 rows per task. The +1 makes the
		// ranges cover every row when the division leaves a remainder.
		rowChunkSize = rowCount / taskCount + 1;
		
		// Chunks under 32 rows are not worth a separate task, so the task count is cut to rows/32.
		// With fewer than 32 rows a single task takes all the rows.
		if (rowChunkSize < 32) {
			// Example: 100 rows on 8 threads gives a chunk of 13, so taskCount becomes 100/32 = 3
			// and the chunk becomes 100/3+1 = 34. The ranges are then 0-34, 34-68 and 68-102.
			taskCount = Math.max(1, rowCount / 32);
			rowChunkSize = (rowCount / taskCount) + 1;
		}
		// Each pair is [start, end). The end is start plus chunk, so the last range can run past
		// rowCount, as 1008 does for 1000 rows. Tasks receive these bounds unchanged.
		rowRanges = new int[taskCount][2];
		
		for (worker = 0; worker < taskCount; worker++) {
			rowRanges[worker][0] = worker * rowChunkSize;
			rowRanges[worker][1] = worker * rowChunkSize + rowChunkSize;
		}
		
		// Each pass waits for every task before the next pass starts, so no pass reads data that
		// the one before it is still writing.
		for (iteration = 0; iteration < iterations; iteration++) {
			
			if (iteration == 0) {
				// Fills resultData before any task runs, so rows that no branch touches still hold
				// the input values.
				resultData = MatrixOperations.copyDoubles(sourceData);
			}
			
			// A 3x3 median filter is being applied
			
			if (filterType == 3) {
				
				// Every kernel branch follows the same sequence: submit one task per range, wait
				// on them in order, call get to surface failures, then clear the references.
				median3Chunk = new Median3Worker[taskCount];
				
				for (worker = 0; worker < taskCount; worker++) {
					median3Chunk[worker] = new Median3Worker(this, 
							rowRanges[worker][0], rowRanges[worker][1]);
					TalbeVik.executorService.submit(median3Chunk[worker]);
				}
				
				for (worker = 0; worker < taskCount; worker++) {
					// Polling with 20 ms sleeps, rather than a blocking get, lets the loop notice
					// a cancel of this worker while a task is still running.
					while (!median3Chunk[worker].isDone()) {
						try {
							// SwingWorker.cancel(true) interrupts this thread, which lands here.
							// The exception is swallowed so that the isCancelled check just below
							// handles the exit.
							Thread.sleep(20);
						} catch(InterruptedException ex) {
						}
						// On cancel, interrupts every task that has not finished and returns null
						// at once, leaving resultData partly written.
						if(isCancelled()) {
							for(nextRange = 0; nextRange < taskCount; nextRange++) {
								if(median3Chunk[nextRange] != null) {
									if(!median3Chunk[nextRange].isDone()) {
										median3Chunk[nextRange].cancel(true);
									}
									median3Chunk[nextRange] = null;
								}
							}
							median3Chunk = null;
							return null;
						}
					} 
					try {
						// A task that threw, was cancelled or was interrupted cancels this whole
						// worker, so the next check stops the remaining tasks.
						median3Chunk[worker].get();
						median3Chunk[worker] = null;
					} catch(InterruptedException ex) {
						cancel(true);
					} catch(ExecutionException ex) {
						cancel(true);
					} catch(CancellationException ex) {
						cancel(true);
					}
					if(isCancelled()) {
						for(nextRange = 0; nextRange < taskCount; nextRange++) {
							if(median3Chunk[nextRange] != null) {
								if(!median3Chunk[nextRange].isDone()) {
									median3Chunk[nextRange].cancel(true);
								}
								median3Chunk[nextRange] = null;
							}
						}
						median3Chunk = null;
						return null;
					}
				}

				// In the normal path each entry was already set to null after its get, so this
				// sweep only catches references still held.
				for(worker = 0; worker < taskCount; worker++) {
					if(median3Chunk[worker] != null) {
						if(!median3Chunk[worker].isDone()) {
							median3Chunk[worker].cancel(true);
						}
						median3Chunk[worker] = null;
					}
				}
				median3Chunk = null;
			}
			
			// A 5x5 median filter is being applied
			
			else if (filterType == 5) {
				
				// Same sequence as the 3x3 branch, using Median5Worker tasks.
				median5Chunk = new Median5Worker[taskCount];
				
				for (worker = 0; worker < taskCount; worker++) {
					median5Chunk[worker] = new Median5Worker(this, 
							rowRanges[worker][0], rowRanges[worker][1]);
					TalbeVik.executorService.submit(median5Chunk[worker]);
				}
				
				for (worker = 0; worker < taskCount; worker++) {
					while (!median5Chunk[worker].isDone()) {
						try {
							Thread.sleep(20);
						} catch(InterruptedException ex) {
						}
						if(isCancelled()) {
							for(nextRange = 0; nextRange < taskCount; nextRange++) {
								if(median5Chunk[nextRange] != null) {
									if(!median5Chunk[nextRange].isDone()) {
										median5Chunk[nextRange].cancel(true);
									}
									median5Chunk[nextRange] = null;
								}
							}
							median5Chunk = null;
							return null;
						}
					} 
					try {
						median5Chunk[worker].get();
						median5Chunk[worker] = null;
					} catch(InterruptedException ex) {
						cancel(true);
					} catch(ExecutionException ex) {
						cancel(true);
					} catch(CancellationException ex) {
						cancel(true);
					}
					
					if(isCancelled()) {
						for(nextRange = 0; nextRange < taskCount; nextRange++) {
							if(median5Chunk[nextRange] != null) {
								if(!median5Chunk[nextRange].isDone()) {
									median5Chunk[nextRange].cancel(true);
								}
								median5Chunk[nextRange] = null;
							}
						}
						median5Chunk = null;
						return null;
					}
				}
				
				for(worker = 0; worker < taskCount; worker++) {
					if(median5Chunk[worker] != null) {
						if(!median5Chunk[worker].isDone()) {
							median5Chunk[worker].cancel(true);
						}
						median5Chunk[worker] = null;
					}
				}
				median5Chunk = null;
			}
			
			// A 7x7 median filter is being applied to the data
			
			else if (filterType == 7) {
				
				// Same sequence as the 3x3 branch, using Median7Worker tasks.
				median7Chunk = new Median7Worker[taskCount];
				
				for (worker = 0; worker < taskCount; worker++) {
					median7Chunk[worker] = new Median7Worker(this, 
							rowRanges[worker][0], rowRanges[worker][1]);
					TalbeVik.executorService.submit(median7Chunk[worker]);
				}
				
				for (worker = 0; worker < taskCount; worker++) {
					while (!median7Chunk[worker].isDone()) {
						try {
							Thread.sleep(20);
						} catch(InterruptedException ex) {
						}
						if(isCancelled()) {
							for(nextRange = 0; nextRange < taskCount; nextRange++) {
								if(median7Chunk[nextRange] != null) {
									if(!median7Chunk[nextRange].isDone()) {
										median7Chunk[nextRange].cancel(true);
									}
									median7Chunk[nextRange] = null;
								}
							}
							median7Chunk = null;
							return null;
						}
					} 
					try {
						median7Chunk[worker].get();
						median7Chunk[worker] = null;
					} catch(InterruptedException ex) {
						cancel(true);
					} catch(ExecutionException ex) {
						cancel(true);
					} catch(CancellationException ex) {
						cancel(true);
					}
					if(isCancelled()) {
						for(nextRange = 0; nextRange < taskCount; nextRange++) {
							if(median7Chunk[nextRange] != null) {
								if(!median7Chunk[nextRange].isDone()) {
									median7Chunk[nextRange].cancel(true);
								}
								median7Chunk[nextRange] = null;
							}
						}
						median7Chunk = null;
						return null;
					}
				}
				
				for(worker = 0; worker < taskCount; worker++) {
					if(median7Chunk[worker] != null) {
						if(!median7Chunk[worker].isDone()) {
							median7Chunk[worker].cancel(true);
						}
						median7Chunk[worker] = null;
					}
				}
				median7Chunk = null;
			}
			
			// A 9x9 median filter is being applied to the data
			
			else if (filterType == 9) {
				
				// Same sequence as the 3x3 branch, using MedianFilterTask for the 9x9 kernel.
				median9Chunk = new MedianFilterTask[taskCount];
				
				for (worker = 0; worker < taskCount; worker++) {
					median9Chunk[worker] = new MedianFilterTask( this, 
							rowRanges[worker][0], rowRanges[worker][1]);
					TalbeVik.executorService.submit(median9Chunk[worker]);
				}
				
				for (worker = 0; worker < taskCount; worker++) {
					while (!median9Chunk[worker].isDone()) {
						try {
							Thread.sleep(20);
						} catch(InterruptedException ex) {
						}
						if(isCancelled()) {
							for(nextRange = 0; nextRange < taskCount; nextRange++) {
								if(median9Chunk[nextRange] != null) {
									if(!median9Chunk[nextRange].isDone()) {
										median9Chunk[nextRange].cancel(true);
									}
									median9Chunk[nextRange] = null;
								}
							}
							median9Chunk = null;
							return null;
						}
					} 
					try {
						median9Chunk[worker].get();
						median9Chunk[worker] = null;
					} catch(InterruptedException ex) {
						cancel(true);
					} catch(ExecutionException ex) {
						cancel(true);
					} catch(CancellationException ex) {
						cancel(true);
					}
					if(isCancelled()) {
						for(nextRange = 0; nextRange < taskCount; nextRange++) {
							if(median9Chunk[nextRange] != null) {
								if(!median9Chunk[nextRange].isDone()) {
									median9Chunk[nextRange].cancel(true);
								}
								median9Chunk[nextRange] = null;
							}
						}
						median9Chunk = null;
						return null;
					}
				}
				
				for(worker = 0; worker < taskCount; worker++) {
					if(median9Chunk[worker] != null) {
						if(!median9Chunk[worker].isDone()) {
							median9Chunk[worker].cancel(true);
						}
						median9Chunk[worker] = null;
					}
				}
				median9Chunk = null;
			}
			
			// A 15x15 median filter is being applied
			
			else if (filterType == 15) {
				
				// Same sequence as the 3x3 branch, using MedianFilterWorker5 for the 15x15 kernel.
				median15Chunk = new MedianFilterWorker5[taskCount];
				
				for (worker = 0; worker < taskCount; worker++) {
					median15Chunk[worker] = new MedianFilterWorker5( this,
							rowRanges[worker][0], rowRanges[worker][1]);
					TalbeVik.executorService.submit(median15Chunk[worker]);
				}
				
				for (worker = 0; worker < taskCount; worker++) {
					while (!median15Chunk[worker].isDone()) {
						try {
							Thread.sleep(20);
						} catch(InterruptedException ex) {
						}
						if(isCancelled()) {
							for(nextRange = 0; nextRange < taskCount; nextRange++) {
								if(median15Chunk[nextRange] != null) {
									if(!median15Chunk[nextRange].isDone()) {
										median15Chunk[nextRange].cancel(true);
									}
									median15Chunk[nextRange] = null;
								}
							}
							median15Chunk = null;
							return null;
						}
					} 
					try {
						median15Chunk[worker].get();
						median15Chunk[worker] = null;
					} catch(InterruptedException ex) {
						cancel(true);
					} catch(ExecutionException ex) {
						cancel(true);
					} catch(CancellationException ex) {
						cancel(true);
					}
					if(isCancelled()) {
						for(nextRange = 0; nextRange < taskCount; nextRange++) {
							if(median15Chunk[nextRange] != null) {
								if(!median15Chunk[nextRange].isDone()) {
									median15Chunk[nextRange].cancel(true);
								}
								median15Chunk[nextRange] = null;
							}
						}
						median15Chunk = null;
						return null;
					}
				}
				
				for(worker = 0; worker < taskCount; worker++) {
					if(median15Chunk[worker] != null) {
						if(!median15Chunk[worker].isDone()) {
							median15Chunk[worker].cancel(true);
						}
						median15Chunk[worker] = null;
					}
				}
				median15Chunk = null;
			}
			
			// A 25x25 median filter is being applied
			
			else if (filterType == 25) {
				
				// Same sequence as the 3x3 branch, using MedianFilterWorker6 for the 25x25 kernel.
				median25Chunk = new MedianFilterWorker6[taskCount];
				
				for (worker = 0; worker < taskCount; worker++) {
					median25Chunk[worker] = new MedianFilterWorker6( this, 
							rowRanges[worker][0], rowRanges[worker][1]);
					TalbeVik.executorService.submit(median25Chunk[worker]);
				}
				
				for (worker = 0; worker < taskCount; worker++) {
					while (!median25Chunk[worker].isDone()) {
						try {
							Thread.sleep(20);
						} catch(InterruptedException ex) {
						}
						if(isCancelled()) {
							for(nextRange = 0; nextRange < taskCount; nextRange++) {
								if(median25Chunk[nextRange] != null) {
									if(!median25Chunk[nextRange].isDone()) {
										median25Chunk[nextRange].cancel(true);
									}
									median25Chunk[nextRange] = null;
								}
							}
							median25Chunk = null;
							return null;
						}
					} 
					try {
						median25Chunk[worker].get();
						median25Chunk[worker] = null;
					} catch(InterruptedException ex) {
						cancel(true);
					} catch(ExecutionException ex) {
						cancel(true);
					} catch(CancellationException ex) {
						cancel(true);
					}
					if(isCancelled()) {
						for(nextRange = 0; nextRange < taskCount; nextRange++) {
							if(median25Chunk[nextRange] != null) {
								if(!median25Chunk[nextRange].isDone()) {
									median25Chunk[nextRange].cancel(true);
								}
								median25Chunk[nextRange] = null;
							}
						}
						median25Chunk = null;
						return null;
					}
				}
				
				for(worker = 0; worker < taskCount; worker++) {
					if(median25Chunk[worker] != null) {
						if(!median25Chunk[worker].isDone()) {
							median25Chunk[worker].cancel(true);
						}
						median25Chunk[worker] = null;
					}
				}
				median25Chunk = null;
			}
			// After the last pass the input is no longer needed. Otherwise the next pass's
			// sourceData is taken from this pass's resultData, so the passes apply one after
			// another.
			if (iteration == (iterations - 1)) {
				sourceData = null;
			} else {
				sourceData = MatrixOperations.copyDoubles(resultData);
			}
		}	
		
		// The returned reference stays valid after done() clears resultData, because SwingWorker
		// keeps the value returned from doInBackground as its result.
		doubleResultArray = resultData;
		rowRanges = null;
		return doubleResultArray;
	}

	@Override
	public void done() {
		// Runs on the event dispatch thread after doInBackground ends. The get call rethrows any
		// failure or cancellation of the background work, so it can be reported here.
		try {
			get();
		} catch (InterruptedException e) {
			System.out.println("interrupted Median DP approach");
		} catch (ExecutionException e) {
			// Only an exception thrown inside doInBackground reaches this handler. A task failure
			// was already turned into a cancel and arrives as a CancellationException instead.
			WorkerErrorDialog.showWorkerError(e, 
					new String("MedianDPApproachFilterDouble"));
			System.out.println("execution exception Median DP approach");
		} catch (CancellationException e) {
			System.out.println("cancelled Median DP approach");
		}
	
		// Clears the fields only. The array that get returns is unaffected.
		sourceData = null;
		resultData = null;
	}

	@Override
	protected Object doInBackground() {

		// Returns a double[] through the raw SwingWorker type, or null after a cancel or a task
		// failure.
		return runChunkedFilter();

	}
}
