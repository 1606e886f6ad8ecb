/*
 * Builds the main window, shows it, and starts the console if consoleEnabled is set. It then sizes
 * the split panes and clicks the start button. It reads and writes static fields of TalbeVik and
 * ResizeListener, so those must exist before it runs. Any exception is printed, and startup stops
 * at that step.
 */
package talbeVik;

import java.awt.Dimension;

import unnamed.ResizeListener;

final class AppStarter implements Runnable {
	
   	
	@Override
	public void run() {
		try {
			TalbeVik app = new TalbeVik();
			app.mainWindow.setVisible(true);
			if (TalbeVik.consoleEnabled) {
				TalbeVik.console = new ConsolePanel(TalbeVik.consoleSettings);
				TalbeVik.console.start();
			}
			// Only the minimum height changes, to 200; the existing minimum width is kept.
			Dimension minimumSize = TalbeVik.leftPanel.getMinimumSize();
			Dimension customSize = new Dimension((int) minimumSize.getWidth(), 200);
			TalbeVik.leftPanel.setMinimumSize(customSize);
			minimumSize = TalbeVik.leftPanel.getMinimumSize();
			int vertical = (int) (app.mainWindow.getHeight() * 0.8);
			TalbeVik.mainSplitPane.setDividerLocation(vertical);
			app.mainWindow.addWindowListener(new MainWindowListener(this, app));
			app.mainWindow.revalidate();
			app.rightPanel.revalidate();
			app.mainWindow.repaint();
			app.rightPanel.repaint();
			TalbeVik.horizontalSplitPane.setDividerLocation(0.16);
			ResizeListener.splitPaneWidth = TalbeVik.horizontalSplitPane.getWidth();
			ResizeListener.dividerLocation = TalbeVik.horizontalSplitPane.getDividerLocation();
			// The ratio is the divider position over the width both sides share. For example, a
			// width of 1000 and a divider size of 10 give location 158 for 0.16, so the ratio is
			// 158/990, about 0.16.
			ResizeListener.dividerRatio = (double) ResizeListener.dividerLocation / (ResizeListener.splitPaneWidth - TalbeVik.horizontalSplitPane.getDividerSize());
			TalbeVik.startButton.doClick();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
}
