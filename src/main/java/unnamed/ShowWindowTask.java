/*
 * Lets FilterNamePanel's constructor hand showWindow to the event thread through
 * SwingUtilities.invokeLater.
 */
package unnamed;

    class ShowWindowTask implements Runnable {

        final FilterNamePanel panel;

        ShowWindowTask(FilterNamePanel panel) {
            this.panel = panel;
        }

        @Override
        public void run() {
            panel.showWindow();
        }
        
    }
