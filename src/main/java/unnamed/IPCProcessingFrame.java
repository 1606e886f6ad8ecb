/*
 * Holds eight static fixed-size thread pools, one per processing stage, each sized by THREADS from
 * TalbeVik; all are created when this class is first initialized, after TalbeVik's own static
 * setup.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import talbeVik.TalbeVik;

/**
 * The main class's state under the name IPCProcessingFrame: the members used only under this name.
 */
public class IPCProcessingFrame extends TalbeVik {

	/**
	 * Each pool starts its threads only as tasks are submitted; newFixedThreadPool throws
	 * IllegalArgumentException when THREADS is zero or negative, which fails this class's
	 * initialization.
	 */
	public static ExecutorService alignExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService backgroundNeutralizerExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService cfaImageCreatorExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService channelMultiplierExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService fitsConverterExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService holeFixerExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService imageConverterExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService normalizerExecutor = Executors.newFixedThreadPool(THREADS);
}
