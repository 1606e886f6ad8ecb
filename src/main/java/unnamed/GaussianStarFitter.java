/*
 * Fits two-dimensional Gaussian profiles to a list of points in a background SwingWorker, and can
 * then filter the fitted results for outliers. doInBackground calls fitAll. fitAll splits the
 * point indices into chunks of 1024 and submits one GaussianStarFitter2 task per index to a shared
 * executor. It then polls each task until it is done and stores the task's Object[] result at that
 * index. When outlier removal was requested and there are at least 400 points, the whole result
 * array goes to an OutlierRemovalWorker on a second executor. The static helpers compute a
 * squared-value centroid on an optionally box-smoothed grid and run trust-region least-squares
 * fits of rotated, axis-aligned or circular Gaussians.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs as a raw SwingWorker whose result is the Object[][] built by fitAll, or null when the run
 * is cancelled or interrupted. The fields without a modifier are package-visible, so classes in
 * the same package can read them through the instance passed to each task.
 */
public class GaussianStarFitter extends SwingWorker{
    /**
     * Input points, one fit task per entry. fitAll sizes its result array from this length, and
     * done sets the field to null.
     */
    double[][] points;
    int kernelSize;
    int border;
    /**
     * Holds what MatrixOperations.copyDoubles returns for the caller's start parameters; done sets
     * it to null after the run.
     */
    double[] startParams;
    int iterations;
    /**
     * Private and changed by fitAll, which turns it off for fewer than 400 points, so after a run
     * the flag can differ from the constructor argument.
     */
    private boolean removeOutliers;
    /**
     * Box kernel built once in the constructor from order; kernelLength caches its first dimension
     * so callers need not read kernel.length again.
     */
    double[][] kernel;
    int order;
    int kernelLength;
    /**
     * Only stores its arguments and builds the kernel; no fitting starts until the worker is
     * executed and doInBackground runs.
     */
    public GaussianStarFitter(double[][] points, double[] startParams, int kernelSize, int border, int iterations, boolean removeOutliers){
        this.points=points;
        this.kernelSize=kernelSize;
        this.border=border;
        this.startParams=MatrixOperations.copyDoubles(startParams);
        this.iterations=iterations;
        this.removeOutliers=removeOutliers;
        // order is fixed at 1, so every instance asks BoxKernelFactory for the same kernel.
        order=1;
        kernel=BoxKernelFactory.createBoxKernel(order);
        kernelLength=kernel.length;
    }
    /**
     * Returns one Object[] per point in input order, or null if the worker is cancelled or its
     * thread is interrupted while waiting. An entry stays null when its task threw or was
     * cancelled. Work goes out one chunk at a time, and cancellation is checked before each chunk
     * and after each collected result.
     */
    protected Object[][] fitAll() {
        int NUMBER_OF_PARTITIONS = 1;
        int pointLength = points.length;
        //if there are not enough points to reach the threshold, don't try to remove outliers
        if (pointLength < 400)
            removeOutliers = false;
        // One slot per point, filled by index as results are collected; slots never reached
        // because of an early return are simply abandoned with the array.
        Object[][] matchedPoints = new Object[points.length][];
        // With one partition the chunk size is 1024. For 2500 points the chunks start at 0, 1024
        // and 2048, and the last one holds 452 points.
        int workUnit = 1024 / NUMBER_OF_PARTITIONS;
        GaussianStarFitter2[] fits;
        for (int i = 0; i < pointLength; i += workUnit) {
            int len = workUnit;
            // Shortens the final chunk so i+j never passes the last index of points.
            if ( i+len > pointLength ){
                len = pointLength - i;
            }
            // Checked before any task of a chunk is submitted, so a cancel between chunks stops
            // further submissions.
            if (this.isCancelled() ){
                return null;
            }
            fits = new GaussianStarFitter2[len];
            for (int j = 0; j < len; j++) {
                // Each task receives this fitter and the global index i+j, which is also the slot
                // where its result is stored.
                fits[j] = new GaussianStarFitter2(this, i+j);
                // Submitted to the shared executor TalbeVik.executor; how many tasks run at once
                // depends on that executor, not on this loop.
                TalbeVik.executor.submit(fits[j]);
            }
            for (int j = 0; j < len; j++) {
                // Polls instead of blocking in get, sleeping 5 ms between checks. Results are
                // collected in submission order, so a slow early task holds back collection of
                // later ones even if they have finished.
                while (!fits[j].isDone()) {
                    try {
                        java.lang.Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        // An interrupt while waiting cancels every task of this chunk that is
                        // still referenced and abandons the whole run, discarding results already
                        // gathered.
                        for (int k = 0; k < fits.length; k++){
                            if (fits[k] != null){
                                fits[k].cancel(true);
                                fits[k] = null;
                            }
                        }
                        return null;
                    }
                }
                // Reset first so the slot is null if get throws.
                matchedPoints[i+j] = null;
                try {
                    matchedPoints[i+j] = (Object[]) fits[j].get();
                } catch (InterruptedException ex) {
                    //nothing to report
                } catch (ExecutionException ex){
                    // A task failure is shown in a dialog, and the run goes on with a null entry
                    // for that point.
                    WorkerErrorDialog.showWorkerError(ex, "GeneralGaussianStarAnalyser");
                } catch (java.util.concurrent.CancellationException ex) {
                    //if it's been cancelled, it will end when we check isCancelled again
                }
                fits[j] = null; //dereferencing for the garbage collector
                // Checked after every collected result. On cancellation the remaining tasks of the
                // chunk are cancelled with interruption and null is returned.
                if (this.isCancelled()){
                    for (int k = 0; k < fits.length; k++){
                        if (fits[k] != null){
                            fits[k].cancel(true);
                            fits[k] = null;
                        }
                    }
                    return null;
                }
            }
            // Cancels any task of the chunk still referenced before the next chunk starts; entries
            // already collected were set to null above.
            for (int k = 0; k < fits.length; k++) {
                if (fits[k] != null) {
                    fits[k].cancel(true);
                    fits[k] = null;
                }
            }
            fits = null; //dereference for the garbage collector
        }
        Object[][] returnThese = null;
        // Outlier removal, when still enabled, runs as a separate task and receives the full
        // result array, including any null entries.
        if (removeOutliers){
            OutlierRemovalWorker runRemoveOutliers = new OutlierRemovalWorker(this, matchedPoints);
            // Runs on WorkerPools.outlierExecutor, an executor separate from the one used for the
            // per-point fits.
            WorkerPools.outlierExecutor.submit(runRemoveOutliers);
            // Polled every 50 ms; an interrupt cancels the removal task and ends the run with
            // null.
            while (!runRemoveOutliers.isDone()) {
                try {
                    java.lang.Thread.sleep(50);
                } catch (InterruptedException ex) {
                    runRemoveOutliers.cancel(true);
                    runRemoveOutliers = null;
                    return null;
                }
            }
            try {
                // The removal task's result, cast to Object[][], is what the run returns in place
                // of the per-point array.
                returnThese = (Object[][]) runRemoveOutliers.get();
            } catch (InterruptedException ex) {
                // Any failure to obtain the removal result cancels this worker itself, so the
                // isCancelled check below returns null rather than falling back to unfiltered
                // results.
                this.cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, "OutlierRemoval");
                this.cancel(true);
            } catch (CancellationException ex) {
                this.cancel(true);
            }
            runRemoveOutliers = null; //for garbage collector
            if (this.isCancelled()){
                return null;
            }
        }
        else
            returnThese = matchedPoints;
        matchedPoints = null;   //dereference it for the garbage collector
        return returnThese;
    }

    /**
     * SwingWorker calls this on the event dispatch thread once doInBackground ends or the worker
     * is cancelled. The get call only brings out an exception from the background run, which is
     * shown in a dialog; the result is not used here.
     */
    @Override
    public void done() {
        try {
            this.get();
        }
        catch (InterruptedException ex) {
            //nothing to report
        }
        catch (ExecutionException ex){
            WorkerErrorDialog.showWorkerError(ex, "StarAnalyser");
        }
        catch (java.util.concurrent.CancellationException ex){
            //ignore
        }
        // Cleared after every run, whether it succeeded, failed or was cancelled, so nothing may
        // read points or startParams through this instance afterwards.
        points=null;
        startParams=null; //dereference for the garbage collector
    }
    /**
     * Estimates the peak position as the centroid of the squared positive values of a square grid.
     * It writes the first-index coordinate into results[1][0] and the second into results[2][0],
     * and returns the same array. Squaring weights bright cells more heavily, and non-positive
     * cells are skipped. When smooth is set, convolve writes the smoothed values into data itself,
     * so the caller's grid changes. The loops read data.length rows and columns.
     */
    static double[][] computeCentroid(double[][] data,double[][] results, int kernelSize,int len,boolean smooth,double[][] kernel,int kernelLength,int border){
        int fitLen=data.length;
        double[][] newData;
        if (smooth){ //smooth
            newData=convolve(data, len,kernel,kernelLength,border);
        }
        else{
            newData=data;
        }
        double sumTotal=0;
        double xSumTotal=0;
        double ySumTotal=0;
        double addVal;
        for (int x=0;x<fitLen;x++){
            for (int y=0;y<fitLen;y++){
                if (newData[x][y]>0){
                    addVal=newData[x][y]*newData[x][y];
                    sumTotal+=addVal;
                    // Indices are shifted by one before weighting, and the one is subtracted back
                    // below, so the shift cancels and kernelSize moves the origin. Example: a
                    // single positive cell of value 2 at [3][2] with kernelSize 1 gives sumTotal
                    // 4, xSumTotal 16 and ySumTotal 12, so the centroid is (4-1-1, 3-1-1) = (2,
                    // 1).
                    xSumTotal+=addVal*(x+1d);
                    ySumTotal+=addVal*(y+1d);
                }
            }
        }
        // If no cell is positive, sumTotal stays 0 and both coordinates become 0/0, which is NaN.
        double xCentroid=(xSumTotal/sumTotal)-1-kernelSize;
        double yCentroid=(ySumTotal/sumTotal)-1-kernelSize;
        results[1][0]=xCentroid;
        results[2][0]=yCentroid;
        return results;
    }

    /**
     * Smooths the top-left len by len block of data with the kernel and writes each result back
     * into data, which it also returns. Neighbours are read from the array
     * MatrixOperations.copyDoubles2D returns, taken before any cell is written. Kernel cell [i][j]
     * is applied at offset (i-border, j-border), so border acts as the kernel's centre index.
     * Interior cells reach kernelLength-1-border cells ahead, which stays in range only when
     * kernelLength is at most 2*border+1.
     */
    private static double[][] convolve(double[][] data, int len, double[][] kernel, int kernelLength,int border){
        double[][] origData=MatrixOperations.copyDoubles2D(data);
        int colXCount, colYCount;
        double addVal;
        int xPos;
        int yPos;
        for (int x=0;x<len;x++){
            for (int y=0;y<len;y++){
                // Cells within border of any edge take the edge path. Example: with a 3 by 3
                // kernel of equal weights w and border 1, cell [0][0] adds four products and
                // divides by 4w, giving the plain mean of its four in-range neighbours.
                if (x<border || x>=len-border || y<border || y>=len-border){
                    //near the edge: only use the kernel cells inside the data and normalise by their weight
                    addVal=0;
                    double sum=0;
                    for (int i=0; i<kernelLength; i++){
                        for (int j=0;j<kernelLength;j++){
                            xPos=x+(i-border);
                            yPos=y+(j-border);
                            if (xPos>=0 && xPos<len && yPos>=0 && yPos<len){
                                addVal+=kernel[i][j]*origData[xPos][yPos];
                                sum+=kernel[i][j];
                            }
                        }
                    }
                    addVal=addVal/(sum);
                    data[x][y]=addVal;
                }
                else{
                    // Interior cells sum the full kernel without dividing by its weight, so their
                    // scale matches the edge cells only when the kernel weights add up to 1.
                    addVal=0;
                    for (int i=0; i<kernelLength; i++){
                        for (int j=0;j<kernelLength;j++){
                            xPos=x+(i-border);
                            yPos=y+(j-border);
                            colXCount = xPos;
                            colYCount = yPos;
                            addVal+=kernel[i][j]*origData[colXCount][colYCount];
                        }
                    }
                    data[x][y]=addVal;
                }
            }
        }
        origData=null;  //dereference for the garbage collector
        return data;
    }
    /**
     * Fits A*exp(-(a*dx^2 + b*dx*dy + c*dy^2)) to rows of data laid out as {x, y, value}. dx and
     * dy are measured from the fitted centre, and a, b, c come from the angle theta and two
     * variances in the usual rotated-Gaussian form. Returns {a 6 by 1 column (amplitude, x, y,
     * theta, x variance, y variance), final RMS, stopping iteration, data}, or null when no
     * stopping rule fires in time. origParams needs at least 18 entries.
     */
    static Object[] fitIt(double[][] data, double[] origParams){
        int PARAMS_LENGTH=6;
        double[][] params=new double[PARAMS_LENGTH][1];
        // Starting amplitude is origParams[3] minus origParams[6]. It also scales the amplitude
        // step if the amplitude ever lands exactly on 0.
        double initAmplitude = (origParams[3]-origParams[6]);
        params[0][0] = initAmplitude; //amplitude
        // Centre and angle start at 0.01 rather than 0, so their first relative step is 0.01 times
        // 1e-5, or 1e-7. The fallback steps below only matter if a value later becomes exactly 0.
        double initX = 0.01;
        params[1][0] = initX; //x centroid
        double initY = 0.01;
        params[2][0] = initY; //y centroid
        double initTheta = 0.01;
        params[3][0] = initTheta; //theta, in radians

        //variance along x
        double initSigmaX = (origParams[16]/2.35482*(origParams[16]/2.35482));
        params[4][0] = initSigmaX;
        //variance along y
        double initSigmaY = (origParams[17]/2.35482*(origParams[17]/2.35482));
        params[5][0] = initSigmaY;

        //Levenberg-Marquardt code
        double chi_new=rotatedRms(data, params);
        // One Jacobian row per data row and one column per parameter; the three work arrays are
        // allocated once and overwritten on every pass.
        int j_row = data.length;
        // Relative step for the central-difference derivatives: each parameter is nudged by 1e-5
        // times its current value.
        double deltaDErelative = 0.00001;
        // mu is the trust-region radius, the longest step allowed. It starts at 1e-4, doubles
        // after a very good step and halves after a rejected one.
        double muZero = 0.0001;
        double mu=muZero;
        double chi=chi_new;
        // Records the pass that stopped the loop; both ways out of the loop other than returning
        // null set it.
        int ending=-1;
        double[][] jMatrix = new double[j_row][PARAMS_LENGTH];
        double[][] jMatrixTransposed = new double[PARAMS_LENGTH][j_row];
        double[][] diffMat = new double[j_row][1];
        // The header allows 10000 passes, but the check at the bottom returns null once pass 251
        // finishes without stopping, so at most 252 passes run.
        for (int i = 0; i < 10000; i++){
            chi = chi_new;

            // a, b and c for the current parameters, used for the residuals; they depend only on
            // theta and the variances, not on the row.
            double tp0forDerivative=Math.cos(params[3][0])*Math.cos(params[3][0]);
            double tp1forDerivative=Math.sin(params[3][0])*Math.sin(params[3][0]);
            double tp2forDerivative=Math.sin(2*(params[3][0]));
            double aforDerivative=((tp0forDerivative/(2*params[4][0]))+(tp1forDerivative/(2*params[5][0])));
            double bforDerivative=2*(-(tp2forDerivative/(4*params[4][0]))+(tp2forDerivative/(4*params[5][0])));
            double cforDerivative=((tp1forDerivative/(2*params[4][0]))+(tp0forDerivative/(2*params[5][0])));

            for (int j = 0; j < j_row; j++){
                double aTemp = data[j][0] - params[1][0];
                double bTemp = data[j][1] - params[2][0];
                // Residual for each row, observed value minus model.
                diffMat[j][0] = data[j][2] - (params[0][0]*Math.exp(-((aforDerivative*aTemp*aTemp)
                        +(bforDerivative*aTemp*bTemp)+(cforDerivative*bTemp*bTemp))));
            }
            // Fills the Jacobian by central differences. Each parameter in turn is moved up and
            // down by its step while the others stay fixed, and the model difference is divided by
            // twice the step. Column k holds the derivative of the model with respect to params[k]
            // and is mirrored into jMatrixTransposed.
            for (int j = 0; j < j_row; j++){
                double tp0=Math.cos(params[3][0])*Math.cos(params[3][0]);
                double tp1=Math.sin(params[3][0])*Math.sin(params[3][0]);
                double tp2=Math.sin(2*(params[3][0]));
                double a=((tp0/(2*params[4][0]))+(tp1/(2*params[5][0])));
                double b=2*(-(tp2/(4*params[4][0]))+(tp2/(4*params[5][0])));
                double c=((tp1/(2*params[4][0]))+(tp0/(2*params[5][0])));
                double aTemp = data[j][0] - params[1][0];
                double bTemp = data[j][1] - params[2][0];
                double qForAmp=-((a*aTemp*aTemp)+(b*aTemp*bTemp)+(c*bTemp*bTemp));
                // Amplitude enters the model linearly, so this difference reduces to exp(qForAmp)
                // apart from rounding.
                double dH=params[0][0]*deltaDErelative;
                if (dH==0){
                    dH=deltaDErelative*initAmplitude;  //use the starting value to set the step size
                }
                double deriv0A = params[0][0] + dH;
                double deriv0SoftCoded = deriv0A*Math.exp(qForAmp);
                double deriv0C = params[0][0] - dH;
                double deriv0SoftCodedB = deriv0C*Math.exp(qForAmp);
                jMatrix[j][0] = ((deriv0SoftCoded - deriv0SoftCodedB)/(2*dH));
                jMatrixTransposed[0][j] = jMatrix[j][0];
                double dH2=params[1][0]*deltaDErelative;
                if (dH2==0){
                    dH2=deltaDErelative*initX;
                }
                double aTemp2 = data[j][0] - (params[1][0] + dH2);
                double bTemp2 = data[j][1] - params[2][0];
                double qForXCen=-((a*aTemp2*aTemp2)+(b*aTemp2*bTemp2)+(c*bTemp2*bTemp2));
                double deriv1A = params[0][0]*Math.exp(qForXCen);
                double dH3=params[1][0]*deltaDErelative;
                if (dH3==0){
                    dH3=deltaDErelative*initX;
                }
                double aTemp3 = data[j][0] - (params[1][0] - dH3);
                double bTemp3 = data[j][1] - params[2][0];
                double qForXCenB=-((a*aTemp3*aTemp3)+(b*aTemp3*bTemp3)+(c*bTemp3*bTemp3));
                double deriv1B = params[0][0]*Math.exp(qForXCenB);
                // The plus side used dH2 and the minus side dH3; both come from the same value, so
                // dividing by 2*dH3 spans the full interval.
                jMatrix[j][1] = (deriv1A - deriv1B)/(2*dH3);
                jMatrixTransposed[1][j] = jMatrix[j][1];
                double dH4=params[2][0]*deltaDErelative;
                if (dH4==0){
                    dH4=deltaDErelative*initY;
                }
                double aTemp4 = data[j][0] - params[1][0];
                double bTemp4 = data[j][1] - (params[2][0]+dH4);
                double qForYCen=-((a*aTemp4*aTemp4)+(b*aTemp4*bTemp4)+(c*bTemp4*bTemp4));
                double deriv2A = params[0][0]*Math.exp(qForYCen);
                double aTemp5 = data[j][0] - params[1][0];
                double dH5=params[2][0]*deltaDErelative;
                if (dH5==0){
                    dH5=deltaDErelative*initY;
                }
                double bTemp5 = data[j][1] - (params[2][0]-dH5);
                double qForYCenB=-((a*aTemp5*aTemp5)+(b*aTemp5*bTemp5)+(c*bTemp5*bTemp5));
                double deriv2B = params[0][0]*Math.exp(qForYCenB);
                jMatrix[j][2] = (deriv2A - deriv2B)/(2*dH5);
                jMatrixTransposed[2][j] = jMatrix[j][2];
                //Now theta (params[3])
                double dH6=params[3][0]*deltaDErelative;
                if (dH6==0){
                    dH6=deltaDErelative*initTheta;
                }
                double aTemp6 = data[j][0] - params[1][0];
                double bTemp6 = data[j][1] - params[2][0];
                double tp0forTheta=Math.cos(params[3][0]+dH6)*Math.cos(params[3][0]+dH6);
                double tp1forTheta=Math.sin(params[3][0]+dH6)*Math.sin(params[3][0]+dH6);
                double tp2forTheta=Math.sin(2*(params[3][0]+dH6));
                double aforTheta=((tp0forTheta/(2*params[4][0]))+(tp1forTheta/(2*params[5][0])));
                double bforTheta=2*(-(tp2forTheta/(4*params[4][0]))+(tp2forTheta/(4*params[5][0])));
                double cforTheta=((tp1forTheta/(2*params[4][0]))+(tp0forTheta/(2*params[5][0])));
                double qForTheta=-((aforTheta*aTemp6*aTemp6)
                        +(bforTheta*aTemp6*bTemp6)+(cforTheta*bTemp6*bTemp6));
                double deriv3A = params[0][0]*Math.exp(qForTheta);
                double dH7=params[3][0]*deltaDErelative;
                if (dH7==0){
                    dH7=deltaDErelative*initTheta;
                }
                double aTemp7 = data[j][0] - params[1][0];
                double bTemp7 = data[j][1] - params[2][0];
                double tp0forThetaB=Math.cos(params[3][0]-dH7)*Math.cos(params[3][0]-dH7);
                double tp1forThetaB=Math.sin(params[3][0]-dH7)*Math.sin(params[3][0]-dH7);
                double tp2forThetaB=Math.sin(2*(params[3][0]-dH7));
                double aforThetaB=((tp0forThetaB/(2*params[4][0]))+(tp1forThetaB/(2*params[5][0])));
                double bforThetaB=2*(-(tp2forThetaB/(4*params[4][0]))+(tp2forThetaB/(4*params[5][0])));
                double cforThetaB=((tp1forThetaB/(2*params[4][0]))+(tp0forThetaB/(2*params[5][0])));
                double qForThetaB=-((aforThetaB*aTemp7*aTemp7)
                        +(bforThetaB*aTemp7*bTemp7)+(cforThetaB*bTemp7*bTemp7));
                double deriv3B = params[0][0]*Math.exp(qForThetaB);
                jMatrix[j][3] = (deriv3A - deriv3B)/(2*dH7);
                jMatrixTransposed[3][j] = jMatrix[j][3];
                //Now sigma_x (params[4])
                double dH8=params[4][0]*deltaDErelative;
                if (dH8==0){
                    dH8=deltaDErelative*initSigmaX;
                }
                double aTemp8 = data[j][0] - params[1][0];
                double bTemp8 = data[j][1] - params[2][0];
                double tp0forSigmaxP=Math.cos(params[3][0])*Math.cos(params[3][0]);
                double tp1forSigmaxP=Math.sin(params[3][0])*Math.sin(params[3][0]);
                double tp2forSigmaxP=Math.sin(2*(params[3][0]));
                double aforSigmaxP=((tp0forSigmaxP/(2*(params[4][0]+dH8)))+(tp1forSigmaxP/(2*params[5][0])));
                double bforSigmaxP=2*(-(tp2forSigmaxP/(4*(params[4][0]+dH8)))+(tp2forSigmaxP/(4*params[5][0])));
                double cforSigmaxP=((tp1forSigmaxP/(2*(params[4][0]+dH8)))+(tp0forSigmaxP/(2*params[5][0])));
                double qForSigmaxP=-((aforSigmaxP*aTemp8*aTemp8)
                        +(bforSigmaxP*aTemp8*bTemp8)+(cforSigmaxP*bTemp8*bTemp8));
                double derivSigmaxP = params[0][0]*Math.exp(qForSigmaxP);
                double dH9=params[4][0]*deltaDErelative;
                if (dH9==0){
                    dH9=deltaDErelative*initSigmaX;
                }
                double aTemp9 = data[j][0] - params[1][0];
                double bTemp9 = data[j][1] - params[2][0];
                double tp0forSigmaxM=Math.cos(params[3][0])*Math.cos(params[3][0]);
                double tp1forSigmaxM=Math.sin(params[3][0])*Math.sin(params[3][0]);
                double tp2forSigmaxM=Math.sin(2*(params[3][0]));
                double aforSigmaxM=((tp0forSigmaxM/(2*(params[4][0]-dH9)))+(tp1forSigmaxM/(2*params[5][0])));
                double bforSigmaxM=2*(-(tp2forSigmaxM/(4*(params[4][0]-dH9)))+(tp2forSigmaxM/(4*params[5][0])));
                double cforSigmaxM=((tp1forSigmaxM/(2*(params[4][0]-dH9)))+(tp0forSigmaxM/(2*params[5][0])));
                double qForSigmaxM=-((aforSigmaxM*aTemp9*aTemp9)
                        +(bforSigmaxM*aTemp9*bTemp9)+(cforSigmaxM*bTemp9*bTemp9));
                double derivSigmaxM = params[0][0]*Math.exp(qForSigmaxM);
                jMatrix[j][4] = (derivSigmaxP - derivSigmaxM)/(2*dH8);
                jMatrixTransposed[4][j] = jMatrix[j][4];
                //Now sigma_y (params[5])
                double dH10=params[5][0]*deltaDErelative;
                if (dH10==0){
                    dH10=deltaDErelative*initSigmaY;
                }
                double aTemp10 = data[j][0] - params[1][0];
                double bTemp10 = data[j][1] - params[2][0];
                double tp0forSigmayP=Math.cos(params[3][0])*Math.cos(params[3][0]);
                double tp1forSigmayP=Math.sin(params[3][0])*Math.sin(params[3][0]);
                double tp2forSigmayP=Math.sin(2*(params[3][0]));
                double aforSigmayP=((tp0forSigmayP/(2*(params[4][0])))+(tp1forSigmayP/(2*(params[5][0]+dH10))));
                double bforSigmayP=2*(-(tp2forSigmayP/(4*(params[4][0])))+(tp2forSigmayP/(4*(params[5][0]+dH10))));
                double cforSigmayP=((tp1forSigmayP/(2*(params[4][0])))+(tp0forSigmayP/(2*(params[5][0]+dH10))));
                double qForSigmayP=-((aforSigmayP*aTemp10*aTemp10)
                        +(bforSigmayP*aTemp10*bTemp10)+(cforSigmayP*bTemp10*bTemp10));
                double derivSigmayP = params[0][0]*Math.exp(qForSigmayP);
                double dH11=params[5][0]*deltaDErelative;
                if (dH11==0){
                    dH11=deltaDErelative*initSigmaY;
                }
                double aTemp11 = data[j][0] - params[1][0];
                double bTemp11 = data[j][1] - params[2][0];
                double tp0forSigmayM=Math.cos(params[3][0])*Math.cos(params[3][0]);
                double tp1forSigmayM=Math.sin(params[3][0])*Math.sin(params[3][0]);
                double tp2forSigmayM=Math.sin(2*(params[3][0]));
                double aforSigmayM=((tp0forSigmayM/(2*(params[4][0])))+(tp1forSigmayM/(2*(params[5][0]-dH11))));
                double bforSigmayM=2*(-(tp2forSigmayM/(4*(params[4][0])))+(tp2forSigmayM/(4*(params[5][0]-dH11))));
                double cforSigmayM=((tp1forSigmayM/(2*(params[4][0])))+(tp0forSigmayM/(2*(params[5][0]-dH11))));
                double qForSigmayM=-((aforSigmayM*aTemp11*aTemp11)
                        +(bforSigmayM*aTemp11*bTemp11)+(cforSigmayM*bTemp11*bTemp11));
                double derivSigmayM = params[0][0]*Math.exp(qForSigmayM);
                jMatrix[j][5] = (derivSigmayP - derivSigmayM)/(2*dH10);
                jMatrixTransposed[5][j] = jMatrix[j][5];
            }
            //COMPUTE THE MATRIX STUFF FOR LEVENBERG-MARQUARDT
            double[][] transJres = MatrixOperations.multiplyMatrices(jMatrixTransposed, diffMat, false, false);
            double[][] resTransJres = MatrixOperations.transpose(transJres);
            // With g = transJres, sqrResTJRes holds g^T g and transJJres holds g^T (J^T J) g, both
            // as 1 by 1 matrices; transjTjMat is used as J^T J throughout.
            double[][] sqrResTJRes = MatrixOperations.multiplyMatrices(resTransJres, transJres, false, false);
            double[][] transjTjMat = MatrixOperations.multiplyMatrices(jMatrix, null, true, false);
            double[][] transJJres = MatrixOperations.multiplyMatrices(resTransJres,
                    MatrixOperations.multiplyMatrices(transjTjMat, transJres, false, false), false, false);
            double[][] parametersPrime = new double[params.length][1];
            for (int m = 0; m < params.length; m++){
                // Steepest-descent (Cauchy) step: g scaled by g^T g over g^T (J^T J) g and
                // negated. Example in two coordinates: g = (3, 4), g^T g = 25 and a curvature
                // product of 50 give the step (-1.5, -2), of length 2.5.
                parametersPrime[m][0] = -((sqrResTJRes[0][0]/transJJres[0][0])*transJres[m][0]);
            }
            sqrResTJRes = null;
            transJJres = null;
            // Length of the steepest-descent step, compared with the radius mu below.
            double parametersPrimeSize = DistanceUtils.normOfFirstColumn(parametersPrime);
            double[][] parametersGaussNewt;
            //check whether J^T J is invertible
            boolean wasInvertible=true;
            // A null return from invertMatrix is taken to mean J^T J has no inverse, and then only
            // the steepest-descent step is available.
            double[][] tempMatrix = MatrixOperations.invertMatrix(transjTjMat);
            if (tempMatrix==null){
                wasInvertible=false;
            }
            double[][] p = new double[params.length][1];
            if (wasInvertible){
                // Gauss-Newton step -(J^T J)^-1 J^T r, with the same sign convention as the
                // steepest-descent step.
                parametersGaussNewt = MatrixOperations.multiplyMatrices(tempMatrix, transJres, false, false);
                for (int l = 0; l < params.length; l++){
                    parametersGaussNewt[l][0] = -parametersGaussNewt[l][0];
                }
                // A steepest-descent step at least as long as mu is shrunk onto the trust radius.
                // Example: mu 1e-4 and the step (-1.5, -2) of length 2.5 give p = (-6e-5, -8e-5).
                if (parametersPrimeSize >= mu){
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = (mu/parametersPrimeSize)*parametersPrime[l][0];
                    }
                }
                else{
                    double[][] parametersGaussPlusPrime = new double[params.length][1];
                    for (int l = 0; l < params.length; l++){
                        parametersGaussPlusPrime[l][0] = parametersGaussNewt[l][0]-parametersPrime[l][0];
                    }
                    double alpha;
                    double parametersGaussPlusPrimeSize = DistanceUtils.normOfFirstColumn(parametersGaussPlusPrime);
                    // Otherwise p moves from the steepest-descent point toward the Gauss-Newton
                    // point by (mu - |pc|) / |pgn - pc| of the gap. Example: mu 1, |pc| 0.4 and a
                    // gap of length 1.2 give alpha 1.5, a point halfway along the gap.
                    alpha = ((mu - parametersPrimeSize)/parametersGaussPlusPrimeSize)+1;
                    // The cap at 2 stops p at the Gauss-Newton point itself. Alpha stays above 1
                    // here because this branch requires |pc| < mu.
                    alpha = Math.min(alpha,2.0);

                    for (int l = 0; l < params.length; l++){
                        p[l][0] = parametersPrime[l][0] + (alpha-1)*parametersGaussPlusPrime[l][0];
                    }
                    parametersGaussPlusPrime = null;
                }
                parametersGaussNewt = null;
            }
            else{
                if (parametersPrimeSize >= mu){
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = (mu/parametersPrimeSize)*parametersPrime[l][0];
                    }
                }
                else{
                    // Without an inverse, a steepest-descent step shorter than mu is used
                    // unchanged.
                    double alpha = 1;
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = alpha*parametersPrime[l][0];
                    }
                }
            }
            parametersPrime = null;
            tempMatrix = null;
            
            // gFStar is p^T g and pMatrix is p^T (J^T J) p, both 1 by 1.
            double[][] pTransposed = MatrixOperations.transpose(p);
            double[][] gFStar = MatrixOperations.multiplyMatrices(pTransposed, transJres, false, false);
            double[][] pMatrix = MatrixOperations.multiplyMatrices(pTransposed, MatrixOperations.multiplyMatrices(transjTjMat, p, false, false), false, false);
            // Predicted decrease of half the squared residual sum for the step, from the
            // linearised model: -p^T g - p^T (J^T J) p / 2.
            double lForRho = -(gFStar[0][0]) - (0.5*pMatrix[0][0]);
            gFStar = null;
            pMatrix = null;
            double[][] brandNewParams = new double[params.length][params[0].length];
            for (int l = 0; l < p.length; l++){
                // The step is subtracted. Since both step types carry a minus sign on g, this
                // moves the parameters along +J^T r, downhill for the squared residuals.
                brandNewParams[l][0] = params[l][0] - p[l][0];
            }
            p=null;
            double oldChi2 = rotatedChiSquare(data, params);
            double newChi2 = rotatedChiSquare(data, brandNewParams);
            double changeInChi2 = oldChi2-newChi2;
            // rho compares the actual drop in half the squared residual sum with the predicted
            // drop. Example: old 10, new 8 and predicted 2.5 give rho 0.8, so the step is kept and
            // mu doubles.
            double rho = changeInChi2/lForRho;
            // Both tests are needed: a negative predicted drop with a rising sum would still make
            // rho positive.
            if ((rho > 0.25) & (changeInChi2 > 0)){
                // chi_new holds the RMS, not the half sum, so the convergence test below compares
                // RMS values of accepted steps.
                chi_new = rotatedRms(data, brandNewParams);
                if (rho > 0.75)
                    mu = mu*2;
                params=brandNewParams;
                brandNewParams = null; //garbage collection
                // Stops when the RMS changes by less than 1e-5 of its new value between accepted
                // steps.
                if (Math.abs((chi_new - chi)/chi_new) < 1e-5){
                    ending = i;
                    break;
                }
            }
            else {
                brandNewParams = null; //garbage collection
                // A rejected step leaves params unchanged and halves the radius. From the starting
                // 1e-4, fourteen rejections in a row with no growth in between bring it below 1e-8
                // and end the fit.
                mu=mu/2;
                if (mu < 1e-8){
                    ending = i;
                    break;
                }
            }
            
            // Reaching here after pass 251 means neither stopping rule fired, and the fit is
            // abandoned with null.
            if (i>250)
                return null;
        }
        diffMat = null;
        jMatrixTransposed = null;
        jMatrix = null;
        // The reported RMS is recomputed from the final parameters; data is returned as passed in.
        double finalRMS = rotatedRms(data, params);
        return new Object[]{params, finalRMS, ending, data};
    }

    /**
     * Root mean square of observed minus model over all rows for the rotated model; empty data
     * gives 0/0, which is NaN. Used for the convergence test and the reported RMS, while
     * rotatedChiSquare drives step acceptance.
     */
    private static double rotatedRms(double[][] data, double[][] params){
        int size = data.length;
        double sum = 0;
        double tp0 = Math.cos(params[3][0])*Math.cos(params[3][0]);
        double tp1 = Math.sin(params[3][0])*Math.sin(params[3][0]);
        double tp2 = Math.sin(2*(params[3][0]));
        double a = ((tp0/(2*params[4][0]))+(tp1/(2*params[5][0])));
        double b = 2*(-(tp2/(4*params[4][0]))+(tp2/(4*params[5][0])));
        double c = ((tp1/(2*params[4][0]))+(tp0/(2*params[5][0])));
        for (int i = 0; i < size; i++){
            double aTemp = data[i][0] - params[1][0];
            double bTemp = data[i][1] - params[2][0];
            double qTemp = ((a*aTemp*aTemp)+(b*aTemp*bTemp)+(c*bTemp*bTemp));
            double gauss = params[0][0]*Math.exp(-qTemp);
            double diff = data[i][2]-gauss;
            sum = sum + (diff*diff);
        }
        sum = Math.sqrt(sum/((double)size));
        return sum;
    }

    /**
     * Half the sum of squared residuals under the rotated model, the measure tested by rho; it
     * equals size times RMS squared, halved.
     */
    private static double rotatedChiSquare(double[][] data, double[][] params){
        int size = data.length;
        double sum = 0;
        double tp0 = Math.cos(params[3][0])*Math.cos(params[3][0]);
        double tp1 = Math.sin(params[3][0])*Math.sin(params[3][0]);
        double tp2 = Math.sin(2*(params[3][0]));
        double a = ((tp0/(2*params[4][0]))+(tp1/(2*params[5][0])));
        double b = 2*(-(tp2/(4*params[4][0]))+(tp2/(4*params[5][0])));
        double c = ((tp1/(2*params[4][0]))+(tp0/(2*params[5][0])));
        for (int i = 0; i < size; i++){
            double aTemp = data[i][0] - params[1][0];
            double bTemp = data[i][1] - params[2][0];
            double qTemp = ((a*aTemp*aTemp)+(b*aTemp*bTemp)+(c*bTemp*bTemp));
            double gauss = params[0][0]*Math.exp(-qTemp);
            double diff = data[i][2]-gauss;
            sum = sum + (diff*diff);
        }
        return 0.5*sum;
    }

    /**
     * Same trust-region fit with the angle fixed at 0. The model is A*exp(-(dx^2/(2*vx) +
     * dy^2/(2*vy))) with params (amplitude, x, y, x variance, y variance). The five values are
     * expanded into fitIt's six-row layout before returning, so every fit's output is read the
     * same way. The same 252-pass limit and null return apply.
     */
    static Object[] fitIt5p(double[][] data, double[] origParams){
        int PARAMS_LENGTH=5;
        double[][] params=new double[PARAMS_LENGTH][1];
        double initAmplitude = (origParams[3]-origParams[6]);
        params[0][0] = initAmplitude; //amplitude
        double initX = 0.01;
        params[1][0] = initX; //x centroid
        double initY = 0.01;
        params[2][0] = initY; //y centroid
        //variance along x
        double initSigmaX = (origParams[16]/2.35482*(origParams[16]/2.35482));
        params[3][0] = initSigmaX;
        //variance along y
        double initSigmaY = (origParams[17]/2.35482*(origParams[17]/2.35482));
        params[4][0] = initSigmaY;

        //Levenberg-Marquardt code
        double chi_new=axisRms(data, params);
        int j_row = data.length;
        double deltaDErelative = 0.00001;
        double muZero = 0.0001;
        double mu=muZero;
        double chi=chi_new;
        int ending=-1;
        double[][] jMatrix = new double[j_row][PARAMS_LENGTH];
        double[][] jMatrixTransposed = new double[PARAMS_LENGTH][j_row];
        double[][] diffMat = new double[j_row][1];
        for (int i = 0; i < 10000; i++){
            chi = chi_new;
            // These are 1/(2v) for each axis; a variance of 2 gives 0.25.
            double sigma_x_plus_plus=1/(2*params[3][0]);
            double sigma_y_plus_plus=1/(2*params[4][0]);
            for (int j = 0; j < j_row; j++){
                double aTemp = data[j][0] - params[1][0];
                double bTemp = data[j][1] - params[2][0];
                diffMat[j][0] = data[j][2] - (params[0][0]*Math.exp(-(((sigma_x_plus_plus)*aTemp*aTemp)
                        +((sigma_y_plus_plus)*bTemp*bTemp))));
            }
            // Jacobian columns use the same central-difference scheme as fitIt, over five
            // parameters instead of six.
            for (int j = 0; j < j_row; j++){
                double aTemp = data[j][0] - params[1][0];
                double bTemp = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fAmp=1/(2*params[3][0]);
                double sigma_y_plus_plus_fAmp=1/(2*params[4][0]);
                double qForAmp=-((sigma_x_plus_plus_fAmp*aTemp*aTemp)+(sigma_y_plus_plus_fAmp*bTemp*bTemp));
                double dH=params[0][0]*deltaDErelative;
                if (dH==0){
                    dH=deltaDErelative*initAmplitude;  //use the starting value to set the step size
                }
                double deriv0A = params[0][0] + dH;
                double deriv0SoftCoded = deriv0A*Math.exp(qForAmp);
                double deriv0C = params[0][0] - dH;
                double deriv0SoftCodedB = deriv0C*Math.exp(qForAmp);
                jMatrix[j][0] = ((deriv0SoftCoded - deriv0SoftCodedB)/(2*dH));
                jMatrixTransposed[0][j] = jMatrix[j][0];
                double dH2=params[1][0]*deltaDErelative;
                if (dH2==0){
                    dH2=deltaDErelative*initX;
                }
                double aTemp2 = data[j][0] - (params[1][0] + dH2);
                double bTemp2 = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fxcen=1/(2*params[3][0]);
                double sigma_y_plus_plus_fxcen=1/(2*params[4][0]);
                double qForXCen=-((sigma_x_plus_plus_fxcen*aTemp2*aTemp2)+(sigma_y_plus_plus_fxcen*bTemp2*bTemp2));
                double deriv1A = params[0][0]*Math.exp(qForXCen);
                double dH3=params[1][0]*deltaDErelative;
                if (dH3==0){
                    dH3=deltaDErelative*initX;
                }
                double aTemp3 = data[j][0] - (params[1][0] - dH3);
                double bTemp3 = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fxcenB=1/(2*params[3][0]);
                double sigma_y_plus_plus_fxcenB=1/(2*params[4][0]);
                double qForXCenB=-((sigma_x_plus_plus_fxcenB*aTemp3*aTemp3)+(sigma_y_plus_plus_fxcenB*bTemp3*bTemp3));
                double deriv1B = params[0][0]*Math.exp(qForXCenB);
                jMatrix[j][1] = (deriv1A - deriv1B)/(2*dH3);
                jMatrixTransposed[1][j] = jMatrix[j][1];
                double dH4=params[2][0]*deltaDErelative;
                if (dH4==0){
                    dH4=deltaDErelative*initY;
                }
                double aTemp4 = data[j][0] - params[1][0];
                double bTemp4 = data[j][1] - (params[2][0]+dH4);
                double sigma_x_plus_plus_fycen=1/(2*params[3][0]);
                double sigma_y_plus_plus_fycen=1/(2*params[4][0]);
                double qForYCen=-((sigma_x_plus_plus_fycen*aTemp4*aTemp4)+(sigma_y_plus_plus_fycen*bTemp4*bTemp4));
                double deriv2A = params[0][0]*Math.exp(qForYCen);
                double aTemp5 = data[j][0] - params[1][0];
                double dH5=params[2][0]*deltaDErelative;
                if (dH5==0){
                    dH5=deltaDErelative*initY;
                }
                double bTemp5 = data[j][1] - (params[2][0]-dH5);
                double sigma_x_plus_plus_fycenB=1/(2*params[3][0]);
                double sigma_y_plus_plus_fycenB=1/(2*params[4][0]);
                double qForYCenB=-((sigma_x_plus_plus_fycenB*aTemp5*aTemp5)+(sigma_y_plus_plus_fycenB*bTemp5*bTemp5));
                double deriv2B = params[0][0]*Math.exp(qForYCenB);
                jMatrix[j][2] = (deriv2A - deriv2B)/(2*dH5);
                jMatrixTransposed[2][j] = jMatrix[j][2];
                
                //Now sigma_x (params[3])
                double dH8=params[3][0]*deltaDErelative; 
                if (dH8==0){
                    dH8=deltaDErelative*initSigmaX;
                }
                double aTemp8 = data[j][0] - params[1][0];
                double bTemp8 = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fSigmaxP=1/(2*(params[3][0]+dH8));
                double sigma_y_plus_plus_fSigmaxP=1/(2*params[4][0]);
                double qForSigmaxP=-((sigma_x_plus_plus_fSigmaxP*aTemp8*aTemp8)
                        +(sigma_y_plus_plus_fSigmaxP*bTemp8*bTemp8));
                double derivSigmaxP = params[0][0]*Math.exp(qForSigmaxP);
                double dH9=params[3][0]*deltaDErelative;
                if (dH9==0){
                    dH9=deltaDErelative*initSigmaX;
                }
                double aTemp9 = data[j][0] - params[1][0];
                double bTemp9 = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fSigmaxM=1/(2*(params[3][0]-dH9));
                double sigma_y_plus_plus_fSigmaxM=1/(2*params[4][0]);
                double qForSigmaxM=-((sigma_x_plus_plus_fSigmaxM*aTemp9*aTemp9)
                        +(sigma_y_plus_plus_fSigmaxM*bTemp9*bTemp9));
                double derivSigmaxM = params[0][0]*Math.exp(qForSigmaxM);
                jMatrix[j][3] = (derivSigmaxP - derivSigmaxM)/(2*dH8);
                jMatrixTransposed[3][j] = jMatrix[j][3];
                //Now sigma_y (params[4])
                double dH10=params[4][0]*deltaDErelative;
                if (dH10==0){
                    dH10=deltaDErelative*initSigmaY;
                }
                double aTemp10 = data[j][0] - params[1][0];
                double bTemp10 = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fSigmayP=1/(2*(params[3][0]));
                double sigma_y_plus_plus_fSigmayP=1/(2*(params[4][0]+dH10));
                double qForSigmayP=-((sigma_x_plus_plus_fSigmayP*aTemp10*aTemp10)
                        +(sigma_y_plus_plus_fSigmayP*bTemp10*bTemp10));
                double derivSigmayP = params[0][0]*Math.exp(qForSigmayP);
                double dH11=params[4][0]*deltaDErelative;
                if (dH11==0){
                    dH11=deltaDErelative*initSigmaY;
                }
                double aTemp11 = data[j][0] - params[1][0];
                double bTemp11 = data[j][1] - params[2][0];
                double sigma_x_plus_plus_fSigmayM=1/(2*(params[3][0]));
                double sigma_y_plus_plus_fSigmayM=1/(2*(params[4][0]-dH11));
                double qForSigmayM=-((sigma_x_plus_plus_fSigmayM*aTemp11*aTemp11)
                        +(sigma_y_plus_plus_fSigmayM*bTemp11*bTemp11));
                double derivSigmayM = params[0][0]*Math.exp(qForSigmayM);
                jMatrix[j][4] = (derivSigmayP - derivSigmayM)/(2*dH10);
                jMatrixTransposed[4][j] = jMatrix[j][4];
            }
            //COMPUTE THE MATRIX STUFF FOR LEVENBERG-MARQUARDT
            double[][] transJres = MatrixOperations.multiplyMatrices(jMatrixTransposed, diffMat, false, false);
            double[][] resTransJres = MatrixOperations.transpose(transJres);
            double[][] sqrResTJRes = MatrixOperations.multiplyMatrices(resTransJres, transJres, false, false);
            double[][] transjTjMat = MatrixOperations.multiplyMatrices(jMatrix, null, true, false);
            double[][] transJJres = MatrixOperations.multiplyMatrices(resTransJres,
                    MatrixOperations.multiplyMatrices(transjTjMat, transJres, false, false), false, false);
            double[][] parametersPrime = new double[params.length][1];
            for (int m = 0; m < params.length; m++){
                parametersPrime[m][0] = -((sqrResTJRes[0][0]/transJJres[0][0])*transJres[m][0]);
            }
            sqrResTJRes = null;
            transJJres = null;
            double parametersPrimeSize = DistanceUtils.normOfFirstColumn(parametersPrime);
            double[][] parametersGaussNewt;
            //check whether J^T J is invertible
            boolean wasInvertible=true;
            double[][] tempMatrix = MatrixOperations.invertMatrix(transjTjMat);
            if (tempMatrix==null){
                wasInvertible=false;
            }
            //Now the code fork - if invertible
            double[][] p = new double[params.length][1];
            if (wasInvertible){
                parametersGaussNewt = MatrixOperations.multiplyMatrices(tempMatrix, transJres, false, false);
                for (int l = 0; l < params.length; l++){
                    parametersGaussNewt[l][0] = -parametersGaussNewt[l][0];
                }
                if (parametersPrimeSize >= mu){
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = (mu/parametersPrimeSize)*parametersPrime[l][0];
                    }
                }
                else{
                    double[][] parametersGaussPlusPrime = new double[params.length][1];
                    for (int l = 0; l < params.length; l++){
                        parametersGaussPlusPrime[l][0] = parametersGaussNewt[l][0]-parametersPrime[l][0];
                    }
                    double alpha;
                    double parametersGaussPlusPrimeSize = DistanceUtils.normOfFirstColumn(parametersGaussPlusPrime);
                    alpha = ((mu - parametersPrimeSize)/parametersGaussPlusPrimeSize)+1;
                    alpha = Math.min(alpha,2.0);

                    for (int l = 0; l < params.length; l++){
                        p[l][0] = parametersPrime[l][0] + (alpha-1)*parametersGaussPlusPrime[l][0];
                    }
                    parametersGaussPlusPrime = null;
                }
                parametersGaussNewt = null;
            }
            else{ //not invertible
                if (parametersPrimeSize >= mu){
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = (mu/parametersPrimeSize)*parametersPrime[l][0];
                    }
                }
                else{
                    double alpha = 1;
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = alpha*parametersPrime[l][0];
                    }
                }
            }
            parametersPrime = null;
            tempMatrix = null;
            
            double[][] pTransposed = MatrixOperations.transpose(p);
            double[][] gFStar = MatrixOperations.multiplyMatrices(pTransposed, transJres, false, false);
            double[][] pMatrix = MatrixOperations.multiplyMatrices(pTransposed, MatrixOperations.multiplyMatrices(transjTjMat, p, false, false), false, false);
            double lForRho = -(gFStar[0][0]) - (0.5*pMatrix[0][0]);
            gFStar = null;
            pMatrix = null;
            double[][] brandNewParams = new double[params.length][params[0].length];
            for (int l = 0; l < p.length; l++){
                brandNewParams[l][0] = params[l][0] - p[l][0];
            }
            p=null;
            double oldChi2 = axisChiSquare(data, params);
            double newChi2 = axisChiSquare(data, brandNewParams);
            double changeInChi2 = oldChi2-newChi2;
            double rho = changeInChi2/lForRho;
            if ((rho > 0.25) & (changeInChi2 > 0)){
                chi_new = axisRms(data, brandNewParams);
                if (rho > 0.75)
                    mu = mu*2;
                params=brandNewParams;
                brandNewParams = null; //garbage collection
                if (Math.abs((chi_new - chi)/chi_new) < 1e-5){
                    ending = i;
                    break;
                }
            }
            else {
                brandNewParams = null; //garbage collection
                mu=mu/2;
                if (mu < 1e-8){
                    ending = i;
                    break;
                }
            }
            
            if (i>250)
                return null;
        }
        diffMat = null;
        jMatrixTransposed = null;
        jMatrix = null;
        double finalRMS = axisRms(data, params);
        double[][] paramsAll=new double[PARAMS_LENGTH+1][1];  //same layout as the rotated fit, with theta 0
        paramsAll[0][0]=params[0][0];
        paramsAll[1][0]=params[1][0];
        paramsAll[2][0]=params[2][0];
        paramsAll[3][0]=0;
        paramsAll[4][0]=params[3][0];
        paramsAll[5][0]=params[4][0];
        return new Object[]{paramsAll, finalRMS, ending, data};
    }
    /**
     * RMS residual for the axis-aligned model, with params[3] and params[4] as the x and y
     * variances; empty data gives NaN.
     */
    private static double axisRms(double[][] data, double[][] params){
        int size = data.length;
        double sum = 0;
        double sigma_x_plus_plus=1/(2*(params[3][0]));
        double sigma_y_plus_plus=1/(2*params[4][0]);
        for (int i = 0; i < size; i++){
            double aTemp = data[i][0] - params[1][0];
            double bTemp = data[i][1] - params[2][0];
            double qTemp = ((sigma_x_plus_plus*aTemp*aTemp)
                        +(sigma_y_plus_plus*bTemp*bTemp));
            double gauss = params[0][0]*Math.exp(-qTemp);
            double diff = data[i][2]-gauss;
            sum = sum + (diff*diff);
        }
        sum = Math.sqrt(sum/((double)size));
        return sum;
    }
    /**
     * Half the squared residual sum for the axis-aligned model, the measure tested by rho in
     * fitIt5p.
     */
    private static double axisChiSquare(double[][] data, double[][] params){        
        int size = data.length;
        double sum = 0;
        double sigma_x_plus_plus=1/(2*(params[3][0]));
        double sigma_y_plus_plus=1/(2*params[4][0]);
        for (int i = 0; i < size; i++){
            double aTemp = data[i][0] - params[1][0];
            double bTemp = data[i][1] - params[2][0];
            double qTemp = ((sigma_x_plus_plus*aTemp*aTemp)
                        +(sigma_y_plus_plus*bTemp*bTemp));
            double gauss = params[0][0]*Math.exp(-qTemp);
            double diff = data[i][2]-gauss;
            sum = sum + (diff*diff);
        }
        return 0.5 * sum;
    }
    /**
     * Circular version with one shared variance. The model is A*exp(-(dx^2 + dy^2)/(2v)) with
     * params (amplitude, x, y, variance). The result repeats the variance in both variance rows of
     * the six-row layout, with angle 0. The same 252-pass limit and null return apply as in the
     * other fits.
     */
    static Object[] fitIt3p(double[][] data, double[] origParams){
        int PARAMS_LENGTH=4;
        double[][] params=new double[PARAMS_LENGTH][1];
        double initAmplitude = (origParams[3]-origParams[6]);
        params[0][0] = initAmplitude; //amplitude
        double initX = 0.01;
        params[1][0] = initX; //x centroid
        double initY = 0.01;
        params[2][0] = initY; //y centroid
        //variance: mean of the x and y variances
        double initSigma = (((origParams[16]/2.35482*(origParams[16]/2.35482))+(origParams[17]/2.35482*(origParams[17]/2.35482)))/2);
        params[3][0] = initSigma;

        //Levenberg-Marquardt code
        double chi_new=circularRms(data, params);
        int j_row = data.length;
        double deltaDErelative = 0.00001;
        double muZero = 0.0001;
        double mu=muZero;
        double chi=chi_new;
        int ending=-1;
        double[][] jMatrix = new double[j_row][PARAMS_LENGTH];
        double[][] jMatrixTransposed = new double[PARAMS_LENGTH][j_row];
        double[][] diffMat = new double[j_row][1];
        for (int i = 0; i < 10000; i++){
            chi = chi_new;
            double sigma_x_plus_plus=1/(2*params[3][0]);
            for (int j = 0; j < j_row; j++){
                double aTemp = data[j][0] - params[1][0];
                double bTemp = data[j][1] - params[2][0];
                double ax2Temp = aTemp*aTemp;
                double by2Temp = bTemp*bTemp;
                diffMat[j][0] = data[j][2] - (params[0][0]*Math.exp(-((sigma_x_plus_plus)*(ax2Temp
                        +by2Temp))));
            }
            for (int j = 0; j < j_row; j++){
                double sigma_x_plus_plus_fAmp=1/(2*params[3][0]);
                double aTemp = data[j][0] - params[1][0];
                double bTemp = data[j][1] - params[2][0];
                double dH=params[0][0]*deltaDErelative;
                if (dH==0) {
                    dH=deltaDErelative*initAmplitude;  //use the starting value to set the step size
                }
                // One exponent serves both sides of the amplitude difference, because the
                // amplitude does not appear in it.
                double qForAmp=-sigma_x_plus_plus_fAmp*((aTemp*aTemp)+(bTemp*bTemp));
                double deriv0A = params[0][0] + dH;
                double deriv0SoftCoded = deriv0A*Math.exp(qForAmp);
                double deriv0C = params[0][0] - dH;
                double deriv0SoftCodedB = deriv0C*Math.exp(qForAmp);
                jMatrix[j][0] = ((deriv0SoftCoded - deriv0SoftCodedB)/(2*dH));
                jMatrixTransposed[0][j] = jMatrix[j][0];
                double sigma_x_plus_plus_fxcen=1/(2*params[3][0]);
                double dH2=params[1][0]*deltaDErelative;
                if (dH2==0) {
                    dH2=deltaDErelative*initX;
                }
                double aTemp2 = data[j][0] - (params[1][0] + dH2);
                double qForXCen=-sigma_x_plus_plus_fxcen*((aTemp2*aTemp2)
                        +(bTemp*bTemp));
                double deriv1A = params[0][0]*Math.exp(qForXCen);
                sigma_x_plus_plus_fxcen=1/(2*params[3][0]);
                double dH3=params[1][0]*deltaDErelative;
                if (dH3==0) {
                    dH3=deltaDErelative*initX;
                }
                double aTemp3 = data[j][0] - (params[1][0] - dH3);
                double qForXCenB=-sigma_x_plus_plus_fxcen*((aTemp3*aTemp3)
                        +(bTemp*bTemp));
                double deriv1B = params[0][0]*Math.exp(qForXCenB);
                jMatrix[j][1] = (deriv1A - deriv1B)/(2*dH3);
                jMatrixTransposed[1][j] = jMatrix[j][1];
                double sigma_x_plus_plus_fycen=1/(2*params[3][0]);
                double dH4=params[2][0]*deltaDErelative;
                if (dH4==0) {
                    dH4=deltaDErelative*initY;
                }
                double bTemp4 = data[j][1] - (params[2][0]+dH4);
                double qForYCen=-sigma_x_plus_plus_fycen*((aTemp*aTemp)
                        +(bTemp4*bTemp4));
                double deriv2A = params[0][0]*Math.exp(qForYCen);
                double sigma_x_plus_plus_fycenB=1/(2*params[3][0]);
                double dH5=params[2][0]*deltaDErelative;
                if (dH5==0) {
                    dH5=deltaDErelative*initY;
                }
                double bTemp5 = data[j][1] - (params[2][0]-dH5);
                double qForYCenB=-sigma_x_plus_plus_fycenB*((aTemp*aTemp)
                        +(bTemp5*bTemp5));
                double deriv2B = params[0][0]*Math.exp(qForYCenB);
                jMatrix[j][2] = (deriv2A - deriv2B)/(2*dH5);
                jMatrixTransposed[2][j] = jMatrix[j][2];
                
                //Now sigma
                double dH9=params[3][0]*deltaDErelative;
                if (dH9==0) {
                    dH9=deltaDErelative*initSigma;
                }
                double sigma_x_plus_plus_fSigmaxP=1/(2*(params[3][0]+dH9));
                double qForSigmaxP=-sigma_x_plus_plus_fSigmaxP*((aTemp*aTemp)
                        +(bTemp*bTemp));
                double derivSigmaxP = params[0][0]*Math.exp(qForSigmaxP);
                double dH10=params[3][0]*deltaDErelative;
                if (dH10==0){
                    dH10=deltaDErelative*initSigma;
                }
                double sigma_x_plus_plus_fSigmaxM=1/(2*(params[3][0]-dH10));
                double qForSigmaxM=-sigma_x_plus_plus_fSigmaxM*((aTemp*aTemp)
                        +(bTemp*bTemp));
                double derivSigmaxM = params[0][0]*Math.exp(qForSigmaxM);
                jMatrix[j][3] = (derivSigmaxP - derivSigmaxM)/(2*dH10);
                jMatrixTransposed[3][j] = jMatrix[j][3];
            }
            //COMPUTE THE MATRIX STUFF FOR LEVENBERG-MARQUARDT
            double[][] transJres = MatrixOperations.multiplyMatrices(jMatrixTransposed, diffMat, false, false);
            double[][] resTransJres = MatrixOperations.transpose(transJres);
            double[][] sqrResTJRes = MatrixOperations.multiplyMatrices(resTransJres, transJres, false, false);
            double[][] transjTjMat = MatrixOperations.multiplyMatrices(jMatrix, null, true, false);
            double[][] transJJres = MatrixOperations.multiplyMatrices(resTransJres,
                    MatrixOperations.multiplyMatrices(transjTjMat, transJres, false, false), false, false);
            double[][] parametersPrime = new double[params.length][1];
            for (int m = 0; m < params.length; m++){
                parametersPrime[m][0] = -((sqrResTJRes[0][0]/transJJres[0][0])*transJres[m][0]);
            }
            sqrResTJRes = null;
            transJJres = null;
            double parametersPrimeSize = DistanceUtils.normOfFirstColumn(parametersPrime);
            double[][] parametersGaussNewt;
            //check whether J^T J is invertible
            boolean wasInvertible=true;
            double[][] tempMatrix = MatrixOperations.invertMatrix(transjTjMat);
            if (tempMatrix==null) {
                wasInvertible=false;
            }
            //Now the code fork - if invertible
            double[][] p = new double[params.length][1];
            if (wasInvertible){
                parametersGaussNewt = MatrixOperations.multiplyMatrices(tempMatrix, transJres, false, false);
                for (int l = 0; l < params.length; l++){
                    parametersGaussNewt[l][0] = -parametersGaussNewt[l][0];
                }
                if (parametersPrimeSize >= mu){
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = (mu/parametersPrimeSize)*parametersPrime[l][0];
                    }
                }
                else{
                    double[][] parametersGaussPlusPrime = new double[params.length][1];
                    for (int l = 0; l < params.length; l++){
                        parametersGaussPlusPrime[l][0] = parametersGaussNewt[l][0]-parametersPrime[l][0];
                    }
                    double alpha;
                    double parametersGaussPlusPrimeSize = DistanceUtils.normOfFirstColumn(parametersGaussPlusPrime);
                    alpha = ((mu - parametersPrimeSize)/parametersGaussPlusPrimeSize)+1;
                    alpha = Math.min(alpha,2.0);

                    for (int l = 0; l < params.length; l++){
                        p[l][0] = parametersPrime[l][0] + (alpha-1)*parametersGaussPlusPrime[l][0];
                    }
                    parametersGaussPlusPrime = null;
                }
                parametersGaussNewt = null;
            }
            else{ //not invertible
                if (parametersPrimeSize >= mu){
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = (mu/parametersPrimeSize)*parametersPrime[l][0];
                    }
                }
                else{
                    double alpha = 1;
                    for (int l = 0; l < params.length; l++){
                        p[l][0] = alpha*parametersPrime[l][0];
                    }
                }
            }
            parametersPrime = null;
            tempMatrix = null;
            double[][] pTransposed = MatrixOperations.transpose(p);
            double[][] gFStar = MatrixOperations.multiplyMatrices(pTransposed, transJres, false, false);
            double[][] pMatrix = MatrixOperations.multiplyMatrices(pTransposed, MatrixOperations.multiplyMatrices(transjTjMat, p, false, false), false, false);
            double lForRho = -(gFStar[0][0]) - (0.5*pMatrix[0][0]);
            gFStar = null;
            pMatrix = null;
            double[][] brandNewParams = new double[params.length][params[0].length];
            for (int l = 0; l < p.length; l++){
                brandNewParams[l][0] = params[l][0] - p[l][0];
            }
            p=null;
            double oldChi2 = circularChiSquare(data, params);
            double newChi2 = circularChiSquare(data, brandNewParams);
            double changeInChi2 = oldChi2-newChi2;
            double rho = changeInChi2/lForRho;
            if ((rho > 0.25) & (changeInChi2 > 0)){
                chi_new = circularRms(data, brandNewParams);
                if (rho > 0.75) {
                    mu = mu*2;
                }
                params=brandNewParams;
                brandNewParams = null; //garbage collection
                if (Math.abs((chi_new - chi)/chi_new) < 1e-5){
                    ending = i;
                    break;
                }
            }
            else {
                brandNewParams = null; //garbage collection
                mu=mu/2;
                if (mu < 1e-8){
                    ending = i;
                    break;
                }
            }
            if (i>250) {
                return null;
            }
        }
        diffMat = null;
        jMatrixTransposed = null;
        jMatrix = null;
        double finalRMS = circularRms(data, params);
        double[][] paramsAll=new double[PARAMS_LENGTH+2][1];  //same layout as the rotated fit, with theta 0
        paramsAll[0][0]=params[0][0];
        paramsAll[1][0]=params[1][0];
        paramsAll[2][0]=params[2][0];
        paramsAll[3][0]=0;
        paramsAll[4][0]=params[3][0];
        // The single variance fills both the x and y variance rows, so callers reading the six-row
        // layout see a round profile.
        paramsAll[5][0]=params[3][0];
        return new Object[]{paramsAll, finalRMS, ending, data};
    }
    /**
     * RMS residual for the circular model, params[3] being the shared variance; empty data gives
     * NaN.
     */
    private static double circularRms(double[][] data, double[][] params){        
        int size = data.length;
        double sum = 0;
        double sigma_x_plus_plus = 1/(2*params[3][0]);
        for (int i = 0; i < size; i++){
            double aTemp = data[i][0] - params[1][0];
            double bTemp = data[i][1] - params[2][0];
            double qTemp = sigma_x_plus_plus*((aTemp*aTemp)+(bTemp*bTemp));
            double gauss = params[0][0]*Math.exp(-qTemp);
            double diff = data[i][2]-gauss;
            sum = sum + (diff*diff);
        }
        sum = Math.sqrt(sum/((double)size));
        return sum;
    }
    /**
     * Half the squared residual sum for the circular model, the measure tested by rho in fitIt3p.
     */
    private static double circularChiSquare(double[][] data, double[][] params){
        int size = data.length;
        double sum = 0;
        double sigma_x_plus_plus = 1/(2*params[3][0]);
        for (int i = 0; i < size; i++){
            double aTemp = data[i][0] - params[1][0];
            double bTemp = data[i][1] - params[2][0];
            double qTemp = sigma_x_plus_plus*((aTemp*aTemp)+(bTemp*bTemp));
            double gauss = params[0][0]*Math.exp(-qTemp);
            double diff = data[i][2]-gauss;
            sum = sum + (diff*diff);
        }
        return 0.5 * sum;
    }

    /**
     * Runs on a SwingWorker background thread after execute. Its return value is what get yields,
     * including the get inside done.
     */
    @Override
    protected Object doInBackground() {
      return fitAll();
    }
        
}
