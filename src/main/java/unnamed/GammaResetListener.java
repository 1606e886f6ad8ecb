/*
 * Resets the gamma slider when the reset command arrives and refreshes the gamma label.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GammaResetListener implements ActionListener {
	final ControlPanel panel;
	GammaResetListener(ControlPanel panel) {
		this.panel = panel;
	}
  public void actionPerformed(ActionEvent event) {
  	if ("resetGammaValue".equals(event.getActionCommand())) {
  		panel.gammaSlider.setValue(2000);
  		// The label maps slider value v to 10^((4000-v)/1000)/100, so the reset value 2000 shows
  		// gamma 1.
  		panel.gammaLabel.setText("G:"+panel.gammaFormat.format(Math.pow(10.0,(-1*panel.gammaSlider.getValue()+4000.0)/1000.0)/100.0)+" ");
		}
  }
}
