package unnamed;

import javax.swing.SwingWorker;

/**
 * Drizzle accumulation for rows startRow until endRow; several instances write into the shared
 * output frames and coverage map of one DrizzleResampler.
 */
class AccumulationWorker extends SwingWorker {
    final DrizzleResampler stack;
    int startRow;
    int endRow;
    boolean perFrame;
    AccumulationWorker(DrizzleResampler stack, int startRow, int endRow, boolean perFrame) {
        super();
        this.stack = stack;
        this.perFrame = perFrame;
        this.startRow = startRow;
        this.endRow = endRow;
        // Clamps the range end so the last thread's rounded-up range does not read past the input
        // rows.
        if (this.endRow > stack.rowCount) {
            this.endRow = stack.rowCount;
        }
    }
    protected Void accumulate() {
        if (isCancelled()) {return null;}
        setProgress(Math.min(5, 100));
        double[] input = new double[2];
        double[] output = new double[2];
        
        if (!perFrame) {
            // one transformation (of the first frame) shared by all frames
            for (int f = startRow; f < endRow; f++) {
                for (int x = 0; x < stack.frameCount; x++) {
                    for (int ky = 0; ky < stack.kernelSize; ky++) {
                        for (int kx = 0; kx < stack.kernelSize; kx++) {
                            double oldkernelValue = stack.kernel[ky][kx];
                            if (oldkernelValue == 0) {continue;}
                            // the kernel value (0 <= kernel[ky][kx] <= 1) represents the fraction
                            // of a frame pixel's area covered by a particular sub-position of the
                            // kernel. since in a distortion the kernel and frame pixels are no
                            // longer exactly registered, the kernel subposition needs to be
                            // transformed along with the frame pixel
                            // find the fractional position of this kernel sub position (-0.5..0.5)
                            double rx = stack.kernelMin + 0.5 * stack.kernelStep + kx * stack.kernelStep;
                            double ry = stack.kernelMin + 0.5 * stack.kernelStep + ky * stack.kernelStep;
                            // transform the pixel coordinates to output frame coords
                            input[0] = x + rx; input[1] = f + ry;
                            DistortionUtils.transformPoint(stack.frameData[0], input, output, stack.label, stack.pixelFraction, stack.scaleFactor, stack.rotationAngle);
                            // The bound is outWidth - 1 and outHeight - 1 so that rounding the
                            // position below stays inside the output arrays.
                            if (output[0] < 0 || output[0] > stack.outWidth - 1 || output[1] < 0 || output[1] > stack.outHeight - 1) {
                                continue; // skip pixels that project outside of output frame bounds
                            }
                            for (int frame = 0; frame < stack.numFrames; frame++) {
                                double newPixelValue = stack.inputFrames[frame][f][x];
                                if (newPixelValue == 0) {continue;} // skip image border pixels
                                int opx = (int) Math.round(output[0]);
                                int opy = (int) Math.round(output[1]);
                                // A zero output value means no contribution yet, so the first hit
                                // is stored directly instead of averaged.
                                double oldPixelValue = stack.outputFrames[frame][opy][opx];
                                if (oldPixelValue != 0) {
                                    // Coverage is stored unsigned in a byte (& 0xff) and serves as
                                    // the weight of the value already present; the result is a
                                    // running weighted mean.
                                    double newkernelValue = (stack.coverageMap[frame][opy][opx] & 0xff) + oldkernelValue;
                                    double weightedPixelValue = oldkernelValue * newPixelValue + (stack.coverageMap[frame][opy][opx] & 0xff) * oldPixelValue;
                                    weightedPixelValue = weightedPixelValue / newkernelValue;
                                    // Rounding the summed weight back into a byte loses fractions:
                                    // weights 0.4 and 0.4 store 1, not 0.8.
                                    stack.coverageMap[frame][opy][opx] = (byte) (int)Math.round(newkernelValue);
                                    // A weight of 128 or more wraps negative when cast to byte; it
                                    // is pinned to 127 to keep the running weight positive.
                                    if (stack.coverageMap[frame][opy][opx] < 0) {stack.coverageMap[frame][opy][opx] = (byte) 127;}
                                    newPixelValue = weightedPixelValue;
                                } else {
                                    stack.coverageMap[frame][opy][opx] = (byte) Math.max(1, (int)Math.round(oldkernelValue));
                                }
                                stack.outputFrames[frame][opy][opx] = (float) newPixelValue;
                            }
                        }
                    }                  
                }
                // Maps row progress into the 5..65 percent band.
                setProgress(Math.min((int) ((f - startRow + 0.0) / (endRow - startRow + 0.0) * 60 + 5), 100));
            }
        } else {
            // each frame uses its own transformation
            for (int f = startRow; f < endRow; f++) {
                for (int x = 0; x < stack.frameCount; x++) {
                    for (int frame = 0; frame < stack.numFrames; frame++) {
                        for (int ky = 0; ky < stack.kernelSize; ky++) {
                            for (int kx = 0; kx < stack.kernelSize; kx++) {
                                double oldkernelValue = stack.kernel[ky][kx];
                                if (oldkernelValue == 0) {continue;}
                                // the kernel value (0 <= kernel[ky][kx] <= 1) represents the fraction
                                // of a frame pixel's area covered by a particular sub-position of the
                                // kernel. since in a distortion the kernel and frame pixels are no
                                // longer exactly registered, the kernel subposition needs to be
                                // transformed along with the frame pixel
                                // find the fractional position of this kernel sub position (-0.5..0.5)
                                double rx = stack.kernelMin + 0.5 * stack.kernelStep + kx * stack.kernelStep;
                                double ry = stack.kernelMin + 0.5 * stack.kernelStep + ky * stack.kernelStep;
                                // transform the pixel coordinates to output frame
                                input[0] = x + rx; input[1] = f + ry;
                                // Unlike the shared path, each frame uses its own transform data,
                                // so the transform is applied per frame inside the frame loop.
                                DistortionUtils.transformPoint(stack.frameData[frame], input, output, stack.label, stack.pixelFraction, stack.scaleFactor, stack.rotationAngle);
                                if (output[0] < 0 || output[0] > stack.outWidth - 1 || output[1] < 0 || output[1] > stack.outHeight - 1) {
                                    continue; // skip pixels that project outside of output frame bounds
                                }
                                double newPixelValue = stack.inputFrames[frame][f][x];
                                if (newPixelValue == 0) {continue;} // skip image border pixels
                                int opx = (int) Math.round(output[0]);
                                int opy = (int) Math.round(output[1]);
                                double oldPixelValue = stack.outputFrames[frame][opy][opx];
                                if (oldPixelValue != 0) {
                                    double newkernelValue = (stack.coverageMap[frame][opy][opx] & 0xff) + oldkernelValue;
                                    double weightedPixelValue = oldkernelValue * newPixelValue + (stack.coverageMap[frame][opy][opx] & 0xff) * oldPixelValue;
                                    weightedPixelValue = weightedPixelValue / newkernelValue;
                                    stack.coverageMap[frame][opy][opx] = (byte) (int)Math.round(newkernelValue);
                                    if (stack.coverageMap[frame][opy][opx] < 0) {stack.coverageMap[frame][opy][opx] = (byte) 127;}
                                    newPixelValue = weightedPixelValue;
                                } else {
                                    stack.coverageMap[frame][opy][opx] = (byte) Math.max(1, (int)Math.round(oldkernelValue));
                                }
                                stack.outputFrames[frame][opy][opx] = (float) newPixelValue;
                            }
                        }
                    }
                }
                setProgress(Math.min((int) ((f - startRow + 0.0) / (endRow - startRow + 0.0) * 60 + 5), 100));
            }
        }
        input = null;
        output = null;
        if (isCancelled()) {return null;}
        setProgress(Math.min(100, 100)); 
        return null;
    }
    
    @Override
    protected Object doInBackground() {
        return accumulate();
    }
}
