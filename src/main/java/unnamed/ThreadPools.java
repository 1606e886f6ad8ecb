/*
 * Holds six fixed pools of THREADS threads each, created when the class is initialized, under the
 * names the jobs using them read. Nothing in this class submits work to them or shuts them down.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import talbeVik.TalbeVik;

/**
 * The main class's state under the name ThreadPools: the members used only under this name.
 */
public class ThreadPools extends TalbeVik {

	public static ExecutorService backgroundNeutralizerPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService lightFrameCalibrationPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService normalizeAlignedImagesPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService resamplingFramePool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService rgbCFAHolefixPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService rgbCFAImagesPool = Executors.newFixedThreadPool(THREADS);
}
