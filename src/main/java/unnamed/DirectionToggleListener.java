/*
 * Keeps the direction toggle's text, the panel's direction string and the angle label in step
 * whenever the toggle is selected or deselected.
 */
package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DirectionToggleListener implements ItemListener {

  final BatchRotateAction owner;

  final RotateResizePanel panel;

  DirectionToggleListener (RotateResizePanel p, BatchRotateAction s) {

    panel = p;
    owner = s;
  }

  @Override
  public void itemStateChanged (ItemEvent e) {

    if (e.getStateChange () == ItemEvent.SELECTED) {

      panel.directionToggle.setText ("      clockwise      ");
      panel.direction = "clockwise";
    }
    else {

      panel.directionToggle.setText ("  counter clockwise  ");
      panel.direction = "counter clockwise";
    }
    // Rebuilt from the panel's current angle, so the label always shows both values together.
    panel.angleLabel.setText ("   angle: " + panel.angle + " " + panel.direction);
  }
}
