/*
 * When run, appends whatever TaskPanel's shared message holds to the output area, without changing
 * it.
 */
package unnamed;

	class StatusLogAppender implements Runnable {
		
		final SampleBackgroundTask outer;
		
		StatusLogAppender (SampleBackgroundTask outer) {
			this.outer = outer;
		}
		
        @Override
        public void run() {
            TaskPanel.outputArea.append(TaskPanel.sharedMessage);
        }
    }
