package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import talbeVik.TalbeVik;

/**
 * The main class's state under the name WorkerRegistry: the members used only under this name.
 */
public class WorkerRegistry extends TalbeVik {

	/**
	 * Both pools are created once, with THREADS workers, when this class loads. Later changes to
	 * THREADS never resize them.
	 */
	public static ExecutorService holeFixPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService lightCalibrationPool = Executors.newFixedThreadPool(THREADS);
}
