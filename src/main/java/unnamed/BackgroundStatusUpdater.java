/*
 * Runnable that writes a fixed status line, ending in the platform line separator, into
 * TaskPanel's shared message and appends it to the output area.
 */
package unnamed;

	class BackgroundStatusUpdater implements Runnable {
		
		final SampleBackgroundTask outer; 
		
		BackgroundStatusUpdater (SampleBackgroundTask outer) {
			this.outer = outer;
		}
		
        @Override
        public void run() {
        	TaskPanel.sharedMessage = "getting local background data from current area select boxes..." + System.lineSeparator();
            TaskPanel.outputArea.append(TaskPanel.sharedMessage);
        }
    }
