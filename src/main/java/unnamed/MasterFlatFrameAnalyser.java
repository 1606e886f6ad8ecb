/*
 * Measures a location, a scale and a noise level for each colour channel of a master flat frame,
 * read from inputs[1] as a BufferedImage. A Bayer frame (isBayer "yes") has band 0 split by
 * bayerPattern into four quarter-size planes, each passed in turn to a LocationScaleEstimateWorker
 * and then a MultiResolutionNoiseWorker; a non-Bayer frame ("no") sends the whole inputs array to
 * one worker of each kind. Each sub-worker runs on a WorkerPools executor while this thread polls
 * it, so only one is pending at a time and a cancel here is passed on to it.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

public class MasterFlatFrameAnalyser extends SwingWorker{
	
	// inputs
	Object[] inputs;
	/**
	 * Only the exact strings "yes" and "no" select a branch; any other value leaves results null,
	 * and analyse returns null after setting progress to 100.
	 */
	String isBayer; 
	/**
	 * Read only when isBayer is "yes", and compared against "RGGB", "GBRG", "BGGR" and "GRBG".
	 */
	String bayerPattern;
	
	protected MasterFlatFrameAnalyser(Object[] inputs, String isBayer, String bayerPattern) {
		this.inputs=inputs;
		this.isBayer=isBayer;
		this.bayerPattern=bayerPattern;
	}
	
	/**
	 * Returns one row per channel as {location, scale, noise, suffix, null}; column 4 is never
	 * filled. Returns null when cancelled at any checkpoint, including while waiting on a
	 * sub-worker.
	 */
	protected Object[][] analyse(){
		
		if (isCancelled()) return null;
		
		int progress=1;
		// Progress is reported only twice, at 1 here and at 100 just before returning.
		setProgress(Math.min(progress, 100));
		
		Object[][] results=null;
		
		String locationMethod = "lokationForFlatCalculation";
		String scaleMethod = "scaleNegativeSideForFlatCalculation";
				
		
		if (isBayer.equals("yes")) { // for bayer images we will process each bayer channel separately

			// Fixed at four rows, filled in R, G1, G2, B order.
			results=new Object[4][5];
			
			BufferedImage img = (BufferedImage) inputs[1];
			int w = img.getWidth();
			int h = img.getHeight();
			
			// get the pixels as array
			
			double[] pixels = new double[w*h];
			Raster raster = img.getRaster();
			// Only band 0 is read, into a row-major array where pixel (x, y) sits at y*w + x.
			raster.getSamples(0, 0, w, h, 0, pixels);
			
			int idx1=0;
			int idx2=0;
			int idx3=0;
			int idx4=0;
			
			// Offsets from a 2x2 cell's top-left pixel: 0 and 1 on its first row, w and w+1 on its
			// second. For every listed pattern idx1 points at red and idx4 at blue; for GBRG red
			// sits at w and blue at 1. An unrecognised pattern leaves all four offsets at 0, so
			// every plane gets the top-left sample.
			if (bayerPattern.equals("RGGB")) {
				idx1=0;
				idx2=1;
				idx3=1*w;
				idx4=1*w+1;
			} else if (bayerPattern.equals("GBRG")) {
				idx1=1*w;
				idx2=1*w+1;
				idx3=0;
				idx4=1;
			} else if (bayerPattern.equals("BGGR")) {
				idx1=1*w+1;
				idx2=1*w;
				idx3=1;
				idx4=0;
			} else if (bayerPattern.equals("GRBG")) {
				idx1=1;
				idx2=0;
				idx3=1*w+1;
				idx4=1*w;
			}
			
			// count the pixels per channel
			
			int cnt=0;
			// Counts one sample per complete 2x2 cell. With odd w or h the last partial row or
			// column is skipped, so the count matches the w/2 by h/2 size passed on below.
			for (int y=0; y+1<h; y=y+2) {
				int idx0=y*w;
				for (int x=0; x+1<w; x=x+2) {
					int idx=idx0+x;
					++cnt;
				}
			}
			
			double[] pixels1=new double[cnt];
			double[] pixels2=new double[cnt];
			double[] pixels3=new double[cnt];
			double[] pixels4=new double[cnt];
			
			cnt=0;
			// Second pass fills the planes from each cell's top-left index plus the offsets; for
			// w=5, h=3 the cells start at 0 and 2, so with RGGB pixels1 gets samples 0 and 2 and
			// pixels4 gets samples 6 and 8.
			for (int y=0; y+1<h; y=y+2) {
				int idx0=y*w;
				for (int x=0; x+1<w; x=x+2) {
					int idx=idx0+x;
		
					pixels1[cnt]=pixels[idx+idx1];
					pixels2[cnt]=pixels[idx+idx2];
					pixels3[cnt]=pixels[idx+idx3];
					pixels4[cnt]=pixels[idx+idx4];
					
					++cnt;
				}
			}
			
			// The full frame is released once split; each plane is likewise released after its own
			// noise step.
			pixels=null;
			
			double[][] locationAndScaleOut=null;
			double[] lokations=null;
			double[] scales=null;

		
			// RED
		
			locationAndScaleOut=null;
			lokations=null;
			scales=null;
			
            // The plane is described as w/2 by h/2, which matches the cell count above; the method
            // names, the 4 and the flags are the same for every location worker in this class.
            LocationScaleEstimateWorker initLoc1 = new LocationScaleEstimateWorker(null, pixels1,
					 locationMethod, scaleMethod, false,
					 4,  w/2, h/2, 
					 false, 0, null, true);
			
			WorkerPools.locationExecutor.submit(initLoc1);
            // Polls instead of blocking in get, so a cancel of this analyser is noticed within
            // about 100 ms and forwarded to the sub-worker. An interrupt during the sleep cancels
            // this analyser, which then takes the same exit.
            while(!initLoc1.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
			    if (this.isCancelled()) {
			    	initLoc1.cancel(true);
	            	locationAndScaleOut=null;
	            	pixels1=null;
	            	return null;
			    }
            }
            
            // Any failure of get cancels this analyser; an ExecutionException is also shown in an
            // error dialog.
            try {
            	locationAndScaleOut = (double[][]) initLoc1.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }

            initLoc1=null;
            
			// Row 0 of the estimate holds locations and row 1 scales; for a single plane only
			// index 0 of each is used.
			lokations=locationAndScaleOut[0];
			scales=locationAndScaleOut[1];
			
			locationAndScaleOut=null;
			
			// noise estimate

			MultiResolutionNoiseWorker noiseEstim1 = new MultiResolutionNoiseWorker(null, pixels1,
					 w/2, h/2,	 0, true);
			
            // Noise is measured on the same plane at the same w/2 by h/2 size. Unlike the location
            // wait, an interrupt during this sleep is ignored; only a cancel of this analyser ends
            // the wait early.
            WorkerPools.noiseExecutor.submit(noiseEstim1);
            while(!noiseEstim1.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {}
			    if (this.isCancelled()) {
			    	noiseEstim1.cancel(true);
	            	pixels1=null;
	            	return null;
			    }
            }

            Object[] noiseOut1=null;
            
            try {
            	noiseOut1 = (Object[]) noiseEstim1.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            noiseEstim1 = null;
            pixels1=null;
            
            // Catches a cancel raised by a failed get just above, before noiseOut1 is read.
            if (this.isCancelled()) return null;
            
            // Element 0 of the noise result is an array of sigmas; a single plane uses only its
            // first value.
            double[] chanSigmas1=(double[])noiseOut1[0];
			double[] noise1=chanSigmas1;
			chanSigmas1=null;
			noiseOut1=null;

			// Row 0 is labelled red for every listed pattern, because idx1 was set to the red
			// position.
			results[0][0]=lokations[0];
			results[0][1]=scales[0];
			results[0][2]=noise1[0];
			results[0][3]="-R";
			lokations=null;
			scales=null;
			noise1=null;

			// GREEN 1
			
			locationAndScaleOut=null;
			lokations=null;
			scales=null;

			
            // Same location-then-noise sequence as red, now on pixels2 (taken at idx2), filling
            // row 1 with suffix -G1.
            LocationScaleEstimateWorker initLoc2 = new LocationScaleEstimateWorker(null, pixels2,
					 locationMethod, scaleMethod, false,
					 4,  w/2, h/2, 
					 false, 0, null, true);
			
            WorkerPools.locationExecutor.submit(initLoc2);
            while(!initLoc2.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
			    if (this.isCancelled()) {
			    	initLoc2.cancel(true);
	            	locationAndScaleOut=null;
	            	pixels2=null;
	            	return null;
			    }
            }
            
            try {
            	locationAndScaleOut = (double[][]) initLoc2.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            initLoc2=null;

			lokations=locationAndScaleOut[0];
			scales=locationAndScaleOut[1];
			
			locationAndScaleOut=null;
			
			// noise estimate

			MultiResolutionNoiseWorker noiseEstim2 = new MultiResolutionNoiseWorker(null, pixels2,
					 w/2, h/2,	 0, true);
			
            WorkerPools.noiseExecutor.submit(noiseEstim2);
            while(!noiseEstim2.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {}
			    if (this.isCancelled()) {
			    	noiseEstim2.cancel(true);
	            	pixels2=null;
			    	return null;
			    }
            }
            
            Object[] noiseOut2=null;
            
            try {
            	noiseOut2 = (Object[]) noiseEstim2.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            noiseEstim2 = null;
            pixels2=null;
            
            
            if (this.isCancelled()) return null;

            
            double[] chanSigmas2=(double[])noiseOut2[0];
			double[] noise2=chanSigmas2;
			chanSigmas2=null;
			noiseOut2=null;
			
			results[1][0]=lokations[0];
			results[1][1]=scales[0];
			results[1][2]=noise2[0];
			results[1][3]="-G1";
			lokations=null;
			scales=null;
			noise2=null;

			
			// GREEN 2
			
			locationAndScaleOut=null;
			lokations=null;
			scales=null;
			
			
            // Third plane, taken at idx3, fills row 2 with suffix -G2.
            LocationScaleEstimateWorker initLoc3 = new LocationScaleEstimateWorker(null, pixels3,
					 locationMethod, scaleMethod, false,
					 4,  w/2, h/2, 
					 false, 0, null, true);
			
            WorkerPools.locationExecutor.submit(initLoc3);
            while(!initLoc3.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
			    if (this.isCancelled()) {
			    	initLoc3.cancel(true);
	            	locationAndScaleOut=null;
	            	pixels3=null;
	            	return null;
			    }
            }
            
            try {
            	locationAndScaleOut = (double[][]) initLoc3.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            initLoc3=null;

			lokations=locationAndScaleOut[0];
			scales=locationAndScaleOut[1];
			
			locationAndScaleOut=null;
			
			// noise estimate

			MultiResolutionNoiseWorker noiseEstim3 = new MultiResolutionNoiseWorker(null, pixels3,
					 w/2, h/2,	 0, true);
			
            WorkerPools.noiseExecutor.submit(noiseEstim3);
            while(!noiseEstim3.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {}
			    if (this.isCancelled()) {
			    	noiseEstim3.cancel(true);
	            	pixels3=null;
	            	return null;
			    }
            }
            
            Object[] noiseOut3=null;
            
            try {
            	noiseOut3 = (Object[]) noiseEstim3.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            noiseEstim3 = null;
            pixels3=null;
			
            if (this.isCancelled()) return null;

            double[] chanSigmas3=(double[])noiseOut3[0];
			double[] noise3=chanSigmas3;
			chanSigmas3=null;
			noiseOut3=null;
			
			results[2][0]=lokations[0];
			results[2][1]=scales[0];
			results[2][2]=noise3[0];
			results[2][3]="-G2";
			lokations=null;
			scales=null;
			noise3=null;

			// BLUE
			
			locationAndScaleOut=null;
			lokations=null;
			scales=null;

			
            // Blue plane, taken at idx4, fills row 3 with suffix -B; it starts only after both
            // green planes finish, since each wait above blocks this thread.
            LocationScaleEstimateWorker initLoc4 = new LocationScaleEstimateWorker(null, pixels4,
					 locationMethod, scaleMethod, false,
					 4,  w/2, h/2, 
					 false, 0, null, true);
            
            WorkerPools.locationExecutor.submit(initLoc4);
            while(!initLoc4.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
			    if (this.isCancelled()) {
			    	initLoc4.cancel(true);
	            	locationAndScaleOut=null;
	            	pixels4=null;
	            	return null;
			    }
            }
            
            try {
            	locationAndScaleOut = (double[][]) initLoc4.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            initLoc4=null;

			lokations=locationAndScaleOut[0];
			scales=locationAndScaleOut[1];
			
			locationAndScaleOut=null;
			
			// noise estimate

			MultiResolutionNoiseWorker noiseEstim4 = new MultiResolutionNoiseWorker(null, pixels4,
					 w/2, h/2,	 0, true);
			
            WorkerPools.noiseExecutor.submit(noiseEstim4);
            while(!noiseEstim4.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {}
			    if (this.isCancelled()) {
			    	noiseEstim4.cancel(true);
	            	pixels4=null;
	            	return null;
			    }
            }
            
            Object[] noiseOut4=null;
            
            try {
            	noiseOut4 = (Object[]) noiseEstim4.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            noiseEstim4 = null;
			pixels4=null;
			
            if (this.isCancelled()) return null;

			
            double[] chanSigmas4=(double[])noiseOut4[0];
			double[] noise4=chanSigmas4;
			chanSigmas4=null;
			noiseOut4=null;

			results[3][0]=lokations[0];
			results[3][1]=scales[0];
			results[3][2]=noise4[0];
			results[3][3]="-B";
			lokations=null;
			scales=null;
			noise4=null;

			// Each plane was already set to null after its noise step; this clears them again on
			// the normal path.
			pixels1=null;
			pixels2=null;
			pixels3=null;
			pixels4=null;
			
			
		} else if (isBayer.equals("no")) {
			
			BufferedImage img = (BufferedImage) inputs[1];
			int w = img.getWidth();
			int h = img.getHeight();
			// One result row per band; any band count is accepted, though suffixes are set only
			// for 1 or 3 bands.
			int nChannels = img.getRaster().getNumBands();
			
			// initialize
			results=new Object[nChannels][5];
			
			double[][] locationAndScaleOut = null;
		    double[] lokations=null;
			double[] scales=null;

		
			
            // Here the whole inputs array is passed with no plane and -1 for width and height,
            // where the Bayer branch passed a plane and its size. lokations[i] and scales[i] are
            // read for each band below, so the output needs one entry per band.
            LocationScaleEstimateWorker initLoc = new LocationScaleEstimateWorker(inputs, null,
					 locationMethod, scaleMethod, false,
					 4,  -1, -1, 
					 false, 0, null, true);
			
            WorkerPools.locationExecutor.submit(initLoc);
            while(!initLoc.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
			    if (this.isCancelled()) {
			    	initLoc.cancel(true);
	            	locationAndScaleOut=null;
			    	return null;
			    }
            }
            
            try {
            	locationAndScaleOut = (double[][]) initLoc.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            initLoc=null;

            lokations=locationAndScaleOut[0];
            scales=locationAndScaleOut[1];
			locationAndScaleOut=null;
			
            if (this.isCancelled()) return null;

            
            
            // noise estimate
            
			MultiResolutionNoiseWorker noiseEstim = new MultiResolutionNoiseWorker(inputs, null,
					 w, h,	 0, true);

            // Noise likewise gets inputs rather than a plane, with the full w by h size.
            WorkerPools.noiseExecutor.submit(noiseEstim);
            while(!noiseEstim.isDone()) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {}
			    if (this.isCancelled()) {
			    	noiseEstim.cancel(true);
	            	noiseEstim=null;
			    	return null;
			    }
            }
            
            Object[] noiseOut=null;
            
            try {
            	noiseOut = (Object[]) noiseEstim.get();
            } catch (InterruptedException ignore) {
            	this.cancel(true);
            } catch (java.util.concurrent.ExecutionException ex) {
        		WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            	this.cancel(true);
            } catch(CancellationException ignore) {
            	this.cancel(true);
            }
            
            noiseEstim=null;

            if (this.isCancelled()) return null;


            // noise[i] is read for each band below, so this sigma array needs at least nChannels
            // entries.
            double[] chanSigmas=(double[])noiseOut[0];
			double[] noise=chanSigmas;
			chanSigmas=null;
			noiseOut=null;
			

		    // For a 3-band image, band 0 gets -R, band 1 -G and band 2 -B; with 2 or 4 bands the
		    // suffix column stays null.
		    for (int i=0; i<nChannels; ++i) {
		    	
		    	results[i][0]=lokations[i];
		    	results[i][1]=scales[i];
		    	results[i][2]=noise[i];
		    	
		    	// 1-channel images: no suffix
		    	// 3-channel:  -R -G or -B
		    	if (nChannels==1) results[i][3]=""; 
		    	else if (nChannels==3) {
		    		if (i==0) results[i][3]="-R"; 
		    		else if (i==1) results[i][3]="-G"; 
		    		else if (i==2) results[i][3]="-B";
		    	} 
		    }
		    
		    
		    lokations=null;
		    scales=null;
		    noise=null;
			
		}

		// A run cancelled at this point returns null without setting progress to 100.
		if (this.isCancelled()) return null;
		
		setProgress(Math.min(100, 100));
		
		return results;
		
	}
	
	
	/**
	 * Called after analyse ends or the worker is cancelled. Only an ExecutionException is
	 * reported, through the error dialog; interruption and cancellation pass silently. The input
	 * fields are cleared afterwards, while the results stay available through get because
	 * SwingWorker holds its own result.
	 */
	@Override
	public void done() {
		
		try {
			
			this.get();
			
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("MasterFlatFrameAnalyser"));
		} catch(CancellationException ignore) {
		}
		
		inputs=null;
		isBayer=null;
		bayerPattern=null;
	}

	
	@Override
	protected Object doInBackground(){
		
			return analyse();
		
	}

}
