/*
 * Redraws the console window when it opens, is minimized, is restored, gains focus or loses focus.
 * The two close events do nothing, which matches the frame's do-nothing close operation. Every
 * handler except deactivation reaches the frame through the builder's controller, so that field
 * must not be null when those events arrive.
 */
package talbeVik;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class ConsoleWindowListener implements WindowListener { 
	
	
	final ConsoleBuilder cl;

	
	ConsoleWindowListener(final ConsoleBuilder cl) {
		this.cl = cl;
	}
	
	
	public void windowOpened(WindowEvent e) {
		cl.currentConsoleController.frame.revalidate();
		cl.currentConsoleController.frame.repaint();
	}

	
	public void windowClosing(WindowEvent we) {
	}

																							
	public void windowClosed(WindowEvent we) {
	}

	
	public void windowIconified(WindowEvent e) {
		cl.currentConsoleController.frame.revalidate();
		cl.currentConsoleController.frame.repaint();
	}

	
	public void windowDeiconified(WindowEvent e) {
		cl.currentConsoleController.frame.revalidate();
		cl.currentConsoleController.frame.repaint();
	}

	
	public void windowActivated(WindowEvent e) {
		cl.currentConsoleController.frame.revalidate();
		cl.currentConsoleController.frame.repaint();
	}

	
	/**
	 * Also comes after ConsoleDisposer has disposed the window and dropped the frame, so the event's
	 * own window is redrawn.
	 */
	public void windowDeactivated(WindowEvent e) {
		e.getWindow().revalidate();
		e.getWindow().repaint();
	}
	
	
}
