/*
 * Builds the console window on the event thread and stores its frame and read-only text area in
 * the given ConsolePanel, where ConsoleWriter and the appenders later reach them. The text area
 * sits in a dark panel inside a scroll pane. A document listener attached here watches every
 * change to the area's text. The window opens behind others, and its close button does nothing.
 */
package talbeVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

class ConsoleBuilder implements Runnable {


	final ConsolePanel currentConsoleController;
	
	
	ConsoleBuilder(final ConsolePanel cc) {
		currentConsoleController = cc;
	}

	
	@Override
	public void run() {
		currentConsoleController.frame = new JFrame("Astro Pixel Processor Console");
		currentConsoleController.frame.getContentPane().setForeground(java.awt.Color.WHITE);
		currentConsoleController.frame.setMaximumSize(new Dimension(7680, 4320));
		currentConsoleController.frame.setMinimumSize(new Dimension(900, 450));
		// Ignoring close means the user cannot end the console; ConsoleDisposer disposes the frame
		// instead.
		currentConsoleController.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		currentConsoleController.frame.setTitle("  Astro Pixel Processor version 1.071-beta by Example Studio - Console");
		currentConsoleController.frame.getContentPane().setBackground(Color.BLACK);
		currentConsoleController.frame.setIconImage(TalbeVik.iconImage);
		currentConsoleController.frame.addWindowListener(new ConsoleWindowListener(this));
		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Each unit step of either scroll bar moves 16 pixels.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		currentConsoleController.frame.getContentPane().add(scrollPane);
		final EtchedBorder border = new EtchedBorder(javax.swing.border.EtchedBorder.RAISED, Color.DARK_GRAY, Color.black);
		final JPanel mainPanel = new JPanel();
		mainPanel.setBackground(java.awt.Color.DARK_GRAY);
		mainPanel.setBorder(border);
		mainPanel.setLayout(new java.awt.BorderLayout());
		// With the area in the CENTER of a BorderLayout panel, it fills the viewport and grows
		// with its text, so the scroll pane scrolls the whole panel.
		scrollPane.setViewportView(mainPanel);
		currentConsoleController.consoleArea = new JTextArea("starting console output..." + System.lineSeparator());
		currentConsoleController.consoleArea.setMargin(new Insets(10, 10, 10, 10));
		currentConsoleController.consoleArea.setFont(TalbeVik.consoleFont);
		currentConsoleController.consoleArea.setBackground(Color.DARK_GRAY);
		currentConsoleController.consoleArea.setForeground(new Color(204, 255, 255));
		final DefaultCaret caret = (DefaultCaret) currentConsoleController.consoleArea.getCaret();
		// ALWAYS_UPDATE lets the caret follow text changed from any thread, and the appenders also
		// set it to the last line, so the view keeps showing the newest output.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		currentConsoleController.consoleArea.setEditable(false);
		// The listener is added only after consoleArea is stored in the controller, because its
		// callbacks read the area through this builder.
		currentConsoleController.consoleArea.getDocument().addDocumentListener(new ConsoleLineLimiter(this));
		mainPanel.add(currentConsoleController.consoleArea, BorderLayout.CENTER);
		currentConsoleController.frame.setVisible(true);
		// Sending the new frame to the back keeps the main window in front of the console.
		currentConsoleController.frame.toBack();
		currentConsoleController.frame.repaint();	
	}

	
}
