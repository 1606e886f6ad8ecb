package unnamed;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.jfree.chart.ChartPanel;

/**
 * Draws the chart of a chart panel into an image of the panel's preferred size, so that the chart
 * can be shown in the image viewer like a frame.
 */
class ChartImageRenderer {

	static BufferedImage render(final ChartPanel chartPanel) {

		// The image takes the panel's preferred size, not its current size on screen.
		final Dimension size = chartPanel.getPreferredSize();
		return chartPanel.getChart().createBufferedImage(size.width, size.height);
	}
}
