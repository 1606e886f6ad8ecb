/*
 * Computes three angle values from a single pair of point sets on a SwingWorker thread. One
 * homography from samples to references is estimated, normalized and rewritten as
 * inverse(basisMatrix)·H·matrix, so the left and right factors come from two separate inputs, and
 * the product goes to RotationMath.matrixToEuler. Every cancellation check returns null, and done
 * clears all four inputs.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

public class ColorCoefficientWorker extends SwingWorker {

	private double[][] samples;
	private double[][] references;
	private double[][] matrix;
	private double[][] basisMatrix;
	
	public ColorCoefficientWorker(double[][] samples, double[][] references, double[][] matrix, double[][] basisMatrix) {
		this.samples = samples;
		this.references = references;
		this.matrix = matrix;
		this.basisMatrix = basisMatrix;
	}
	
	protected double[] computeCoefficients() {
		
		if (isCancelled()) return null;

		// Compute the inverse of the basis matrix
		double[][] InvR = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(basisMatrix).invert());
		
		if (isCancelled()) return null;

		// Estimate homography matrix
		double[][] R2H = HomographyUtil.estimateHomography(samples, references );   
	  
		if (isCancelled()) return null;

		// transform it to normalized homogeneous coordinates 
		R2H = MatrixOperations.normalizeHomogeneous(R2H); 

		// back to normal *Ref* coordinate system 
		double[][] Genie = MatrixOperations.multiplyMatrices(InvR,
				MatrixOperations.multiplyMatrices(R2H,  matrix, false, false),
				false, false);    

		R2H = null;

		if (isCancelled()) return null;

		double[] cameraAngle = RotationMath.matrixToEuler(Genie,  true);

		if (isCancelled()) return null;
		
		// coefficients to tempCoefficients 
		double[] tempCoefficients = new double[3];
		tempCoefficients[0] = cameraAngle[0];
		tempCoefficients[1] = cameraAngle[1];
		tempCoefficients[2] = cameraAngle[2];

		if (isCancelled()) return null;
		
		cameraAngle=null;
		
		return  tempCoefficients;
		
	}
	
	
	@Override
	public void done() {
		
		samples = null;
		references = null;
		matrix = null;
		basisMatrix = null;
		
	}
	
	
	@Override
	protected Object doInBackground(){
		
			return computeCoefficients();
		
	}

}
