package unnamed;

public class SkyTransform
{
    // Maps pixel p through D and N onto the sphere; q receives longitude and latitude in degrees times sc
    public static void pixelToSky
    (
        double[][] D,
        double[][] N,
        double[][] M,
        double sc,
        double[] p,
        boolean ex,
        double[] q
    )
    {
        double l,b;
        double[] pi=new double[3], pp=new double[3];

        pi[0]=p[0];
        pi[1]=p[1];
        pi[2]=1.0;
        // toUnitVector treats the transformed point as a plane point with z of 1 and normalises it
        // onto the unit sphere.
        RotationMath.toUnitVector(MatrixOperations.multiplyVector(D, pi), pi);

        pp=MatrixOperations.multiplyVector(N, pi);

        // Axes are reordered before taking spherical angles; skyToPixel undoes this exact
        // permutation.
        pi[0]=pp[2];
        pi[1]=pp[0];
        pi[2]=-pp[1];

        pp[0]=Math.sqrt(pi[0]*pi[0]+pi[1]*pi[1]+pi[2]*pi[2]);
        pp[1]=Math.acos(pi[2]/pp[0]);
        pp[2]=Math.atan2(pi[1],pi[0]);

        l=pp[2];
        // acos gives a polar angle in [0, pi]; subtracting pi/2 turns it into a latitude in
        // [-pi/2, pi/2].
        b=pp[1]-0.5*Math.PI;
        pi=null; pp=null;

 	    q[0]=(l/(2.*Math.PI))*360d*sc;
 	    q[1]=(b/(Math.PI))*180d*sc;

        return;
     }
    
    // Maps longitude and latitude p (degrees times sc) through N and D back to pixel coordinates in q
    public static void skyToPixel
    (
        double[][] D,
        double[][] N,
        double[][] M,
        double sc,
        double[] p,
        boolean ex,
        double[] q
    )
    {
        double  l,b;
        
        double[] pi=new double[3], pp=new double[3];

 	    l=p[0]*2.*Math.PI/(360d*sc);
 	    b=p[1]*Math.PI/(180d*sc);

        pi[0]=1.;
        // Latitude is turned back into a polar angle, the inverse of the step in pixelToSky.
        pi[1]=b+Math.PI/2.;
        pi[2]=l;

        pp[0]=pi[0]*Math.sin(pi[1])*Math.cos(pi[2]);
        pp[1]=pi[0]*Math.sin(pi[1])*Math.sin(pi[2]);
        pp[2]=pi[0]*Math.cos(pi[1]);

        pi[0]=pp[1];
        pi[1]=-pp[2];
        pi[2]=pp[0];
        
        // Dividing by the third component projects back onto the z=1 plane; a point with zero
        // third component gives infinities.
        RotationMath.toPlane(MatrixOperations.multiplyVector(N, pi), pi);

        pi=MatrixOperations.multiplyVector(D,pi);
        q[0]=pi[0]; q[1]=pi[1];
        
        pi=null; pp=null;

        return;
    }
    
}
