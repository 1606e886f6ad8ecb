/*
 * Delegates to owner.getTaskResult on whichever thread or executor runs this task.
 */
package unnamed;

class StartProcessingTask implements Runnable {

    final TaskPanel owner;

    StartProcessingTask(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getTaskResult();
    }

}//class StartProcessingTask
