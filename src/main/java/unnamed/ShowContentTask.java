/*
 * Clears the main panel and adds the owner's panel alone in the BorderLayout centre so it fills
 * the space, then lays out, validates and repaints.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.BorderLayout;

class ShowContentTask implements Runnable {
	final ConsolePanel owner;

	ShowContentTask(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void run() {
		TalbeVik.mainPanel.removeAll();
		TalbeVik.mainPanel.setLayout(new BorderLayout());
		TalbeVik.mainPanel.add(owner.contentPanel, BorderLayout.CENTER);
		TalbeVik.mainPanel.doLayout();
		TalbeVik.mainPanel.validate();
		TalbeVik.mainPanel.repaint();
	}
}
