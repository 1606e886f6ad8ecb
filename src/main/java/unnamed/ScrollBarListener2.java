/*
 * Handles value changes from both ImageCanvas scroll bars. While a bar moves it stores the value,
 * sets resetPan and queues a display on the event thread, and it also stops the timer and cancels
 * rendering. When a bar is released it starts a short timer if the zoom state allows it.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/** Single listener object capable of responding to change events from more than
* one scroll bar.
*/
class ScrollBarListener2 implements AdjustmentListener
{
	final ImageCanvas viewer;

	ScrollBarListener2(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override public void adjustmentValueChanged(AdjustmentEvent event)
	{
		JScrollBar adjustmentBar = (JScrollBar) event.getSource();
		if (adjustmentBar == ImageCanvas.horizontalScrollBar || adjustmentBar == ImageCanvas.verticalScrollBar)
		{
			if (adjustmentBar == ImageCanvas.horizontalScrollBar)
			{
				// Since && binds tighter than ||, any adjusting event passes; a settled event
				// passes only if the view is not stopped, zoom is above 1.0001, offset is zero and
				// syncing is off.
				if (event.getValueIsAdjusting()||!event.getValueIsAdjusting() && !viewer.stopped &&
									AppState.zoomLevel > 1.0001 && ImageCanvas.offsetX == 0 && !viewer.syncScrollBars)
				{
					TalbeVik.horizontalScrollValue = ImageCanvas.horizontalScrollBar.getValue();
					viewer.resetPan = true;
					SwingUtilities.invokeLater(new HorizontalScrollRefresh(this));
				}
			}
			else if (adjustmentBar == ImageCanvas.verticalScrollBar)
			{
				if (event.getValueIsAdjusting()||!event.getValueIsAdjusting() && !viewer.stopped &&
									AppState.zoomLevel > 1.0001 && ImageCanvas.offsetY == 0 && !viewer.syncScrollBars)
				{
					TalbeVik.verticalScrollValue = ImageCanvas.verticalScrollBar.getValue();
					viewer.resetPan = true;
					SwingUtilities.invokeLater(new VerticalScrollRefresh(this));
				}
			}
			// A released bar may schedule a render; a bar still being dragged instead halts
			// pending work.
			if (!adjustmentBar.getValueIsAdjusting())
			{
				// schedule a render once the scroll bar is released
				if (AppState.defaultZoom && !AppState.loading && !AppState.layoutDirty &&
															!AppState.resizeNeeded)
				{
					viewer.startTimer(5);
				}
			}
			else if (adjustmentBar.getValueIsAdjusting())
			{
				// Flags dragging and halts the timer and any current render, so rendering waits
				// until the bar is released.
				WorkerPools.scrollAdjusting = true;
				viewer.stopTimer();
				ImageCanvas.cancelRender();
			}
		}
	}
}
