package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the asker's quality and its label on the slider's value as the slider moves.
 */
class QualitySliderListener implements ChangeListener {

	final JpegQualityAsker asker;

	QualitySliderListener(JpegQualityAsker asker) {
		this.asker = asker;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// stateChanged fires on every step of a drag, so quality and label follow the slider while
		// it moves.
		asker.quality = ((JSlider) e.getSource()).getValue();
		asker.qualityLabel.setText("   quality: " + asker.quality + "   ");
	}
}
