package unnamed;

/**
 * Runnable that puts the options panel into the viewer area by calling showPanel.
 */
class RestoreViewTask implements Runnable {
  final ProcessingOptionsPanel panel;

  final BatchModifyActionListener listener;

  RestoreViewTask (ProcessingOptionsPanel q, BatchModifyActionListener e) {

    panel = q;
    this.listener = e;
  }

  @Override
  public void run () {
    panel.showPanel ();
  }
}
