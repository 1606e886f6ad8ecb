package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * Handles the X and Y scrollbars of the preview.
 */
  public class ScrollBarListener implements AdjustmentListener {

    /**
     * Kept by the listener but never read in this class; all state used below lives in static
     * fields of AppState and TalbeVik.
     */
    final AppState owner;

    public ScrollBarListener(AppState owner) {
      this.owner = owner;
    }

    // at least one scrollbar has changed in some way
    @Override
    public void adjustmentValueChanged(AdjustmentEvent ae) {

      // The cast assumes this listener is only registered on JScrollBar instances; any other
      // source would throw ClassCastException.
      JScrollBar scrollBar = (JScrollBar) ae.getSource();

      if ((scrollBar == TalbeVik.xScrollBar)
              || (scrollBar == TalbeVik.yScrollBar)) {

        // save X-scroll and Y-scroll values
        TalbeVik.scrollXValue = TalbeVik.xScrollBar.getValue();
        // Both values are stored on every event, so the saved pair stays in step even when only
        // one bar moved.
        TalbeVik.scrollYValue = TalbeVik.yScrollBar.getValue();

        // The refresh is scheduled only once the drag ends, so a drag does not start one render
        // per intermediate value.
        if (!scrollBar.getValueIsAdjusting()) {

          // not moving or just finished moving

          // trigger a delayed refresh when the preview is idle
          if (AppState.renderEnabled
                  && !WorkerPools.imagePanel.clickBusy
                  && !AppState.paused
                  && !AppState.redrawRequested && !AppState.reloadRequested) {
            // Skipped while the renderer is busy or the app is suspended, rendering or loading, so
            // a refresh cannot overlap those states.
            WorkerPools.imagePanel.startProgress(25);
          }

        } else if (scrollBar.getValueIsAdjusting()) {

          // currently dragging scrollbar
          AppState.adjusting = true;
          // stop preview refresh
          WorkerPools.imagePanel.resetProgress();

          // manage refreshTask
          if (AppState.refreshTask != null) {
            // Cancelled with interrupt, then cleared so the next idle event starts from no pending
            // task.
            AppState.refreshTask.cancel(true);
            AppState.refreshTask = null;
          }
        }
      }

    } // end adjustmentValueChanged

  }
