package unnamed;

/**
 * Holds a lens distortion model as a flat coefficient array; the plain and per-point methods read
 * coeffs[0..15], the bounded method reads a second set in coeffs[16..31].
 */
public class DistortionMath 
{	
	/*
	 * { x_center, y_center, k0, k1, k2, k3, k4, k5, k6, r_scale, p1, p2, q1, q2, q3, q4 }
	 */
	public final static double[] 	DEFAULT_COEFFS = {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
	
	/*
	 * applyDistortion() maps a single point through a radial and tangential distortion model
	 * defined by coeffs[0..15]. If the radius scale coeffs[9] is zero, the point is copied unchanged.
	 */	
	public static void applyDistortion(double[] coeffs, double[] inputPoint, double[] outputPoint)
	{				
		double	dX, dY, R, rad_corr, xr, yr, px, py, px_corr, py_corr, transformed_x, transformed_y;		
		
		// A zero radius scale is the "no model" marker; it also keeps the divisions by coeffs[9]
		// below from producing infinities or NaN.
		if (coeffs[9] != 0.)
		{
			dX = inputPoint[0] - coeffs[0];
			dY = inputPoint[1] - coeffs[1];
			
			// R is the radius in units of coeffs[9]; for example dX=3, dY=4 and coeffs[9]=10 give
			// R=0.5.
			R = Math.sqrt(dX*dX + dY*dY) / coeffs[9];
			
			// radial correction
			rad_corr = coeffs[2] + coeffs[3]*R + coeffs[4]*R*R + coeffs[5]*R*R*R + coeffs[6]*R*R*R*R + coeffs[7]*R*R*R*R*R + coeffs[8]*R*R*R*R*R* R;
			// normalized x offset
			xr = dX / coeffs[9];
			// normalized y offset
			yr = dY / coeffs[9];
			
			// factor correction
			double factor_corr = (1. + coeffs[12]*R*R + coeffs[13]*R*R*R*R + coeffs[14]*R*R*R*R*R*R + coeffs[15]*R*R*R*R*R*R*R*R);
						
			// The tangential offset is computed on the normalized offsets but subtracted from the
			// unnormalized dX, so its scale follows the coefficients rather than coeffs[9].
			px = 2.*coeffs[10]*xr*yr + coeffs[11]*(R*R + 2.*xr*xr);
			// correct x with tangential correction factor ...  
			px_corr = px*factor_corr;
			
			// ... to get the transformed x!
			transformed_x = coeffs[0] + rad_corr*(dX - px_corr);
						
			py = coeffs[10]*(R*R + 2.*yr*yr) + 2.*coeffs[11]*xr*yr;
			// correct y with tangential correction factor ...
			py_corr = py*factor_corr;
			
			// ... to get the transformed y!
			transformed_y = coeffs[1] + rad_corr*(dY - py_corr);
									
			// Results go into a caller-supplied array, so outputPoint must hold at least two
			// elements; it may be the same array as inputPoint because both inputs are read before
			// either write.
			outputPoint[0] = transformed_x;
			outputPoint[1] = transformed_y;
		}	
		else { outputPoint[0] = inputPoint[0]; outputPoint[1] = inputPoint[1]; }
		
	}  // method applyDistortion
	
	
	/*
	 * applyDistortionToPoints() applies the same distortion as applyDistortion() to all points
	 * of a given set of points.
	 * 
	 * points are given as inputPoints[number of points][2] and written to outputPoints[number of points][2]
	 */	
	public static void applyDistortionToPoints(double[] coeffs, double[][] inputPoints, double[][] outputPoints)
	{				
		// Same formula as applyDistortion, repeated inline per point; a change to the model must
		// be made in both places.
		double	dX, dY, R, rad_corr, xr, yr, px, py, px_corr, py_corr, transformed_x, transformed_y;
		
		// outputPoints must have at least as many rows as inputPoints, each of length two; an
		// empty input writes nothing.
		for (int k=0; k<inputPoints.length; k++)
		{
			// With coeffs[9] zero every point is copied unchanged.
			if (coeffs[9] != 0.)
			{
				dX = inputPoints[k][0] - coeffs[0];
				dY = inputPoints[k][1] - coeffs[1];
				
				R = Math.sqrt(dX*dX + dY*dY) / coeffs[9];
				
				// radial correction
				rad_corr = coeffs[2] + coeffs[3]*R + coeffs[4]*R*R + coeffs[5]*R*R*R + coeffs[6]*R*R*R*R + coeffs[7]*R*R*R*R*R + coeffs[8]*R*R*R*R*R* R;
				// normalized x offset
				xr = dX / coeffs[9];
				// normalized y offset
				yr = dY / coeffs[9];
				
				// factor correction
				double factor_corr = (1.0 + coeffs[12]*R*R + coeffs[13]*R*R*R*R + coeffs[14]*R*R*R*R*R*R + coeffs[15]*R*R*R*R*R*R*R*R);
							
				px = 2.*coeffs[10]*xr*yr + coeffs[11]*(R*R + 2.*xr*xr);
				// correct x with tangential correction factor ...  
				px_corr = px*factor_corr;
				
				// ... to get the transformed x!
				transformed_x = coeffs[0] + rad_corr*(dX - px_corr);
							
				py = coeffs[10]*(R*R + 2.*yr*yr) + 2.*coeffs[11]*xr*yr;
				// correct y with tangential correction factor ...
				py_corr = py*factor_corr;
				
				// ... to get the transformed y!
				transformed_y = coeffs[1] + rad_corr*(dY - py_corr);
										
				outputPoints[k][0] = transformed_x;
				outputPoints[k][1] = transformed_y;
			}
			else { outputPoints[k][0] = inputPoints[k][0]; outputPoints[k][1] = inputPoints[k][1]; }
		}
		
	}  // method applyDistortionToPoints
	
	
	/*
	 * applyDistortionBounded() maps a single point through the second distortion model
	 * defined by coeffs[16..31]. If the radius scale coeffs[25] is zero, the point is copied unchanged.
	 * 
	 * If bounds { xMin, xMax, yMin, yMax } are given and the input point lies outside of them,
	 * the outputPoint is given the value "Double.MAX_VALUE".
	 */	
	public static void applyDistortionBounded(double[] coeffs, double[] inputPoint, double[] bounds, double[] outputPoint)
	{				
		// This mirrors applyDistortion with every index shifted by 16, so coeffs must hold at
		// least 32 values.
		double	dX, dY, R, radCorr, rX, rY, px, py, px_corr, py_corr, transformed_x, transformed_y;		
		
		// A zero coeffs[25] copies the point unchanged even when it lies outside the bounds.
		if (coeffs[25] != 0.)
		{
			if (bounds != null)
			{
				// The negated comparisons make the bounds inclusive, and a NaN coordinate passes
				// every test, so it is transformed instead of being marked out of range.
				if (!(inputPoint[0] < bounds[0]) && !(inputPoint[0] > bounds[1])
						   && !(inputPoint[1] < bounds[2]) && !(inputPoint[1] > bounds[3]))
				{
					dX = inputPoint[0] - coeffs[16];
					dY = inputPoint[1] - coeffs[17];
					
					R = Math.sqrt(dX*dX + dY*dY) / coeffs[25];
					
					// radial correction
					radCorr = coeffs[18] + coeffs[19]*R + coeffs[20]*R*R + coeffs[21]*R*R*R + coeffs[22]*R*R*R*R + coeffs[23]*R*R*R*R*R + coeffs[24]*R*R*R*R*R*R;
					// normalized x offset
					rX = dX / coeffs[25];
					// normalized y offset
					rY = dY / coeffs[25];
					
					// factor correction
					double factor_corr = (1. + coeffs[28]*R*R + coeffs[29]*R*R*R*R + coeffs[30]*R*R*R*R*R*R + coeffs[31]*R*R*R*R*R*R*R*R);
								
					px = 2.*coeffs[26]*rX*rY + coeffs[27]*(R*R + 2.*rX*rX);
					// correct x with tangential correction factor ...  
					px_corr = px*factor_corr;
					
					// ... to get the transformed x!
					transformed_x = coeffs[16] + radCorr*(dX - px_corr);
								
					py = coeffs[26]*(R*R + 2.*rY*rY) + 2.*coeffs[27]*rX*rY;
					// correct y with tangential correction factor ...
					py_corr = py*factor_corr;
					
					// ... to get the transformed y!
					transformed_y = coeffs[17] + radCorr*(dY - py_corr);
											
					outputPoint[0] = transformed_x;
					outputPoint[1] = transformed_y;
				}
				else { outputPoint[0] = Double.MAX_VALUE; outputPoint[1] = Double.MAX_VALUE; }
			}
			else
			{
				// Without bounds every point is transformed, whatever its position.
				dX = inputPoint[0] - coeffs[16];
				dY = inputPoint[1] - coeffs[17];
				
				R = Math.sqrt(dX*dX + dY*dY) / coeffs[25];
				
				// radial correction
				radCorr = coeffs[18] + coeffs[19]*R + coeffs[20]*R*R + coeffs[21]*R*R*R + coeffs[22]*R*R*R*R + coeffs[23]*R*R*R*R*R + coeffs[24]*R*R*R*R*R*R;
				// normalized x offset
				rX = dX / coeffs[25];
				// normalized y offset
				rY = dY / coeffs[25];
				
				// factor correction
				double factor_corr = (1. + coeffs[28]*R*R + coeffs[29]*R*R*R*R + coeffs[30]*R*R*R*R*R*R + coeffs[31]*R*R*R*R*R*R*R*R);
							
				px = 2.*coeffs[26]*rX*rY + coeffs[27]*(R*R + 2.*rX*rX);
				// correct x with tangential correction factor ...  
				px_corr = px*factor_corr;
				
				// ... to get the transformed x!
				transformed_x = coeffs[16] + radCorr*(dX - px_corr);
							
				py = coeffs[26]*(R*R + 2.*rY*rY) + 2.*coeffs[27]*rX*rY;
				// correct y with tangential correction factor ...
				py_corr = py*factor_corr;
				
				// ... to get the transformed y!
				transformed_y = coeffs[17] + radCorr*(dY - py_corr);
										
				outputPoint[0] = transformed_x;
				outputPoint[1] = transformed_y;
			}	
		}	
		else { outputPoint[0] = inputPoint[0]; outputPoint[1] = inputPoint[1]; }
		
	}  // method applyDistortionBounded
	
}  // class DistortionMath
