/*
 * Shows the worker's prepared text in the task label on the event thread, then sets ready.
 */
package unnamed;

class SetSubTaskTask implements Runnable {
	final ConsoleWorker owner;
	
	SetSubTaskTask (ConsoleWorker owner) {
		this.owner=owner;
	}
	
    public void run() {
        owner.console.taskLabel.setText(owner.text);
        owner.ready=true;
    }
}
