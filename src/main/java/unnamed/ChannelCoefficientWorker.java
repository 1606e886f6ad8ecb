/*
 * Turns matched point sets for several images into three angle values per image on a SwingWorker
 * thread. For each image a homography from its points to its reference points is estimated and
 * normalized, then moved into the frame of transform as inverse(transform)·H·transform and passed
 * to RotationMath.matrixToEuler. Cancellation is tested between stages and yields null; done drops
 * the inputs, while the result stays available through get.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

public class ChannelCoefficientWorker extends SwingWorker {

	/**
	 * images[i] is paired with references[i], so references needs at least images.length entries.
	 */
	private double[][][] images;
	private double[][][] references;
	private double[][] transform;
	
	public ChannelCoefficientWorker(double[][][] images, double[][][] references, double[][] transform) {
		this.images = images;
		this.references = references;
		this.transform = transform;
	}
	
	protected double[] computeCoefficients() {
		
		if (isCancelled()) return null;
		
	    // Compute the inverse of the transformation matrix
	    double[][] InvR = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(transform).invert());
		
	    double[][] R2H = null;
	    double[][] Genie = null;
	    
	    // Three slots per image: with two images, image 1's values land at indices 3, 4 and 5.
	    double[] tempCoefficients = new double[images.length * 3];
	
    	if (isCancelled()) return null;
    	
	    for (int i = 0; i < images.length; i++) {
	    	
	        // Estimate homography matrix for the i-th image
	        if (isCancelled()) return null;
	        R2H = HomographyUtil.estimateHomography(images[i], references[i]);   
	        // transform it to normalized homogeneous coordinates 
	        R2H = MatrixOperations.normalizeHomogeneous(R2H); 
		
			if (isCancelled()) return null;
			
	        // back to normal *Ref* coordinate system 
	        Genie = MatrixOperations.multiplyMatrices(InvR, 
	        		MatrixOperations.multiplyMatrices(R2H,  transform, false, false),
	        		false, false);    
	        R2H = null;
	        
			double[] cameraAngle = RotationMath.matrixToEuler(Genie, true);
			
			Genie = null;
			
			if (isCancelled()) return null;
	        
			// coefficients as tempCoefficients 
	        tempCoefficients[i * 3 + 0] = cameraAngle[0];
	        tempCoefficients[i * 3 + 1] = cameraAngle[1];
	        tempCoefficients[i * 3 + 2] = cameraAngle[2];
	        
	        cameraAngle=null;
	    }
	    
	    R2H=null;
	    
	    if (isCancelled()) return null;


		return tempCoefficients;
		
	}
	
	
	@Override
	public void done() {
		
		images = null;
		references = null;
		transform = null;
	}
	
	
	@Override
	protected Object doInBackground(){
		
			return computeCoefficients();
		
	}

}
