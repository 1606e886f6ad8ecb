/*
 * Fits, on a SwingWorker background thread, a surface exp(b0 + b2·x + b3·y) / (1 + b1·(dx² +
 * dy²)/4)² to sample points given as rows of x, y and value, and evaluates such a surface over a
 * pixel area. doInBackground runs fitModel, which works in log space on scaled coordinates with a
 * trust-region dogleg loop. It then rescales the parameters and stores the RMS error, residuals,
 * model name and summary in fields for the getters to read after the run. Its returned six-entry
 * array has the layout that evaluateGrid and backgroundLevel read, with the center at indices 4
 * and 5. done reports a failed run and releases the input arrays.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class KangWeissVignetteFitter extends SwingWorker {
	
	/**
	 * Sample rows: column 0 is x, 1 is y, 2 the measured value; fitModel takes the log of column
	 * 2, so a zero or negative value yields an infinite or NaN log.
	 */
	private double [][] data;
	/**
	 * width and height only feed VignetteModelFitter.computeCenter, whose result is the fixed
	 * center the fit is built around.
	 */
	private int width;
	private int height;
	
	/**
	 * rmsError and residuals are set only at the end of a completed fitModel run, in pixel
	 * coordinates; before that they hold 0.0 and null.
	 */
	private double rmsError;
	
	private double [] residuals;

	private String modelName ;
	/**
	 * Only [0][0] (starting log background) and [3][0] (starting radial factor in pixel units) are
	 * read.
	 */
	private double [][] initialParams;
	private String summary;
	
	protected KangWeissVignetteFitter (double [][] data, int width, int height, double [][] initialParams){
		this.data = data;
		this.width = width;
		this.height = height;
		this.initialParams = initialParams;
	}
	
	protected String getModelName(){
		return modelName;
	}
	
	public String getSummary(){
		return summary;
	}
	
/** Create a surface image of the vignette from the parameters 
 * 
 * @param x0 - first column of the area
 * @param x1 - column after the last one of the area
 * @param y0 - first row of the area
 * @param y1 - row after the last one of the area
 * @param pars - model parameters, center at indices 4 and 5
 * @return array with the vignette model values, their minimum and their maximum
 */
	  public static Object[] evaluateGrid(final int x0,
			  final int x1,
			  final int y0,
			  final int y1,
			  final double [][] pars) {
		  // Slots 1 and 2 hold min and max boxed as Double; for an empty area (x1 == x0 or y1 ==
		  // y0) the array is empty and they stay at positive and negative infinity.
		  Object[] array =new Object [3];
		  double [] result=null;
		  double min = Double.POSITIVE_INFINITY;
		  double max = Double.NEGATIVE_INFINITY;
		  final int height = y1-y0;
		  final int width =  x1-x0;
			result = new double [width*height];
			for (int y = 0; y< height; y++){
				final int indx_y=y*width; 
				final double fy=y+y0;
				final double dy=(fy-pars[5][0]);
				for (int x = 0; x < width; x++){
					// Row-major index: with width 100, pixel (3, 2) of the area lands at 2·100 + 3
					// = 203.
					final int indx=x+indx_y;
					final double fx=x+x0;
					final double dx=(fx-pars[4][0]);
					final double loglogConst=pars[0][0]+pars[2][0]*fx+pars[3][0]*fy;// log of background with linear gradient
					// r is pars[1] times the squared distance to the center; the attenuation 1/(1
					// + r/4)² is 1 at the center and 0.25 where r = 4.
					final double r=pars[1][0]*dx*dx +pars[1][0]*dy*dy;
					
					result[indx]= Math.exp(loglogConst)/((1.0 +r/4.0)*(1.0 +r/4.0));

					if (result[indx] < min) {
						min = result[indx];
					}
					if (result[indx] > max) {
						max = result[indx];
					}
				}
			}
			array[0]=result;
			array[1]=min;
			array[2]=max;
		  return array;
		  
	  }
	
    /**
     * Only the constant term; the gradient and attenuation factors that evaluateGrid applies are
     * left out.
     */
    public static double backgroundLevel (final double[][] pars) {
    return Math.exp(pars[0][0]);
    }
    
	protected double getRmsError(){
		return rmsError;
	}
	
	protected double [] getResiduals()
	{
		return residuals;
	}
	
	
	protected double[][] fitModel(){
		  // Math.min(1,100) is 1, so progress reports 1 percent at start.
		  setProgress(Math.min(1,100)) ;
		  if (isCancelled()) return null; // abort	
		  
		// Four fitted parameters: log background, radial factor, x gradient, y gradient; the
		// center stays fixed.
		int considerParameters = 4;
		double [][] beta = new double [considerParameters][1];
		int num = data.length;
		double [][] data1= new double [num][3];
		double [] logValues = new double [num];
   		for (int i=0;i<num;i++){
   			logValues[i]=Math.log(data[i][2]);
   		}
   		double lmax=Statistics.max(logValues);
   		double tau=Math.sqrt(2.0);
		double [] center = VignetteModelFitter.computeCenter(width, height);
		
		// scale factor for the coordinates
		double scal=tau/VignetteModelFitter.meanDistanceTo(data1, center);
		
		// Coordinates are multiplied by scal and column 2 holds the log value, so the model is
		// linear in beta0, beta2 and beta3 and nonlinear only in beta1.
		for (int i=0;i<num;i++){
			data1[i][0]=data[i][0]*scal;
			data1[i][1]=data[i][1]*scal;
			data1[i][2]=Math.log(data[i][2]);
		}
		
		double B0=initialParams[0][0];
		beta[0][0]= B0;
        final double lmin=Statistics.min(logValues);
				
		double [][] weightMatrix = new double [num][num];
		for (int i=0;i<num;i++){
			weightMatrix[i][i]=Math.pow((1.0-(logValues[i]-lmin)/(lmax-lmin)),2.0);
		}
		
		final double x0=center[0]*scal;
		final double y0=center[1]*scal;
		// r = beta1·d² and scaled distances are d·scal, so dividing by scal² keeps r unchanged;
		// scal 0.01 turns 2e-6 into 0.02.
		final double beta1Init=initialParams[3][0]/(scal*scal);
		beta[1][0]=beta1Init;
		beta[2][0]=1.0e-5;
		beta[3][0]=1.0e-5;
		
		double chi2 = computeRms(data1,beta,x0,y0);
		double deltaPercent = 0.00001;
		double radius=1.0e-4; // trust region radius
		double rms=chi2;
		// Each pass builds residuals and a Jacobian, takes a step bounded by radius, and keeps it
		// only if the actual cost drop exceeds a quarter of the predicted one. The loop ends after
		// 10000 passes, when an accepted step changes the RMS by under 1e-5 relative, or when
		// radius drops below 1e-10, which from 1e-4 takes 20 rejections in a row.
		for (int iter=0;iter<10000;iter++){
			double previousRms=rms;
		    double [][] res = new double [num][1];
		    
			for (int i=0;i<num;i++){
				final double dx=data1[i][0]-x0;
				final double dy=data1[i][1]-y0;
				final double r=beta[1][0]*dx*dx +beta[1][0]*dy*dy;
				final double mod=beta[0][0]+beta[2][0]*data1[i][0]+beta[3][0]*data1[i][1]+
						          Math.log(1.0/((1.0 +r/4.0)*(1.0 +r/4.0)));
				// Residual in log space: log observed minus log model.
				res[i][0]=(data1[i][2]-mod);
			}
// fill jacobian by central differences
			final double [][] jacobian = new double [num][considerParameters];
			for (int i=0;i<num;i++){
				final double dx=data1[i][0]-x0;
				final double dy=data1[i][1]-y0;
				final double r=beta[1][0]*dx*dx +beta[1][0]*dy*dy;
				final double attenuation=1.0/((1.0 +r/4.0)*(1.0 +r/4.0));
// background level
	           	double h = beta[0][0]*deltaPercent;
	        	if (h==0.0) h=deltaPercent*B0;
	        	double modHiDiff=beta[0][0]+h+beta[2][0]*data1[i][0]+beta[3][0]*data1[i][1]+Math.log(attenuation);
	        	double modLoDiff=beta[0][0]-h+beta[2][0]*data1[i][0]+beta[3][0]*data1[i][1]+Math.log(attenuation);
	        	jacobian[i][0]= (modHiDiff-modLoDiff)/(2.0*h);
// radial factor
	           	h = beta[1][0]*deltaPercent;
	        	if (h==0.0) h=deltaPercent*beta1Init;
	        	final double rHi=(beta[1][0]+h)*dx*dx+(beta[1][0]+h)*dy*dy;
	        	double lfHiDiff=beta[0][0]+beta[2][0]*data1[i][0]+beta[3][0]*data1[i][1]+
	        			Math.log(1.0/((1.0 +rHi/4.0)*(1.0 +rHi/4.0)));
	        	final double rLo=(beta[1][0]-h)*dx*dx+(beta[1][0]-h)*dy*dy;
	        	double lfLoDiff=beta[0][0]+beta[2][0]*data1[i][0]+beta[3][0]*data1[i][1]+
	        			Math.log(1.0/((1.0 +rLo/4.0)*(1.0 +rLo/4.0)));
				jacobian[i][1]= (lfHiDiff-lfLoDiff)/(2.0*h);
// gradient in x
   		        h = beta[2][0]*deltaPercent;
   	        	if (h==0.0) h=deltaPercent*0.001;
   	       	double modxHiDiff=beta[0][0]+(beta[2][0]+h)*data1[i][0]+beta[3][0]*data1[i][1]+Math.log(attenuation);
   	       	double modxLoDiff=beta[0][0]+(beta[2][0]-h)*data1[i][0]+beta[3][0]*data1[i][1]+Math.log(attenuation);
   	       	jacobian[i][2]= (modxHiDiff-modxLoDiff)/(2.0*h);
// gradient in y
   		        h = beta[3][0]*deltaPercent;
   	        	if (h==0.0) h=deltaPercent*0.001;
   	       	double modyHiDiff=beta[0][0]+beta[2][0]*data1[i][0]+(beta[3][0]+h)*data1[i][1]+Math.log(attenuation);
   	       	double modyLoDiff=beta[0][0]+beta[2][0]*data1[i][0]+(beta[3][0]-h)*data1[i][1]+Math.log(attenuation);
   	       	jacobian[i][3]= (modyHiDiff-modyLoDiff)/(2.0*h);
			}
			if (isCancelled()) return null; // abort
// dogleg step inside the trust region
			double [][] gradient = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), res, false, false);
			double [][] gradientT = MatrixOperations.transpose(gradient);
			double [][] gg = MatrixOperations.multiplyMatrices(gradientT, gradient, false, false);
			// hessian serves as the curvature of the quadratic model; it must be square, one row
			// per parameter, to multiply gradient and be inverted.
			double [][] hessian = MatrixOperations.multiplyMatrices(jacobian, null, true, false);
			double [][] gHg = MatrixOperations.multiplyMatrices(gradientT, MatrixOperations.multiplyMatrices(hessian, gradient, false, false), false, false);
			double [][] cauchyStep = new double [beta.length][1];
			for (int i=0;i<beta.length;i++){
				// Cauchy step: the minimizer of the quadratic model along the gradient line,
				// scaled by gg/gHg.
				cauchyStep[i][0]=-(gg[0][0]/gHg[0][0])*gradient[i][0];
			}
			double cauchyNorm=DistanceUtils.normOfFirstColumn(cauchyStep);
			boolean invertible=true;
			// A null inverse means the curvature matrix is singular; then only the Cauchy step is
			// used.
			double [][] inverse=MatrixOperations.invertMatrix(hessian);
			if (inverse==null) invertible=false;
			double [][] step = new double [beta.length][1];
			if (invertible){
				double [][] newtonStep = MatrixOperations.multiplyMatrices(inverse, gradient, false, false);
				for (int i=0;i<beta.length;i++) newtonStep[i][0]=-newtonStep[i][0];
				if (isCancelled()) return null; // abort
				if (cauchyNorm>=radius){
					double factor=radius/cauchyNorm;
					for (int i=0;i<beta.length;i++) step[i][0]=factor*cauchyStep[i][0];
				} else {
					double [][] diff = new double [beta.length][1];
					for (int i=0;i<beta.length;i++) diff[i][0]=newtonStep[i][0]-cauchyStep[i][0];
					// t − 1 is the share of the Newton-minus-Cauchy leg added, capped at 1; radius
					// 1e-4, cauchyNorm 6e-5 and leg length 8e-5 give t = 1.5, half the leg. By the
					// triangle inequality the step length never exceeds radius.
					double t=(radius-cauchyNorm)/DistanceUtils.normOfFirstColumn(diff)+1.0;
					if (t>2.0) t=2.0;
					for (int i=0;i<beta.length;i++) step[i][0]=cauchyStep[i][0]+(t-1.0)*diff[i][0];
				}
			} else {
				if (isCancelled()) return null; // abort
				if (cauchyNorm>=radius){
					double factor=radius/cauchyNorm;
					for (int i=0;i<beta.length;i++) step[i][0]=factor*cauchyStep[i][0];
				} else {
					double factor=1.0;
					for (int i=0;i<beta.length;i++) step[i][0]=factor*cauchyStep[i][0];
				}
			}
			double [][] stepT = MatrixOperations.transpose(step);
			double [][] stepTg = MatrixOperations.multiplyMatrices(stepT, gradient, false, false);
			double [][] stepTHstep = MatrixOperations.multiplyMatrices(stepT, MatrixOperations.multiplyMatrices(hessian, step, false, false), false, false);
			// Predicted drop of the quadratic model; for the pure Cauchy step it equals
			// gg²/(2·gHg), positive whenever gHg is positive.
			double predicted=-stepTg[0][0]-0.5*stepTHstep[0][0];
			double [][] newBeta = new double [beta.length][beta[0].length];
			for (int i=0;i<step.length;i++) newBeta[i][0]=beta[i][0]-step[i][0];
			if (isCancelled()) return null; // abort
			// rho compares the actual cost drop to the predicted one; above 0.75 the region
			// doubles, at or below 0.25 the step is rejected and the region halves.
			double rho=(computeCost(data1,beta,x0,y0)-computeCost(data1,newBeta,x0,y0))/predicted;
			if (rho>0.25){
				rms=computeRms(data1,newBeta,x0,y0);
				if (rho>0.75) radius*=2.0;
				beta=newBeta;
				String str=" beta ";
				for (int i=0;i<beta.length;i++) str=str+" "+beta[i][0];
				// Convergence is checked only after an accepted step, from the relative RMS
				// change.
				if (Math.abs((rms-previousRms)/rms)<1.0e-5) break;
			} else {
				radius/=2.0;
				if (radius<1.0e-10) break;
			}
		}
// back to the original coordinate scale
		beta[1][0]=beta[1][0]*scal*scal;
		beta[2][0]=beta[2][0]*scal;
		beta[3][0]=beta[3][0]*scal;
		final double centerX=x0/scal;
		final double centerY=y0/scal;
		// data1 is rescaled in place so computeRms and computeResiduals see pixel coordinates.
		for (int np=0;np<data1.length;np++){
			data1[np][0]=data1[np][0]/scal;
			data1[np][1]=data1[np][1]/scal;
		}
	    rmsError = computeRms(data1,beta,centerX,centerY);              
	   	residuals = computeResiduals(data1,beta,centerX,centerY);
		
		modelName = "Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution";
		
	    summary = 	"grad x "+ScientificFormatter.formatScientific(beta[2][0],9)+" grad y "+ScientificFormatter.formatScientific(beta[3][0],9)+System.lineSeparator()+
	    		"bg "+ScientificFormatter.formatScientific(Math.exp(beta[0][0]),9)+System.lineSeparator()+
	    		"r^2 x,y "+ScientificFormatter.formatScientific(beta[1][0],9);
	    String str="";for (int i=0;i<beta.length;i++) str=str+" "+beta[i][0];
// add center coordinates to k array
	    double [][] k=new double [beta.length+2][1];
	    for (int i=0;i<beta.length;i++) k[i][0]=beta[i][0];
	    k[k.length-2][0]=centerX;
	    k[k.length-1][0]=centerY;	    
		return k;
}

   
  /**
   * Square root of the mean squared log residual; an empty point set gives 0/0, which is NaN.
   */
  private static double computeRms (double[][] points,
		  double[][] parameters, 
		  double x0, 
		  double y0) {
	  int num= points.length;
	  double s=0;
	  double d;
	  double dx,dy,r;
	  for (int i=0;i< num;i++){
		  dx=(points[i][0]-x0);
		  dy=(points[i][1]-y0);
		  r=parameters[1][0]*dx*dx +parameters[1][0]*dy*dy;
		  final double mod=parameters[0][0]+parameters[2][0]*points[i][0]+parameters[3][0]*points[i][1]
				  +Math.log(1.0/((1.0 +r/4.0)*(1.0 +r/4.0)));
		  d=points[i][2]-mod;
		  s+=(d*d);
	  }
	return Math.sqrt(s/num);
  }

  /**
   * Half the sum of squared log residuals, neither averaged nor rooted, so its change is
   * comparable to the predicted drop of the quadratic model.
   */
  private static double computeCost (double[][] points,
				 double[][] parameters, 
				 double x0, 
				 double y0) {
	  int num= points.length;
	  double s=0;
	  double d;
	  double dx,dy,r;
	  for (int i=0;i< num;i++){
		  dx=(points[i][0]-x0);
		  dy=(points[i][1]-y0);
		  r=parameters[1][0]*dx*dx +parameters[1][0]*dy*dy;
		  final double mod=parameters[0][0]+parameters[2][0]*points[i][0]+parameters[3][0]*points[i][1]
				  +Math.log(1.0/((1.0 +r/4.0)*(1.0 +r/4.0)));
		  d=points[i][2]-mod;
		  s+=(d*d);
	  }
			 return 0.5*s;
	  }

   /**
    * One log residual per point, in the order of points.
    */
   private static double[] computeResiduals (double[][] points,
		   	  double[][] parameters, 
		   	  double x0, 
		   	  double y0) {
	  int num= points.length;
	  double [] result = new double [num];
	  double dx,dy,r;
	  for (int i=0;i< num;i++){
		  dx=(points[i][0]-x0);
		  dy=(points[i][1]-y0);
		  r=parameters[1][0]*dx*dx +parameters[1][0]*dy*dy;
		  final double mod=parameters[0][0]+parameters[2][0]*points[i][0]+parameters[3][0]*points[i][1]
				  +Math.log(1.0/((1.0 +r/4.0)*(1.0 +r/4.0)));
		  result[i]=points[i][2]-mod;
      }
	  return result;
	  }
     
   @Override
   public void done() {
		 // get() rethrows a failure from doInBackground as ExecutionException, which is shown in a
		 // dialog; interruption and cancellation are dropped without notice.
		 try {
			 get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e0) {
				WorkerErrorDialog.showWorkerError(e0,
						new String ("ModelVignetteFunctionKangWeissNoGFLinearLP"));
			} catch (CancellationException e) {
			}
	        // The input arrays are released once the run ends; a SwingWorker executes only once,
	        // so they are not needed again.
	        data=null;  			
	        initialParams=null;  			
   		}
   
   @Override
   protected Object doInBackground() {
	   // Runs on the worker thread; returns the six-entry parameter array, or null when cancelled.
	   return fitModel();
   }
}
