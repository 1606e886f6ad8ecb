/*
 * Converts between rotation matrices and three Euler angles, and moves 3D points between the unit
 * sphere and the z=1 plane.
 */
package unnamed;

public class RotationMath
{
    
    public static double[] matrixToEuler
    (
        double[][] R,
        boolean transposed
    )
    {
        double[][] M;
        
        // When transposed is set, M comes from MatrixOperations.crossProductMatrix; otherwise M is
        // an element-by-element copy of R.
        if (transposed) M=MatrixOperations.crossProductMatrix(R);
        else
        {
            M=new double[R.length][R[0].length];
            for (int h=0; h<R.length; h++)
            {
                for (int v=0; v<R[0].length; v++)
                {
                    M[h][v]=R[h][v];
                }
            }
        }

        double[] angles=new double[3];

        // The angles come from asin(-M[2][1]), atan2(M[2][0], M[2][2]) and atan2(M[0][1],
        // M[1][1]), in radians.
        angles[0]=Math.asin(-M[2][1]);
        angles[1]=Math.atan2(M[2][0], M[2][2]);
        angles[2]=Math.atan2(M[0][1], M[1][1]);

        M=null;

        return angles;
    }
    
    
    public static double[][]	eulerToMatrix(double[] angles)
    {
    	double[][] Rx=new double[3][3];
    	
    	Rx[0][0]=1.;
    	
    	Rx[1][1]=Math.cos(angles[0]);
    	Rx[2][2]=Math.cos(angles[0]);
    	
    	Rx[1][2]= Math.sin(angles[0]);
    	Rx[2][1]=-Math.sin(angles[0]);
    	
    	double[][] Ry=new double[3][3];
    	
    	Ry[1][1]=1.;
    	
    	Ry[0][0]= Math.cos(angles[1]);
    	Ry[2][2]= Math.cos(angles[1]);
    	
    	Ry[0][2]=-Math.sin(angles[1]);
    	Ry[2][0]= Math.sin(angles[1]);
    	
    	double[][] Rz=new double[3][3];
    	
    	Rz[2][2]=1.;
    	
    	Rz[0][0]= Math.cos(angles[2]);
    	Rz[1][1]= Math.cos(angles[2]);
    	
    	Rz[0][1]= Math.sin(angles[2]);
    	Rz[1][0]=-Math.sin(angles[2]);
    	
    	// Rx and Ry are combined first, and then Rz is combined with that result.
    	double[][] R1=MatrixOperations.multiplyMatrices(Rx, Ry, false, false);
    	double[][] R=MatrixOperations.multiplyMatrices(Rz, R1, false, false);
    	Rx=null; Ry=null; Rz=null; R1=null;
    	
    	return R;
    }
    
    public static void toUnitVector
    (double[] xi, double[] q)
    {
        // Scales (x, y, 1) to unit length; for example, (0, 0) gives (0, 0, 1).
        double f=1./Math.sqrt(xi[0]*xi[0]+xi[1]*xi[1]+1.);

        q[0]=xi[0]*f;
        q[1]=xi[1]*f;
        q[2]=f;

        return;
    }
    
    public static void toPlane
    (double[] xi, double[] q)
    {
        // Divides by z, so z equal to 0 gives infinite or NaN coordinates.
        double r=1./xi[2];

        q[0]=xi[0]*r;
        q[1]=xi[1]*r;
        q[2]=1.0;

        return;
    }

}
