/*
 * Static dense linear-algebra and array-copy helpers that take plain row-major double[][] arrays,
 * wrap them in EJML SimpleMatrix or DMatrixRMaj for inversion, SVD and multiplication, and copy
 * results back through simpleMatrixToArray or dmatrixToArray. Failures such as singular matrices,
 * SVD errors or mismatched sizes are reported by returning null rather than throwing, so callers
 * must check the result. Several helpers build on others: nullVectorAs3x3 on nullVector,
 * transformPoints on multiplyVector, crossProductMatrix on crossProduct and normalizeVector. No
 * state is kept between calls.
 */
package unnamed;

import talbeVik.ConsolePanel;
import org.ejml.data.DMatrixRMaj;

public class MatrixOperations
{
    /**
     * Returns v1 × v2, or null unless both vectors have exactly three entries. Example: (1,0,0) ×
     * (0,1,0) gives temp = (0·0−0·1, −(1·0−0·0), 1·1−0·0) = (0,0,1).
     */
    public static double[] crossProduct(double v1[] ,double v2[])
    {   
        boolean bad = (v1.length != 3) | (v2.length != 3);
        if(bad) return(null);
        
        double []temp = new double[3];
        
        temp[0] = v1[1]*v2[2] - v1[2]*v2[1];
        temp[1] = -(v1[0]*v2[2] - v1[2]*v2[0]);
        temp[2] = v1[0]*v2[1] - v1[1]*v2[0];
        
        return(temp);
    }
    
    /**
     * Computes the weighted left pseudo-inverse (AᵀWA)⁻¹AᵀW. For an m×n A, W must be m×m and the
     * result is n×m. A singular AᵀWA makes invert throw SingularMatrixException, which is turned
     * into a null return.
     */
    public static double[][] weightedPseudoInverse(double matrixA[][], double weight[][]) 
    {
        org.ejml.simple.SimpleMatrix A = new org.ejml.simple.SimpleMatrix(matrixA);
        org.ejml.simple.SimpleMatrix W = new org.ejml.simple.SimpleMatrix(weight);
        
        org.ejml.simple.SimpleMatrix At = A.transpose();
        org.ejml.simple.SimpleMatrix AtWA = At.mult (W.mult(A));
        org.ejml.simple.SimpleMatrix AtWAInverse;
        
        try
        {
        AtWAInverse = AtWA.invert(); 
        }
        catch(org.ejml.data.SingularMatrixException e) {return(null);}
        
        AtWA = null;
        org.ejml.simple.SimpleMatrix Apinv = AtWAInverse.mult(At.mult(W));
        
        AtWAInverse = null;
        At = null;
        W = null;
        double []res [] = simpleMatrixToArray(Apinv);
        Apinv = null;
        
        return(res);
    }
    
    /**
     * Computes the left pseudo-inverse (AᵀA)⁻¹Aᵀ, which needs linearly independent columns;
     * otherwise AᵀA is singular and null is returned. Example: A = [[1],[1]] gives AᵀA = [2],
     * inverse 0.5, result [[0.5, 0.5]].
     */
    public static double[][] pseudoInverse(double matrixA[][]) 
    {
        org.ejml.simple.SimpleMatrix A = new org.ejml.simple.SimpleMatrix(matrixA);
        org.ejml.simple.SimpleMatrix At = A.transpose();
        org.ejml.simple.SimpleMatrix AtA = At.mult (A);
        org.ejml.simple.SimpleMatrix AtAInverse;
        
        try
        {
        AtAInverse = AtA.invert(); 
        }
        catch(org.ejml.data.SingularMatrixException e) {return(null);}
        
        AtA = null;
        org.ejml.simple.SimpleMatrix Apinv = AtAInverse.mult(At);
        
        AtAInverse = null;
        At = null;
        double []res [] = simpleMatrixToArray(Apinv);
        Apinv = null;
        
        return(res);
    }
    
    /**
     * Returns the last column of V from the SVD of A, the right singular vector paired with the
     * smallest singular value. This is the unit vector x that minimises |Ax|, so it solves Ax = 0
     * when A is rank deficient. Any RuntimeException from the decomposition yields null.
     */
    public static double[] nullVector(double matrixA[][])
    {
        double []nullVector;
        org.ejml.data.DMatrixRMaj vect;
        org.ejml.simple.SimpleMatrix SA = new org.ejml.simple.SimpleMatrix(matrixA);
        
        org.ejml.simple.SimpleSVD svd;
        try
        {
            svd = SA.svd ();   
        }
        catch(RuntimeException e) {return(null);}
        
        SA = null;
        org.ejml.simple.SimpleMatrix SV = (org.ejml.simple.SimpleMatrix) svd.getV ();
        
        vect = SV.getMatrix();
        SV = null;
        svd = null;
        
        // V has one row per column of A, so the result has one entry per column of A.
        int rows = vect.getNumRows();
        nullVector = new double[rows];
        int lastCol = vect.getNumCols() - 1;
        
        for(int i = 0;i < rows; i++)
        {
            nullVector[i] = vect.get(i, lastCol); 
        }
        
        vect = null;
        
        return(nullVector);
    }
    
    /**
     * Reshapes the null vector row by row into 3×3: (h0..h8) becomes rows (h0,h1,h2), (h3,h4,h5),
     * (h6,h7,h8). A must have at least nine columns or indexing fails; any entries beyond the
     * ninth are ignored.
     */
    public static double[][] nullVectorAs3x3(double matrixA[][])
    {
        double []nullVect = nullVector(matrixA);
        
        if(nullVect == null) return(null);
        
        double [][]res = {{nullVect[0], nullVect[1], nullVect[2]}, 
                             {nullVect[3], nullVect[4], nullVect[5]},
                             {nullVect[6], nullVect[7], nullVect[8]}};
        
        nullVect = null;
        
        return(res);
        
    }
    /**
     * Each preallocated row is replaced by multiplyVector's result, so rows have matrix.length
     * entries, or are null when a point's length differs from the matrix's column count. With a
     * 3×3 matrix and 3-element homogeneous points, rows stay homogeneous, with no division by the
     * third coordinate.
     */
    public static double [][]transformPoints(double matrix[][] ,double points [][])
    {
        double [][]res = new double[points.length][2];
        
        for(int i = 0;i < points.length;i++)
        {
            res[i] = multiplyVector(matrix, points[i]);    
        }
        
        return(res);
    }
    
    public static double[][] simpleMatrixToArray(org.ejml.simple.SimpleMatrix M)
    {
        org.ejml.data.DMatrixRMaj ma = M.getMatrix();
        
        int cols = ma.getNumCols();
        int rows = ma.getNumRows();
        
        double [][]res = new double[rows][cols];
        
        for(int i = 0;i < rows;i++)
            for(int j = 0;j < cols;j++)
                res[i][j] = ma.get(i, j);
        
        ma = null;
        
        return(res);
    }
    
    public static double[][] dmatrixToArray(org.ejml.data.DMatrixRMaj M)
    {
        int cols = M.getNumCols();
        int rows = M.getNumRows();
        
        double [][]res = new double[rows][cols];
        
        for(int i = 0;i < rows;i++)
            for(int j = 0;j < cols;j++)
                res[i][j] = M.get(i, j);
        
        return(res);
    }
    
    /**
     * Flattens column by column, so "rows" holds the column count and "cols" the row count;
     * element (j,i) lands at i·numRows + j. Example: [[a,b,c],[d,e,f]] becomes a,d,b,e,c,f.
     */
    public static double[] toColumnMajorArray(org.ejml.simple.SimpleMatrix M)
    {
        org.ejml.data.DMatrixRMaj ma = M.getMatrix();
        
        int rows =  ma.getNumCols();
        int cols =  ma.getNumRows();
        
        double [] temp = new double[rows * cols];
        
        for(int i = 0;i < rows;i++)
        {
            int add = (i*cols);
            
            for(int j = 0;j < cols;j++)
                temp[j+add] = ma.get(j, i);

        }
        
        ma = null;
        
        return(temp);
    }
    
    /**
     * Shallow copy: a null input gives null, and the element objects are shared with the source
     * array.
     */
    public static Object []copyObjects(Object obj [])
    {    
        if(obj == null) return(null);
        
        Object []res = new Object[obj.length];
        System.arraycopy(obj, 0, res, 0, obj.length);
        
        return(res);
    }
    
    public static java.io.File []copyFiles(java.io.File obj [])
    {    
        if(obj == null) return(null);
        
        java.io.File []res = new java.io.File[obj.length];
        System.arraycopy(obj, 0, res, 0, obj.length);
        
        return(res);
    }
    
    public static double[] copyDoubles(double obj [])
    {    
        if(obj == null) return(null);
        
        double []res = new double[obj.length];
        System.arraycopy(obj, 0, res, 0, obj.length);
        
        return(res);
    }
    
    public static float[] copyFloats(float obj [])
    {    
        if(obj == null) return(null);
        
        float []res = new float[obj.length];
        System.arraycopy(obj, 0, res, 0, obj.length);
        
        return(res);
    }
    
    public static String []copyStrings(String obj [])
    {    
        if(obj == null) return(null);
        
        String []res = new String[obj.length];
        System.arraycopy(obj, 0, res, 0, obj.length);
        
        return(res);
    }
    
    /**
     * Each slab is replaced by copyObjects2D, so the outer array must be non-empty, and every slab
     * must be rectangular because its rows are sized from its first row; a longer row makes
     * arraycopy throw.
     */
    public static Object[][][] copyObjects3D(Object obj [][][])
    {
        if(obj == null) return(null);
        
        Object [][][]res = new Object[obj.length][obj[0].length][obj[0][0].length];
        
        for(int k = 0;k < obj.length;k++)
        {
            res[k] = copyObjects2D(obj[k]);    
        }
        
        return(res);
    }
    
    public static Object[][] copyObjects2D(Object obj [][])
    {
        if(obj == null) return(null);
        
        Object [][]res = new Object[obj.length][obj[0].length];
        
        for(int i = 0;i < obj.length;i++)
            System.arraycopy(obj[i], 0, res[i], 0, obj[i].length);
        
        return(res);
    }
    
    /**
     * Copies each row into rows sized from the first row, so the input must be non-empty and
     * rectangular.
     */
    public static double[][] copyDoubles2D(double obj [][])
    {
        if(obj == null) return(null);
        
        double [][]res = new double[obj.length][obj[0].length];
        
        for(int i = 0;i < obj.length;i++)
            System.arraycopy(obj[i], 0, res[i], 0, obj[i].length);
        
        return(res);
    }
    
    public static float[][] copyFloats2D(float obj [][])
    {
        if(obj == null) return(null);
        
        float [][]res = new float[obj.length][obj[0].length];
        
        for(int i = 0;i < obj.length;i++)
            System.arraycopy(obj[i], 0, res[i], 0, obj[i].length);
        
        return(res);
    }
    
    /**
     * Output dimensions come from the first row, so the input must be rectangular. Example: a 2×3
     * input gives a 3×2 result with temp[c][r] = mat[r][c].
     */
    public static double [][]transpose(double mat [][])
    {
        if(mat == null) return(null);
        
        int rows = mat.length;
        int cols = mat[0].length;
        
        double [][]temp = new double[cols][rows];
        
        for(int r = 0;r < rows;r++)
            for(int c = 0;c < cols;c++)
                temp[c][r] = mat[r][c];
        
        return(temp);
    }
    
    /**
     * multInner forms AᵀA, which is n×n for an input with n columns.
     */
    private static double[][] gramMatrix(double [][]mat)
    {
        org.ejml.data.DMatrixRMaj a = new DMatrixRMaj(mat);
        org.ejml.data.DMatrixRMaj gram = new DMatrixRMaj(new double [mat[0].length][mat[0].length]);
            
        org.ejml.dense.row.CommonOps_DDRM.multInner(a, gram);
        
        a = null;
        double [][]res = dmatrixToArray(gram);
        gram = null;
        
        return(res);
    }
    
    /**
     * multOuter forms AAᵀ, which is m×m for an input with m rows.
     */
    private static double[][] outerGramMatrix(double [][]mat)
    {
        org.ejml.data.DMatrixRMaj a = new DMatrixRMaj(mat);
        org.ejml.data.DMatrixRMaj gram = new DMatrixRMaj(new double [mat.length][mat.length]);
            
        org.ejml.dense.row.CommonOps_DDRM.multOuter(a, gram);
        
        a = null;
        double [][]res = dmatrixToArray(gram);
        gram = null;
        
        return(res);
    }
    
    /**
     * The result is sized rows of mat by columns of mat2; multiplyMatrices checks that the inner
     * dimensions agree before calling this.
     */
    private static double[][] multiply(double []mat[], double []mat2[]) 
    {
        org.ejml.data.DMatrixRMaj a = new DMatrixRMaj(mat);
        org.ejml.data.DMatrixRMaj b = new DMatrixRMaj(mat2);
        org.ejml.data.DMatrixRMaj c = new DMatrixRMaj(new double [mat.length][mat2[0].length]);
        
        org.ejml.dense.row.CommonOps_DDRM.mult(a, b, c);
        a = null;
        b = null;
        
        double [][]res = dmatrixToArray(c);
        c = null;
        
        return(res);
    }
    
    /**
     * Flags choose the product: both set gives null; gram returns matᵀmat and outerGram returns
     * mat·matᵀ, each ignoring mat2. Otherwise mat·mat2 is formed if the inner sizes agree, so 2×3
     * times 3×4 gives 2×4, while 2×3 times 2×3 logs a message to ConsolePanel and returns null.
     */
    public static double[][] multiplyMatrices(double mat[][], double mat2[][], boolean gram, boolean outerGram)
    {
        if(gram && outerGram) return(null);
        
        if(gram)
            return(gramMatrix(mat));
        
        if(outerGram)
            return(outerGramMatrix(mat));
        
        if(mat[0].length == mat2.length)
            return(multiply(mat, mat2));
        else
        {
            ConsolePanel.writeLine("MatrixOperations: Matrix multiplication not possible, dimensions are not compatible");
            return(null);
        }
    }
    
    /**
     * Only the first row's length is checked against the vector, and null is returned on a
     * mismatch. Example: [[1,2],[3,4]]·(1,1) = (3,7).
     */
    public static double []multiplyVector(double []mat[], double []vect)
    {
        int rows, cols;
        rows = mat.length;
        double [] res = new double[rows];
        
        cols = mat[0].length;
        
        if(cols != vect.length) return(null);
        
        for(int i = 0;i < rows;i++)
        {
            res[i] = 0;
            for(int j = 0;j < cols;j++)
                res[i] += mat[i][j]*vect[j]; 
        }
        
        return(res);
    }
    
    public static double[][] normalizeHomogeneous(double mat[][])
    {
        double [][]normHmg = new double[3][3];
        
        double fact = 1/mat[2][2];
                
        for(int i = 0;i < mat.length;i++)
            for(int j = 0;j < mat[0].length;j++)
                normHmg[i][j] = mat[i][j] * fact;
        
        return(normHmg);
    }
    
    /**
     * Builds a matrix whose columns are the normalised c2×c3, the normalised c3×c1 and the
     * normalised c3, where c1..c3 are the input columns; null or non-3×3 input gives null.
     * Example: the identity yields (1,0,0), (0,1,0), (0,0,1), so it maps to itself.
     */
    public static double[][] crossProductMatrix(double mat[][])
    {
        double [][]vMat;
        double [] v1, v2, v3, cp1, cp2, cp3;
        
        if(mat == null) return(null);
        
        if(mat.length != 3 || mat[0].length != 3) return(null);
        
        // Columns are copied into fresh arrays because normalizeVector works in place and must not
        // alter mat.
        v1 = new double[3];
        v1[0] = mat[0][0];
        v1[1] = mat[1][0];
        v1[2] = mat[2][0];
        
        v2 = new double[3];
        v2[0] = mat[0][1];
        v2[1] = mat[1][1];
        v2[2] = mat[2][1];
        
        v3 = new double[3];
        v3[0] = mat[0][2];
        v3[1] = mat[1][2];
        v3[2] = mat[2][2];
        
        cp1 = normalizeVector(crossProduct(v2, v3));
        cp2 = normalizeVector(crossProduct(v3, v1));
        // v3 is normalised in place only here, after both cross products have used it.
        cp3 = normalizeVector(v3);
        v1 = null;
        v2 = null;
        v3 = null;
        
        vMat = new double[3][3];
        
        vMat[0][0] = cp1[0];
        vMat[1][0] = cp1[1];
        vMat[2][0] = cp1[2];
    
        vMat[0][1] = cp2[0];
        vMat[1][1] = cp2[1];
        vMat[2][1] = cp2[2];
        
        vMat[0][2] = cp3[0];
        vMat[1][2] = cp3[1];
        vMat[2][2] = cp3[2];
        
        cp1 = null;
        cp2 = null;
        cp3 = null;
        
        return(vMat);
    }
    
     /**
      * Divides the array in place by its Euclidean length and returns the same array. A zero
      * vector gives NaN entries.
      */
     private static double[] normalizeVector(double [] vect)
     {
         double vLength = 0;
         
         for(int i = 0;i < vect.length; i++)
             vLength += vect[i]*vect[i];
         
         vLength = Math.sqrt(vLength);
         
         for(int i = 0;i < vect.length; i++)
             vect[i] /= vLength;
         
         return(vect);
     }
     
     /**
      * Relies on Java's zero initialisation for the off-diagonal entries; dim 0 yields an empty
      * array.
      */
     public static double[][] identityMatrix(int dim)
     {
         double [][]mat = new double[dim][dim];
         
         for(int i = 0;i < dim;i++)
             mat[i][i] = 1;
         
         return(mat);
     }
     
     /**
      * Returns null for null input, for non-square input (judged from the first row), or when
      * CommonOps_DDRM.invert reports a singular matrix by returning false.
      */
     public static double[][] invertMatrix(double [][]mat)
     {
         if(mat == null) return(null);
         
         if(mat.length != mat[0].length) return(null);
         
         org.ejml.data.DMatrixRMaj MG = new DMatrixRMaj(mat);
            
         DMatrixRMaj MGInvert = new DMatrixRMaj(new double [mat.length][mat.length]);
         
         if(!org.ejml.dense.row.CommonOps_DDRM.invert(MG, MGInvert))
             return(null);
         
         MG = null;
         
         double [][]res = dmatrixToArray(MGInvert);
         MGInvert = null;
         
         return(res);
     }
}
