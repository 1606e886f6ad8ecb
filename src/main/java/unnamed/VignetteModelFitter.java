/*
 * Fits a vignetting surface to sampled (x, y, intensity) points on a SwingWorker thread.
 * fitParameters first fits a six-parameter Gaussian to the logarithm of the intensities with a
 * trust-region dogleg iteration in rescaled coordinates. Depending on modelType and the sample
 * count, it then may pass that result as a starting point to one of three refinement workers on
 * AppState.executor, polling every 100 ms and cancelling the child when this worker is cancelled.
 * The fit stores rmsError, residuals, modelName and modelNote in fields for the getters.
 * computeModelGrid and computeModelValue evaluate a model chosen by name and record the grid's
 * value range for getValueRange.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**	Non-linear fitting of a vignetting model to sampled intensities. First an approximate Gaussian
 *	function with 6 parameters is fitted on the log-transformed samples; then, depending on the model type
 *	and the number of samples, a Kang-Weiss vignetting model (without or with geometric factor) or a circular
 *	model with linear Light Pollution gradient is fitted, starting from the Gaussian approximation.
 */
public class VignetteModelFitter extends SwingWorker {
    /**
     * Each row holds x, y and intensity in columns 0, 1 and 2; intensities must be positive for
     * Math.log in fitParameters to give finite values.
     */
    private double [][] samples;
    private int width, height;
    /**
     * minValue and maxValue are set only by computeModelGrid, so getValueRange reports the
     * extremes of the most recently computed grid.
     */
    private double rmsError, minValue, maxValue;
    private double [] residuals;
    private String modelName, modelNote;
    /**
     * Selects the refinement branch in fitParameters: 1 picks the circular model, 2 the elliptical
     * model without geometric factor, 3 the one with geometric factor when there are more than 26
     * samples.
     */
    private int modelType;
    /** Names of the refined models that can be chosen. */
    public static final String [] MODEL_NAMES = {"circulair, fixed center + lin.grad", "elliptical KangWeiss without GF", "elliptical KangWeiss with GF"};

    /**
     * The sample array is kept by reference and read later on the worker thread, so the caller
     * should not change it while the fit runs.
     */
    public VignetteModelFitter(double [][] samplesXYZ, int width, int height, int modelType){
        this.samples = samplesXYZ;
        this.width = width;
        this.height = height;
        this.modelType = modelType;
    }
    
    /**
     * Drops the references to the samples, residuals and model name; after this getModelName
     * returns null and a new fit cannot run on this instance.
     */
    public void clear(){
        this.residuals = null;
        this.samples = null;
        this.modelName = null;
    }
    
    public String getModelName(){
        return this.modelName;
    }
    
    public String getModelNote(){
        return this.modelNote;
    }
    
    /** Compute the values of the named model on a regular grid of pixel coordinates between (xOffset, xmax) in the x-direction and 
        (yOffset, ymax) in the y-direction.*/
    public double [] computeModelGrid(int xOffset, int xmax, int yOffset, int ymax, double [][] p, String modelName){
        // An unrecognised model name leaves g null, so the method returns null and the stored
        // value range is left unchanged.
        double [] g = null;
        if ( modelName.equals("Gaussian approximation of Kang-Weiss vignetting model")){
                this.minValue = Double.POSITIVE_INFINITY;
                this.maxValue = Double.NEGATIVE_INFINITY;

                // Both upper bounds are exclusive: xOffset 10 and xmax 14 give width 4, covering x
                // = 10..13, and the grid is stored row by row with index x + y*width.
                int height = ymax - yOffset;
                final int width = xmax - xOffset;
                g = new double[width*height];

                // Model function: exp(p[0])*exp(-(p[3]*(x-p[1])^2+p[4]*(x-p[1])*(y-p[2])+p[5]*(y-p[2])^2)/2)
                final double factor = Math.exp(p[0][0]);
                for (int y = 0, row; y < height; y++){
                    row = y*width;
                    // Pixel coordinates are compared directly with p[1] and p[2], which matches
                    // the parameters after fitParameters has undone its coordinate scaling.
                    final double deltaY = y + yOffset - p[2][0];
                    for (int x = 0, index; x < width; x++){
                        index = x + row;
                        final double deltaX = x + xOffset - p[1][0];
                        g[index] = factor*Math.exp(-(p[3][0]*deltaX*deltaX 
                                    + p[4][0]*deltaX*deltaY 
                                    + p[5][0]*deltaY*deltaY)/2.0);
                        if (g[index] < this.minValue){
                            this.minValue = g[index];
                        }
                        if (g[index] > this.maxValue){
                            this.maxValue = g[index];
                        }
                    }
                }
        }
        else if ( modelName.equals("Kang-Weiss elliptical vignetting model without geometric factor")){
            // Each evaluateGrid returns an Object array of the grid, its minimum and its maximum,
            // which are unpacked into the grid and the range fields.
            Object [] parameters = KangWeissVignetteFitWorker.evaluateGrid(xOffset, xmax, yOffset, ymax, p);
            g = (double [])parameters[0];
            this.minValue = (Double)parameters[1];
            this.maxValue = (Double)parameters[2];
        }
        else if ( modelName.equals("Kang-Weiss elliptical vignetting model with geometric factor")){
            Object [] parameters = VignetteFitTask.evaluateGrid(xOffset, xmax, yOffset, ymax, p);
            g = (double [])parameters[0];
            this.minValue = (Double)parameters[1];
            this.maxValue = (Double)parameters[2];
        }
        else if ( modelName.equals("Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution")){
            Object [] parameters = KangWeissVignetteFitter.evaluateGrid(xOffset, xmax, yOffset, ymax, p);
            g = (double [])parameters[0];
            this.minValue = (Double)parameters[1];
            this.maxValue = (Double)parameters[2];
        }
        return g;
    }

    public double computeModelValue(double [][] p, String modelName){
        // Returns the model's central level; for the Gaussian this is the peak exp(p[0]), and an
        // unrecognised name gives 0.
        double value = 0;
        if ( modelName.equals("Gaussian approximation of Kang-Weiss vignetting model")){
            value = Math.exp(p[0][0]);
        }
        else if ( modelName.equals("Kang-Weiss elliptical vignetting model without geometric factor")){
            value = KangWeissVignetteFitWorker.backgroundLevel(p);
        }
        else if ( modelName.equals("Kang-Weiss elliptical vignetting model with geometric factor")){
            value = VignetteFitTask.backgroundLevel(p);
        }
         else if ( modelName.equals("Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution")){
            value = KangWeissVignetteFitter.backgroundLevel(p);
        }
        return value;
    }

    public double [] getValueRange(){
        // A new array is returned on each call, so callers may change it without affecting the
        // stored range.
        double [] range = new double[2];
        range[0] = this.minValue;
        range[1] = this.maxValue;
        return range;
    }

    public double getRmsError(){
        return this.rmsError;
    }

    public double [] getResiduals(){
        return this.residuals;
    }

    /*Returns the center of an image of the given size.*/
    protected static double [] computeCenter(final int width, final int height){
        double [] center = new double[2];
        // The division is integer division before widening, so odd sizes round down: width 1001
        // gives 500.0.
        center[0] = width/2;
        center[1] = height/2;
        return center;
    }

    /*Returns mean distance of points to the given center.*/
    protected static double meanDistanceTo(final double [][] xyFirstPair, final double [] center){
        double dist = 0.0;
        // An empty array makes the result 0/0, which is NaN.
        for (int i = 0; i < xyFirstPair.length; i++){
            final double deltax = xyFirstPair[i][0] - center[0];
            final double deltay = xyFirstPair[i][1] - center[1];
            dist = dist + Math.sqrt(deltax*deltax + deltay*deltay);

        }
        return dist/xyFirstPair.length;
    }

    /*Gaussian fit of Kang-Weiss illumination model with a trust-region (dogleg) non-linear fit.*/
    protected double [][] fitParameters(){
        // Math.min(1, 100) is 1, so the progress bar starts at 1 percent.
        this.setProgress(Math.min(1, 100)); // starting progress bar
        if ( isCancelled() ){
            return null;
        }
        int nvars = 6;
        double [][] parameters = new double[nvars][1];
        // All samples enter a single least-squares problem, so the matrices below grow with the
        // sample count: dj is length by 6.
        final int length = samples.length;
        // Scaled coordinates and log-transformed intensities
        final double [][] z = new double[length][3];
        final double [] logIntensity = new double[length];
        for (int k = 0; k < length; k++) {
            logIntensity[k] = Math.log(samples[k][2]);
        }
        // The largest log intensity is the starting amplitude p[0] and also the fallback step base
        // when p[0] is exactly zero.
        double z0 = Statistics.max(logIntensity);
        final double scale = Math.sqrt(2)/meanDistanceTo(z, computeCenter(width, height));
        // Both axes use the same factor; the rescaling after the loop multiplies all three
        // quadratic coefficients by xfactor squared and relies on this equality.
        final double xfactor = scale;
        final double yfactor = scale;
        for (int k = 0; k < length; k++) {
            z[k][0] = samples[k][0]*xfactor;
            z[k][1] = samples[k][1]*yfactor;
            z[k][2] = Math.log(samples[k][2]);
        }

        parameters[0][0] = z0;
        //
        double [][] W = null;
        double offset = Statistics.min(logIntensity);
        W = new double[length][length];
        for (int i = 0; i < length; i++){
          W[i][i]= Math.pow((1 - (logIntensity[i] - offset)/(z0-offset)), 2);
        }
        //
        final double [] xyscaledCenter = computeCenter(width, height);
        // The starting centre is the image centre in scaled coordinates.
        final double x0 = xyscaledCenter[0]*xfactor;
        final double y0 = xyscaledCenter[1]*yfactor;
        parameters[1][0] = x0;
        parameters[2][0] = y0;
        // Each quadratic coefficient starts at 0.5/(half-extent)^2 in scaled units, so the
        // exponent falls by about 1/4 at the image edge; a scaled width of 2 gives tx0 = 0.5.
        final double tx0 = 0.5/(width*xfactor/2d*(width*xfactor/2d));
        parameters[3][0] = tx0;
        final double txy0 = 0.5/(width*xfactor/2d*(height*yfactor/2d));
        parameters[4][0] = txy0;
        final double ty0 = 0.5/(height*yfactor/2d*(height*yfactor/2d));
        parameters[5][0] = ty0;
        //
        // MARQUART
        double chiSquared = computeRmsError(z, parameters);
        // lambda is the trust-region radius; it doubles after very good steps and halves after
        // poor ones.
        double lambda = 0.0001;
        double relStepSize = 0.00001;
        double tmpChiSquared = chiSquared;
        // The loop stops on convergence, when the radius falls below 1E-10, or after 10000
        // iterations.
        for (int iteration = 0 ; iteration < 10000; iteration++){
            chiSquared = tmpChiSquared;
            double [][] difference = null;
            // Model function: logq=p[0]-(p[3]*(x-p[1])^2+p[4]*(x-p[1])*(y-p[2])+p[5]*(y-p[2])^2)/2
            // Difference = Zi - logq(Ai)
            difference = new double[length][1];
            // difference[k] is the residual of the log model at sample k, used as the right-hand
            // side for the gradient.
            for (int k = 0; k < length; k++) {
                final double deltax = z[k][0] - parameters[1][0];
                final double deltay = z[k][1] - parameters[2][0];
                final double logqi = parameters[0][0]
                                    -(parameters[3][0]*deltax*deltax
                                    +parameters[4][0]*deltax*deltay
                                    +parameters[5][0]*deltay*deltay)/2.0;
                difference[k][0] = z[k][2] - logqi;
            }
            // Jacobian matrix by central differences
            final double [][] dj = new double[length][nvars];
            for (int k = 0; k < length; k++) {
                final double deltax = z[k][0] - parameters[1][0];
                final double deltay = z[k][1] - parameters[2][0];
                final double exponent = -(parameters[3][0]*deltax*deltax
                                    +parameters[4][0]*deltax*deltay
                                    +parameters[5][0]*deltay*deltay)/2.0;
                double zero = 0;
                // Each step h is relative to the current parameter and falls back to relStepSize
                // times that parameter's start value when the parameter is exactly zero, avoiding
                // a zero divisor.
                double h = parameters[0][0]*relStepSize;
                if (h == zero) {
                    h = relStepSize*z0;
                }
                double varyingParameter = parameters[0][0] + h;
                final double fPlus = varyingParameter + exponent;
                varyingParameter = parameters[0][0] - h;
                final double fMinus = varyingParameter + exponent;
                // The model is linear in p[0], so this entry is 1 up to rounding.
                dj[k][0] = (fPlus-fMinus)/(2*h);
                   //
                h = parameters[1][0]*relStepSize;
                if (h == zero){
                    h = relStepSize*x0;
                }
                final double deltaxPlus = z[k][0] - (parameters[1][0]+h);
                double varyingParameterPlus = parameters[0][0]
                                            -(parameters[3][0]*deltaxPlus*deltaxPlus
                                            +parameters[4][0]*deltaxPlus*deltay
                                            +parameters[5][0]*deltay*deltay)/2.0;
                final double deltaxMinus = z[k][0] - (parameters[1][0]-h);
                double varyingParameterMinus = parameters[0][0]
                                            -(parameters[3][0]*deltaxMinus*deltaxMinus
                                            +parameters[4][0]*deltaxMinus*deltay
                                            +parameters[5][0]*deltay*deltay)/2.0;
                dj[k][1] = (varyingParameterPlus-varyingParameterMinus)/(2*h);
                   //
                  h = parameters[2][0]*relStepSize;
                if (h == 0){
                    h = relStepSize*y0;
                }
                final double deltayPlus = z[k][1] - (parameters[2][0]+h);
                varyingParameterPlus = parameters[0][0]
                                        -(parameters[3][0]*deltax*deltax
                                        +parameters[4][0]*deltax*deltayPlus
                                        +parameters[5][0]*deltayPlus*deltayPlus)/2.0;
                final double deltayMinus = z[k][1] - (parameters[2][0]-h);
                double varyingParameterMinus2 =  parameters[0][0]
                                        -(parameters[3][0]*deltax*deltax
                                        +parameters[4][0]*deltax*deltayMinus
                                        +parameters[5][0]*deltayMinus*deltayMinus)/2.0;
                dj[k][2] = (varyingParameterPlus-varyingParameterMinus2)/(2*h);
                //
                h = parameters[3][0]*relStepSize;
                if (h == 0){
                    h = relStepSize*tx0;
                }
                varyingParameterPlus =  parameters[0][0]
                            -((parameters[3][0]+h)*deltax*deltax
                            +parameters[4][0]*deltax*deltay
                            +parameters[5][0]*deltay*deltay)/2.0;
                varyingParameterMinus = parameters[0][0]
                                            -((parameters[3][0]-h)*deltax*deltax
                                            +parameters[4][0]*deltax*deltay
                                            +parameters[5][0]*deltay*deltay)/2.0;
                // The model is linear in p[3], p[4] and p[5], so these central differences equal
                // -dx^2/2, -dx*dy/2 and -dy^2/2 up to rounding.
                dj[k][3] = (varyingParameterPlus-varyingParameterMinus)/(2*h);
                //
                h = parameters[4][0]*relStepSize;
                if (h == zero){
                    h = relStepSize*txy0;
                }
                varyingParameterPlus =   parameters[0][0]
                                            -(parameters[3][0]*deltax*deltax
                                            +(parameters[4][0]+h)*deltax*deltay
                                            +parameters[5][0]*deltay*deltay)/2.0;
                varyingParameterMinus = parameters[0][0]
                                            -(parameters[3][0]*deltax*deltax
                                            +(parameters[4][0]-h)*deltax*deltay
                                            +parameters[5][0]*deltay*deltay)/2.0;
                dj[k][4] = (varyingParameterPlus-varyingParameterMinus)/(2*h);
                //
                h = parameters[5][0]*relStepSize;
                if (h == 0){
                    h = relStepSize*ty0;
                }
                varyingParameterPlus = parameters[0][0]
                                        -(parameters[3][0]*deltax*deltax
                                        +parameters[4][0]*deltax*deltay
                                        +(parameters[5][0]+h)*deltay*deltay)/2.0;
                varyingParameterMinus = parameters[0][0]
                                        -(parameters[3][0]*deltax*deltax
                                        +parameters[4][0]*deltax*deltay
                                        +(parameters[5][0]-h)*deltay*deltay)/2.0;
            dj[k][5] = (varyingParameterPlus - varyingParameterMinus)/(2*h);
            }

            // Cancellation is checked between the costly stages so a cancelled fit returns null
            // without finishing the iteration.
            if (isCancelled()) { // check if computations not cancelled around CPU intensive Matrix multiplication...
                return null;
            }

            // g = D^T * difference
            final double [][] g = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(dj), difference, false, false);
            final double [][] gt = MatrixOperations.transpose(g);
            final double [][] numer = MatrixOperations.multiplyMatrices(gt, g, false, false);
            // A = D^T * D
            final double [][] jTj = MatrixOperations.multiplyMatrices(dj, null, true, false);
            final double [][] denom = MatrixOperations.multiplyMatrices(gt, MatrixOperations.multiplyMatrices(jTj, g, false, false), false, false);
            // Steepest descent step: pWeg = -alpha * g
            final double alpha = numer[0][0] / denom[0][0];

            final double [][] pWeg = new double[parameters.length][1];
            for (int i = 0; i < parameters.length; i++) {
                pWeg[i][0] = -alpha*g[i][0];
            }

            final double norm = DistanceUtils.normOfFirstColumn(pWeg);

            boolean invertable = true;
            // A null inverse means J^T J is singular, for example with too few distinct sample
            // positions, and the step then uses steepest descent only.
            final double [][] Hmg = MatrixOperations.invertMatrix(jTj);
            if (Hmg == null){
                invertable = false;
            }
            final double [][] h_dm_g = new double[parameters.length][1];
            if (invertable ){
                // h_gn = -(J^T J)^-1 g
                final double [][] h_gn = MatrixOperations.multiplyMatrices(Hmg, g, false, false);
                for (int k = 0; k < parameters.length; k++) {
                    h_gn[k][0] = -h_gn[k][0];
                }

                if (isCancelled()) { // check if computations not cancelled around CPU intensive Matrix multiplication...
                    return null;
                }
                // A steepest descent step longer than the radius is shrunk to length lambda; a
                // shorter one is extended toward the Gauss-Newton step.
                if (norm >= lambda) {// h_dm_g is a scaled down steepest descent direction
                    final double factor = (lambda)/norm;
                    for (int k = 0; k < parameters.length; k++) {
                        h_dm_g[k][0] = factor*pWeg[k][0];
                    }
                }
                else{
                    // Go along the dogleg path from the steepest descent step towards the Gauss-Newton step, at most to the latter.
                    final double [][] g_pWeg = new double[parameters.length][1];
                    for (int k = 0; k < parameters.length; k++) {
                        g_pWeg[k][0] = h_gn[k][0] - pWeg[k][0];
                    }
                    // factor - 1 is the fraction of the way from pWeg to h_gn: lambda 0.01, norm
                    // 0.004 and a gap of 0.012 give factor 1.5, halfway; the cap at 2 stops at the
                    // Gauss-Newton step itself.
                    double factor = (lambda - norm)/DistanceUtils.normOfFirstColumn(g_pWeg) + 1;
                    if (factor > 2){
                        factor = 2;
                    }
                    for (int k = 0; k < parameters.length; k++) {
                        h_dm_g[k][0] = pWeg[k][0] + (factor-1)*g_pWeg[k][0];
                    }
                }
            }
            // Not invertible: steepest descent only
            else{
                if (isCancelled()) { // check if computations not cancelled around CPU intensive Matrix multiplication...
                    return null;
                }
                // With no Gauss-Newton step, the steepest descent step is either cut to length
                // lambda or used unchanged when it already fits inside the radius.
                if (norm >= lambda) {
                    final double factor = (lambda)/norm;
                    for (int k = 0; k < parameters.length; k++) {
                        h_dm_g[k][0] = factor*pWeg[k][0];
                    }
                }
                else{ // Steepest descent step within radius...
                    final double factor = 1.;
                    for (int k = 0; k < parameters.length; k++) {
                        h_dm_g[k][0] = factor*pWeg[k][0];
                    }
                }
            }

            final double [][] h_dm_gt = MatrixOperations.transpose(h_dm_g);

            // pr = -p^T * g - 0.5 * p^T * A * p
            final double [][] predDecrease = MatrixOperations.multiplyMatrices(h_dm_gt, g, false, false);
            final double [][] curvature = MatrixOperations.multiplyMatrices(h_dm_gt, MatrixOperations.multiplyMatrices(jTj, h_dm_g, false, false), false, false);
            final double pr = -predDecrease[0][0] - 0.5*curvature[0][0];
            final double [][] x_new = new double[parameters.length][parameters[0].length];
            for (int k = 0; k < h_dm_g.length; k++) {
                x_new[k][0] = parameters[k][0] - h_dm_g[k][0];
            }
            // ared = f(x) - f(x_new)
            if (isCancelled()) { // check if computations not cancelled around CPU intensive Matrix multiplication...
                return null;
            }
            // The actual decrease ared uses the same half-sum-of-squares objective as the
            // quadratic model, so ared/pr compares like with like.
            final double ared = halfSumSquaredError(z, parameters) - halfSumSquaredError(z, x_new);
            final double r = ared/pr;
            // A ratio above 0.25 accepts the step; above 0.75 the model is trusted enough to
            // double the radius as well.
            if (r > 0.25) { // Here the step is accepted
                parameters = x_new;
                tmpChiSquared = computeRmsError(z, parameters);
                if (r > 0.75){
                    lambda = 2*lambda;
                }
                // The relative change of the RMS error is measured against the new value; below
                // 1E-5 in size the fit counts as converged.
                final double relativeChange = (tmpChiSquared-chiSquared)/tmpChiSquared;
                // Check if convergence, otherwise continue iterating...
                if (Math.abs(relativeChange) < 1E-5) {
                    break;
                }
            }
            else{
                // A rejected step keeps the parameters and halves the radius, so repeated
                // rejections end the loop after about 30 halvings from 0.0001.
                lambda = lambda/2.;
                if (lambda < 1E-10){ // break if step too small...
                    break;
                }
            }
        }

        // undo image scaling for display
        parameters[1][0]=parameters[1][0]/xfactor;
        parameters[2][0]=parameters[2][0]/yfactor;
        parameters[3][0]=parameters[3][0]*xfactor*xfactor;
        parameters[4][0]=parameters[4][0]*xfactor*xfactor;
        parameters[5][0]=parameters[5][0]*xfactor*xfactor;

        // z is returned to pixel units so the RMS error and residuals below match the unscaled
        // parameters.
        for (int i = 0 ; i < z.length; i++){
            z[i][0] = z[i][0]/xfactor;
            z[i][1] = z[i][1]/yfactor;
        }
        
        this.rmsError = computeRmsError(z, parameters);
        this.residuals = computeResiduals(z, parameters);
        // These Gaussian results stay as the final answer when no refinement branch runs.
        this.modelName = "Gaussian approximation of Kang-Weiss vignetting model"; // generic fit for Kang-Weiss models
        // Try a more complicated model
        boolean circularModel = true & (length>=8) & (modelType==1);
        boolean ellipticalModel = true & (length>=8) & (modelType!=1);
        if (circularModel){
            KangWeissVignetteFitter lightPollutionFitter = new KangWeissVignetteFitter(this.samples, this.width, this.height, parameters);
            // The child runs on the shared executor while this thread polls isDone every 100 ms;
            // an interrupt of the sleep is ignored and the loop just polls again.
            AppState.executor.submit(lightPollutionFitter);
            while (!lightPollutionFitter.isDone()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                // Cancelling this worker cancels the child with interruption and returns null, so
                // no partly refined result is reported.
                if ( isCancelled() ){
                    lightPollutionFitter.cancel(true);
                    lightPollutionFitter = null;
                    return null;
                }
            }
                try {
                    // From here the parameters are in the child's format, and the name and note
                    // come from the same child.
                    parameters = (double [][])lightPollutionFitter.get();
                    this.rmsError = lightPollutionFitter.getRmsError();
                    this.residuals = lightPollutionFitter.getResiduals();
                    this.modelName = lightPollutionFitter.getModelName();
                    this.modelNote = lightPollutionFitter.getSummary();
                } catch (InterruptedException ex){
                        cancel(true);
                }
                catch (ExecutionException ex){
                    // A failure inside the child is shown to the user and cancels this worker,
                    // which then returns null below.
                    WorkerErrorDialog.showWorkerError(ex, new String("ModelVignetteFunctionKangWeissNoGFLinearLP"));
                    cancel(true);
                }
                catch (CancellationException ex){
                    cancel(true);
                }
                lightPollutionFitter = null;
            if (isCancelled()){
                return null;
            }
        }
        else if (ellipticalModel){
            // Models without geometric factor are used for modelType 2 and also for any other
            // modelType with at most 26 samples; e.g. modelType 3 with 20 samples takes this path.
            if ((length<=26)|(modelType==2)){ // model without geometric factor
                KangWeissVignetteFitWorker noGeometricFitter = new KangWeissVignetteFitWorker(samples, width, height, parameters);
                AppState.executor.submit(noGeometricFitter);
                while (!noGeometricFitter.isDone()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    if ( isCancelled() ){
                        noGeometricFitter.cancel(true);
                        noGeometricFitter = null;
                        return null;
                    }
                }
                try { // all the return parameters must be loaded...
                    parameters = (double [][])noGeometricFitter.get();
                    this.rmsError = noGeometricFitter.getRmsError();
                    this.residuals = noGeometricFitter.getResiduals();
                    this.modelName = noGeometricFitter.getDescription();
                    this.modelNote = noGeometricFitter.getSummary();
                } catch (InterruptedException ex){
                        cancel(true);
                }
                catch (ExecutionException ex){
                    WorkerErrorDialog.showWorkerError(ex, new String("ModelVignetteFunctionKangWeissWithoutGeometricFactor"));
                    cancel(true);
                }
                catch (CancellationException ex){
                    cancel(true);
                }
                noGeometricFitter = null;

                if (isCancelled()){
                    return null;
                }
            }
            else if (length>26) {
                if (modelType==3){ // model with geometric factor
                    VignetteFitTask geometricFitter = new VignetteFitTask(samples, width, height, parameters);
                    AppState.executor.submit(geometricFitter);
                    while (!geometricFitter.isDone()){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                        if ( isCancelled() ){
                            geometricFitter.cancel(true);
                            geometricFitter = null;
                            return null;
                        }
                    }
                    try { // all the return parameters must be loaded...
                        parameters = (double [][])geometricFitter.get();
                        this.rmsError = geometricFitter.getFitError();
                        this.residuals = geometricFitter.getResiduals();
                        this.modelName = geometricFitter.getModelName();
                        this.modelNote = geometricFitter.getReport();
                    } catch (InterruptedException ex){
                            cancel(true);
                    }
                    catch (ExecutionException ex){
                        WorkerErrorDialog.showWorkerError(ex, new String("ModelVignetteFunctionKangWeissWithGeometricFactor"));
                        cancel(true);
                    }
                    catch (CancellationException ex){
                        cancel(true);
                    }
                    geometricFitter = null;

                    if (isCancelled()){
                        return null;
                    }
                }
            }
        }
        // Returns either the Gaussian parameters in pixel units or the refined model's parameters,
        // matching the stored modelName.
        return parameters;
    }

    /** Returns RMS estimate of deviation of Gaussian model from sampled data.*/
    private static double computeRmsError(final double [][] z, final double [][] p){
        // Fewer than one sample makes sum/nPoints equal 0/0, so the result is NaN.
        final int nPoints = z.length;
        double sum = 0.0;
        for (int i = 0; i < nPoints; i++) {
            final double deltax = z[i][0] - p[1][0];
            final double deltay = z[i][1] - p[2][0];
            final double logqi = p[0][0]
                                -(p[3][0]*deltax*deltax
                                +p[4][0]*deltax*deltay
                                +p[5][0]*deltay*deltay)/2.0;
            final double diff = z[i][2] - logqi;
            sum = sum + diff*diff;
        }
        // Equals sqrt(2*halfSumSquaredError/nPoints) for the same arguments.
        return Math.sqrt(sum/nPoints);
    }

    /** Half the sum of squared differences of Gaussian model with log-transformed samples.*/
    private static double halfSumSquaredError(final double [][] z, final double [][] p){
        final int nPoints = z.length;
        double sum = 0.0;
        for (int i = 0; i < nPoints; i++) {
            final double deltax = z[i][0] - p[1][0];
            final double deltay = z[i][1] - p[2][0];
            final double logqi = p[0][0]
                                -(p[3][0]*deltax*deltax
                                +p[4][0]*deltax*deltay
                                +p[5][0]*deltay*deltay)/2.0;
            final double diff = z[i][2] - logqi;
            sum = sum + diff*diff;
        }
        // The factor 0.5 matches the objective whose gradient is J^T times the residual, so it can
        // be compared with the predicted decrease pr.
        return 0.5*sum;
    }

    /** Returns array with individual differences of log-transformed samples vs. the Gaussian model.*/
    private static double [] computeResiduals(final double [][] z, final double [][] p){
        // Residuals are in log-intensity units, in the same order as the rows of z and thus of the
        // samples.
        final int nPoints = z.length;
        final double [] residuals = new double[nPoints];
        for (int i = 0; i < nPoints; i++) {
            final double deltax = z[i][0] - p[1][0];
            final double deltay = z[i][1] - p[2][0];
            final double logqi = p[0][0]
                                -(p[3][0]*deltax*deltax
                                +p[4][0]*deltax*deltay
                                +p[5][0]*deltay*deltay)/2.0;
            residuals[i] = z[i][2] - logqi;
        }
        return residuals;
    }

    @Override
    public void done() {
        try {
            // get rethrows any exception from doInBackground, so fit failures reach the error
            // dialog; interruption and cancellation are ignored.
            this.get();
        } catch (InterruptedException ex) {
        }
        catch (ExecutionException ex){
            WorkerErrorDialog.showWorkerError(ex, new String("ModelVignetteFunctionGaussianApproximation"));
        }
        catch (CancellationException ex){
        }
        // The samples are released whether the fit succeeded, failed or was cancelled.
        this.samples = null;
    }

    @Override
    protected Object doInBackground() {
        // The result is the parameter array, or null when the fit was cancelled.
        return this.fitParameters();
    }
}
