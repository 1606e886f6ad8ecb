/*
 * Moves 2D points radially about a center by a polynomial factor in their normalized distance from
 * it. The parameter array holds the center at 0 and 1, coefficients at 2 to 8 for powers zero to
 * six, and the radius divisor at 9. A zero divisor copies points through unchanged. The bounded
 * method reads the same layout shifted by ten, at indices 10 to 19. Every method writes into
 * caller-supplied output arrays.
 */
package unnamed;

/**
 * class used for the distortion correction and the lens correction
 */
public class LensDistortion {
    /**
     * Scale 1 with zero divisor, so distortPoint copies points unchanged.
     */
    public static final double IDENTITY_PARAMS[] = new double[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0}; // no modificatin in the picture

    public static void distortPoint(double p[],double pnt[],double out[]){
        if(p[9]!=0)
        {
            double x = pnt[0]-p[0];
            double y = pnt[1]-p[1];
            // Despite its name, r2 is the plain distance divided by p[9]; for x=3, y=4, p[9]=5 it
            // is 1, so coef is the sum of p[2] through p[8].
            double r2 = (Math.sqrt(x*x+y*y))/p[9];
            double coef = p[2] + p[3]*r2 + p[4]*r2*r2+p[5]*r2*r2*r2+p[6]*r2*r2*r2*r2+p[7]*r2*r2*r2*r2*r2+
                    p[8]*r2*r2*r2*r2*r2*r2;
            // The offset is scaled by coef and re-added to the center, so coef=1 leaves the point
            // unchanged.
            out[0] = p[0]+coef*x ;
            out[1] = p[1]+coef*y ;

        }else{
            out[0]=pnt[0];
            out[1]=pnt[1];
            return;
        }    }

    /**
     * Same math per row as distortPoint; out needs at least pnt.length rows, each of length two or
     * more.
     */
    public static void distortPoints(double p[],double pnt[][],double out[][]){
        for(int i=0;i<pnt.length;i++)
        {
            if(p[9]!=0)
            {
                double x = pnt[i][0]-p[0];
                double y = pnt[i][1]-p[1];
                double r2 = (Math.sqrt(x*x+y*y))/p[9];
                double coef = p[2] + p[3]*r2 + p[4]*r2*r2+ p[5]*r2*r2*r2+ p[6]*r2*r2*r2*r2+ p[7]*r2*r2*r2*r2*r2+p[8]*r2*r2*r2*r2*r2*r2;
                out[i][0] = p[0]+coef*x ;
                out[i][1] = p[1]+coef*y ;

            }else{
                out[i][0]=pnt[i][0];
                out[i][1]=pnt[i][1];
                continue;
            }
        }
    }
    public static void  distortPointBounded(double params[],double pnt[],double bounds[],double out[])
    {
        // Requires at least twenty parameters, since indices 10 to 19 hold the center,
        // coefficients and divisor.
        if(params[19]!=0){
            if(bounds!=null){
                // points outside the bounds map to Double.MAX_VALUE
                if(pnt[0]<bounds[0]||pnt[0]>bounds[1]||pnt[1]<bounds[2]||pnt[1]>bounds[3])
                {
                    out[0]=Double.MAX_VALUE;
                    out[1]=Double.MAX_VALUE;
                    return;
                }
                // The check above reads bounds as min x, max x, min y, max y.
                double x = pnt[0]-params[10];
                double y = pnt[1]-params[11];
                double r2 = (Math.sqrt(x*x+y*y))/params[19];
                double coef = params[12] + params[13]*r2 + params[14]*r2*r2+ params[15]*r2*r2*r2+ params[16]*r2*r2*r2*r2+ params[17]*r2*r2*r2*r2*r2+params[18]*r2*r2*r2*r2*r2*r2;
                out[0] = params[10]+coef*x ;
                out[1] = params[11]+coef*y ;
            }
            else{
                double x = pnt[0]-params[10];
                double y = pnt[1]-params[11];
                double r2 = (Math.sqrt(x*x+y*y))/params[19];
                double coef = params[12] + params[13]*r2 + params[14]*r2*r2+ params[15]*r2*r2*r2+ params[16]*r2*r2*r2*r2+ params[17]*r2*r2*r2*r2*r2+params[18]*r2*r2*r2*r2*r2*r2;
                out[0] = params[10]+coef*x ;
                out[1] = params[11]+coef*y ;

            }

        }
        else{
            out[0]=pnt[0];
            out[1]=pnt[1];
            return;
        }
    }
}
