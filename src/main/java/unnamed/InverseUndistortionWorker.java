/*
 * Builds a combined forward-and-inverse parameter array for a lens model chosen by name, on a
 * SwingWorker background thread. For "noUndistortionModel" it simply doubles the identity
 * parameters. Otherwise it samples grid points over the image and pushes them through the forward
 * distortion given by the base parameters. It then hands the distorted points, as first argument,
 * and the original samples, as second, to a separate fitting worker on the shared executor. The
 * fitting worker is polled until it finishes, and a plain null result falls back to a fixed
 * default array. Cancellation is checked between stages, and any cancelled stage yields null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class InverseUndistortionWorker extends SwingWorker {
    /**
     * Forward parameters from the caller. Their length sets how many fitted values are copied into
     * the output, and done() drops the reference.
     */
    private double[] baseParameters;
    private int width;
    private int height;
    /**
     * Chooses the branch by exact, case-sensitive match. A name other than the three tested
     * strings skips both mapping and fitting.
     */
    private String modelType;

    public InverseUndistortionWorker(double[] parameters, int width, int height, String modelName) {
        this.baseParameters = parameters;
        this.width = width;
        this.height = height;
        this.modelType = modelName;
    }

    /**
     * Returns null whenever a checkpoint sees cancellation. Otherwise it returns an array twice
     * the parameter length, with the input in the first half and the fitted counterpart in the
     * second.
     */
    protected double[] computeUndistortionParameters() {
        if (this.isCancelled()) {
            return null;
        } else {
            double[] params;
            // This branch ignores baseParameters and the image size. For example, an identity
            // array of length n becomes length 2n with two equal halves.
            if (this.modelType.equals("noUndistortionModel")) {
                params = LensDistortion.IDENTITY_PARAMS;
                double[] concatenated = new double[params.length * 2];

                for(int j = 0; j < params.length; ++j) {
                    concatenated[j] = params[j];
                    concatenated[j + params.length] = params[j];
                }

                params = null;
                return concatenated;
            } else {
                // 10000 is only the count requested from the generator. The number of rows it
                // actually returns is what sizes mappedPoints.
                double[][] samplePoints = DistortionUtils.generateGridPoints(10000, this.width, this.height);
                if (this.isCancelled()) {
                    return null;
                } else {
                    double[][] mappedPoints = new double[samplePoints.length][2];
                    if (this.modelType.equals("radialUndistortion")) {
                        LensDistortion.distortPoints(this.baseParameters, samplePoints, mappedPoints);
                    } else if (this.modelType.equals("radialTangentialUndistortion")) {
                        DistortionMath.applyDistortionToPoints(this.baseParameters, samplePoints, mappedPoints);
                    }

                    if (this.isCancelled()) {
                        return null;
                    } else {
                        params = null;
                        if (this.isCancelled()) {
                            return null;
                        } else {
                            if (this.modelType.equals("radialUndistortion")) {
                                // The solver runs on the shared executor rather than on this
                                // thread, so this thread only waits for it.
                                DistortionSolver2 radialWorker = new DistortionSolver2(mappedPoints, samplePoints, this.baseParameters);
                                TalbeVik.workerExecutor.submit(radialWorker);

                                // Polling every 50 ms keeps this thread responsive to interrupts.
                                // An interrupt cancels the solver and abandons the result, and
                                // once isDone is true the following get() does not block.
                                while (!radialWorker.isDone()) {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        radialWorker.cancel(true);
                                        return null;
                                    }
                                }

                                // Every exception path cancels this worker, so the isCancelled
                                // check below returns null rather than using the default. Only a
                                // normal null result from the solver reaches the fallback.
                                try {
                                    params = (double[]) radialWorker.get();
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    WorkerErrorDialog.showWorkerError(e, new String("RadialModelInverse"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }

                                if (this.isCancelled()) {
                                    return null;
                                }

                                // Fall back to a neutral model centred on the image
                                if (params == null) {
                                    // The default sets indices 0 and 1 to the image centre, 2 to
                                    // 1.0 and 9 to the half diagonal. Every other entry is left at
                                    // zero.
                                    params = new double[10];
                                    double[] center = DistortionUtils.imageCenter(this.width, this.height);
                                    params[0] = center[0];
                                    params[1] = center[1];
                                    params[2] = 1.0D;
                                    params[9] = DistortionUtils.halfDiagonal(this.width, this.height);
                                }
                            } else if (this.modelType.equals("radialTangentialUndistortion")) {
                                DistortionFitWorker4 tangentialWorker = new DistortionFitWorker4(mappedPoints, samplePoints, this.baseParameters);
                                TalbeVik.workerExecutor.submit(tangentialWorker);

                                while (!tangentialWorker.isDone()) {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        tangentialWorker.cancel(true);
                                        return null;
                                    }
                                }

                                try {
                                    params = (double[]) tangentialWorker.get();
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    WorkerErrorDialog.showWorkerError(e, new String("RadialTangentialModelInverse"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }

                                if (this.isCancelled()) {
                                    return null;
                                }

                                // Fall back to a neutral model centred on the image
                                if (params == null) {
                                    // Same defaults as the radial branch, but in a sixteen-entry
                                    // array.
                                    params = new double[16];
                                    double[] center = DistortionUtils.imageCenter(this.width, this.height);
                                    params[0] = center[0];
                                    params[1] = center[1];
                                    params[2] = 1.0D;
                                    params[9] = DistortionUtils.halfDiagonal(this.width, this.height);
                                }
                            }

                            mappedPoints = null;
                            if (this.isCancelled()) {
                                return null;
                            } else {
                                // The loop reads params at every index of baseParameters, so the
                                // fitted array must be at least that long. Any fitted entries
                                // beyond that length are dropped.
                                double[] result = new double[this.baseParameters.length * 2];

                                for(int i = 0; i < this.baseParameters.length; ++i) {
                                    result[i] = this.baseParameters[i];
                                    result[i + this.baseParameters.length] = params[i];
                                }

                                return result;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ForwardAndInverseUndistortionParameterWorker"));
        } catch (CancellationException e) {
        }

        this.baseParameters = null;
    }

    @Override
    protected Object doInBackground() {
        return this.computeUndistortionParameters();
    }
}
