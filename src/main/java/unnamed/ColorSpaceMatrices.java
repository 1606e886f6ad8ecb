package unnamed;

public class ColorSpaceMatrices {

	public static double[][] forwardMatrix;
	public static double[][] inverseMatrix;


	/**
	 * Must run before any conversion; until then both matrices are null.
	 */
	public static void initMatrices() {
		forwardMatrix = new double[3][3];
		forwardMatrix[0][0] = 0.2125; //L(light) = CIE luminance
		forwardMatrix[0][1] = 0.7154;
		forwardMatrix[0][2] = 0.0721;
		forwardMatrix[1][0] = 1.0d ;  //C1(chrominance-1)
		forwardMatrix[1][1] = -0.5d;
		forwardMatrix[1][2] = -0.5d;
		forwardMatrix[2][0] = 0.0d;  //C2 (chrominance-2)
		forwardMatrix[2][1] = -Math.sqrt(3.0)/2.0d;
		forwardMatrix[2][2] = Math.sqrt(3.0)/2.0d;
		  inverseMatrix = MatrixOperations.invertMatrix(forwardMatrix);
	}


	/*
	   COLOR MATRIX REFERENCES
	             C1           C2
	   R        1.0          0.0
	   G       -0.5       -sqrt(3)/2
	   B       -0.5       sqrt(3)/2
   */

	public static double[] rgbToHcy(double[] rgb) {

            double[] xyz;
            double[] hcy = new double[6] ;
            double hue, chroma, luma;

            xyz = MatrixOperations.multiplyVector(forwardMatrix,  rgb);
            //first convert xyb to cylindrical coordinates
            chroma = Math.sqrt(  xyz[1]*xyz[1] + xyz[2]*xyz[2] );
            // The test is exact, so a tiny nonzero chroma still gets a hue.
            if (chroma == 0.0 ) { //Hue is undefined for achromatic
              hcy[0] = -1.0; //Hue returned for achromatic RG==B
              hcy[1] = 0.0; //Chroma is zero
              hcy[2] = xyz[0];
              hcy[3] = xyz[1];
              hcy[4] = xyz[2];
              hcy[5] = chroma;
              xyz = null;
              return hcy;
            };
            hue = Math.acos( (  xyz[1]/chroma) )/Math.PI*180.0d;
          // if C2 is positive then  subtract from 360 degrees
           // to get Hue angle in right hemisphere
          if (  xyz[2] > 0.0  )  {
        	     hue = 360.0d  - hue;
          }
            // Scales the circular chroma onto the hexagon: at a sector vertex (hue 0) the sine is
            // sqrt(3)/2 and luma equals chroma.
            luma =  2.0d
                    * chroma
                    * Math.sin (  ( 120.0d - (hue - ((double)60*  (int) Math.floor(  hue/60.0d )  ) )
                                ) / 180.0d * Math.PI )
                     / Math.sqrt(3.0d);
            hcy[0] = hue ;  //Hue value in 0 to 360 degrees
            hcy[1] = luma ; //Hexagonal chroma value
            hcy[2] = xyz[0] ; //Luminance component
            hcy[3] = xyz[1] ; //C1 chrominance component
            hcy[4] = xyz[2] ; //C2 chrominance component
            hcy[5] = chroma ; //Chroma for interpretation of the saturation

        return hcy ;
      }
}
