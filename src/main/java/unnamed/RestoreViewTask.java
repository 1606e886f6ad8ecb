/*
 * A Runnable whose run method calls showPanel on the given options panel.
 */
package unnamed;

class RestoreViewTask implements Runnable {
  final ProcessingOptionsPanel panel;

  final BatchCropListener listener;

  RestoreViewTask (ProcessingOptionsPanel q, BatchCropListener e) {

    panel = q;
    this.listener = e;
  }

  @Override
  public void run () {
    panel.showPanel ();
  }
}
