/*
 * Thin wrappers that pass matrix-vector and matrix-matrix products straight on to HomographyUtil
 * with the same arguments.
 */
package unnamed;

public class MatrixOps
{
    public static void multiplyMatrixVector
    (
        double[][] matrix,
        double[] vectorIn,
       double[] vectorOut
    )
  { 
        HomographyUtil.applyHomographyPoint(matrix, vectorIn, vectorOut);
    }
    
    public static void multiplyMatrices
  (
        double[][] matrix0,
        double[][] matrix1,
        double[][] matrixOut
    )
    {
        HomographyUtil.applyHomography(matrix0, matrix1, matrixOut);
    }

}
