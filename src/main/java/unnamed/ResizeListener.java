/*
 * Routes every resize, move, show or hide of the listened component to a deferred divider update,
 * and holds the split pane state that DividerUpdater reads and rewrites.
 */
package unnamed;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.SwingUtilities;

public class ResizeListener implements ComponentListener {
	public static int splitPaneWidth;
	public static int dividerLocation;
	public static double dividerRatio;
	public static void updateDividerLocation() {
		// Each event queues its own update on the event thread rather than running it directly.
		SwingUtilities.invokeLater(new DividerUpdater());
	}
  public void componentResized(ComponentEvent componentEvent) {
	  updateDividerLocation();
  }
  public void componentMoved(ComponentEvent componentEvent) {
		updateDividerLocation();
  }
  public void componentShown(ComponentEvent componentEvent) {
		updateDividerLocation();
  }
  public void componentHidden(ComponentEvent componentEvent) {
		updateDividerLocation();
  }
}
