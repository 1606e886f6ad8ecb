/*
 * A Runnable whose run method calls hidePanel on the given options panel.
 */
package unnamed;

class ShowViewTask implements Runnable {
  final ProcessingOptionsPanel panel;

  final BatchCropListener listener;

  ShowViewTask (ProcessingOptionsPanel q, BatchCropListener e) {

    panel = q;
    this.listener = e;
  }

  @Override
  public void run () {
    panel.hidePanel ();
  }
}
