package unnamed;

/**
 * Blink state of the frame list's record stepping: DelayWorker keeps it visible for delayMillis
 * and then hides it again.
 */
public class BlinkController {

	/**
	 * Volatile, so a change made on one thread is seen by the others without locking.
	 */
	volatile boolean visible;

	long delayMillis;
}
