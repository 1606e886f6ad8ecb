/*
 * Runnable that appends TaskPanel's current shared message to the output area and leaves the
 * message unchanged.
 */
package unnamed;

	class SecondStatusLogAppender implements Runnable {
		
		final SampleBackgroundTask outer;
		
		SecondStatusLogAppender (SampleBackgroundTask outer) {
			this.outer = outer;
		}
		
        @Override
        public void run() {
            TaskPanel.outputArea.append(TaskPanel.sharedMessage);
        }
    }
