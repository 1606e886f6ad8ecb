/*
 * Forwards each slider change to a SliderLabelUpdater queued on the Swing event thread, passing
 * along this listener and the event.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderChangeListener implements ChangeListener {
	final ControlPanel panel;
	SliderChangeListener(ControlPanel panel) {
		this.panel = panel;
	}
	public void stateChanged(ChangeEvent event) {
		SwingUtilities.invokeLater(new SliderLabelUpdater(this,event));
	  }
}
