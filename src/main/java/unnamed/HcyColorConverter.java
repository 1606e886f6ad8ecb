/*
 * Turns HCY values in the six-element layout from ColorSpaceMatrices.rgbToHcy back into display
 * RGB through ColorSpaceMatrices.inverseMatrix. hcyToRgb rebuilds C1 and C2 from hue and hexagonal
 * chroma, while xyzToRgb reuses the stored components. Both clamp each channel into
 * 0..maximumDisplayValue.
 */
package unnamed;

public class HcyColorConverter {

	//clamp value for given color product
	private static double clampTo(double rgbval, double maximumSampleValue) {
		if (rgbval > maximumSampleValue) rgbval = maximumSampleValue;
		else if (rgbval < 0.0d) rgbval = 0.0d;
		return rgbval;
	};

  //conversion from HCY color space to display-RGB color space
	public static double[] hcyToRgb( double[] HueChromaLuminance, double maximumDisplayValue ){
		  double[] rgb;
		  double[] xyz = new double[3];
		  double sqrt3 = Math.sqrt(3.0d);
		  // inverseMatrix is only assigned by ColorSpaceMatrices.initMatrices, so that must have
		  // run before any conversion here.
		  double[][] invTransform = ColorSpaceMatrices.inverseMatrix;
		  // A hue of -1 is the achromatic marker written by rgbToHcy, so only luminance is kept
		  // and both chrominance components are zero.
		  if(  HueChromaLuminance[0] == -1.0d) {
		    xyz[0] = HueChromaLuminance[2] ;
		    xyz[1] = 0.0d ;
		    xyz[2] = 0.0d ;
		    rgb = MatrixOperations.multiplyVector(invTransform, xyz) ;
		    xyz = null;
		    rgb[0] = clampTo( rgb[0], maximumDisplayValue) ;
		    rgb[1] = clampTo( rgb[1], maximumDisplayValue) ;
		    rgb[2] = clampTo( rgb[2], maximumDisplayValue) ;
		    return rgb;
		  }

		  // This is 120 degrees minus the hue's offset within its 60-degree sector, in radians:
		  // hue 90 gives 120-30 = 90 degrees, so its sine is 1.
		  double angle = (120.0d - (HueChromaLuminance[0] -(double) (
		              ((int)Math.floor( HueChromaLuminance[0]/60.0d
		                                    )) * 60)
		          )  )/180.0d * Math.PI;
		  // Inverts rgbToHcy's hexagonal chroma formula to recover radial chroma: at hue 90,
		  // hexagonal chroma 1 gives sqrt(3)/2, about 0.866.
		  double C2= (sqrt3*HueChromaLuminance[1])/(2*Math.sin(angle)) ;
		  double angleHue = HueChromaLuminance[0]/180D * Math.PI ;
		  xyz[0] = HueChromaLuminance[2];
		  xyz[1] = C2 * (Math.cos(angleHue));
		  // The negative sine matches rgbToHcy, where hues above 180 come from a positive C2.
		  xyz[2] = -C2 * ( Math.sin (angleHue));
		  rgb = MatrixOperations.multiplyVector(invTransform, xyz);
		  xyz = null;
		  rgb[0] = clampTo( rgb[0], maximumDisplayValue) ;
		  rgb[1] = clampTo( rgb[1], maximumDisplayValue) ;
		  rgb[2] = clampTo( rgb[2], maximumDisplayValue) ;
		  return rgb;
	};

  //conversion from the luminance and chrominance components of an HCY result to display-RGB color space
	public static double[] xyzToRgb( double[] xyClusterMatch, double maximumDisplayValue ){
		  double[] rgb;
		  double[] xyz = new double[3];
		  double[][] invTransform = ColorSpaceMatrices.inverseMatrix;

		  // Indices 2 to 4 hold luminance, C1 and C2 in rgbToHcy's layout, so no hue trigonometry
		  // is needed.
		  xyz[0] = xyClusterMatch[2] ;
		  xyz[1] = xyClusterMatch[3];
		  xyz[2] = xyClusterMatch[4];
		  rgb = MatrixOperations.multiplyVector(invTransform, xyz) ;
		  xyz = null;
		  rgb[0] = clampTo( rgb[0], maximumDisplayValue) ;
		  rgb[1] = clampTo( rgb[1], maximumDisplayValue) ;
		  rgb[2] = clampTo( rgb[2], maximumDisplayValue) ;
		  return rgb;
	};
}
