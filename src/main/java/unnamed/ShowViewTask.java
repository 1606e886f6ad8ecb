package unnamed;

/**
 * Runnable that calls hidePanel, putting the image viewer back in place.
 */
class ShowViewTask implements Runnable {
  final ProcessingOptionsPanel panel;

  final BatchModifyActionListener listener;

  ShowViewTask (ProcessingOptionsPanel q, BatchModifyActionListener e) {

    panel = q;
    this.listener = e;
  }

  @Override
  public void run () {
    panel.hidePanel ();
  }
}
