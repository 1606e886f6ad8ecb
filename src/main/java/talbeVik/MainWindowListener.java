/*
 * Listener for the main window. It redraws the window and its right panel when the window opens,
 * is minimized, is restored, gains focus or loses focus. On close it asks the user to confirm. On
 * yes, it closes and clears each of ImageIntegrator's five static profiles and maps that is set,
 * stops the console, disposes the window and exits. On any other answer the application keeps
 * running.
 */
package talbeVik;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.ImageIntegrator;

class MainWindowListener implements WindowListener {

	
	final AppStarter as;
	final TalbeVik app;	
	
	
	MainWindowListener(final AppStarter as, final TalbeVik app) {
		this.as = as;
		this.app = app;
	}
	
	
	public void windowOpened(WindowEvent e) {
		app.mainWindow.revalidate();
		app.rightPanel.revalidate();
		app.mainWindow.repaint();
		app.rightPanel.repaint();
	}


	public void windowClosing(WindowEvent we) {
		JTextArea closeTextArea = new JTextArea();
		closeTextArea.setFont(TalbeVik.dialogFont);
		closeTextArea.setBackground(Color.DARK_GRAY);
		closeTextArea.setForeground(new Color(204, 255, 255));
		closeTextArea.append(System.lineSeparator() + System.lineSeparator());
		closeTextArea.append("Do you really want to close Astro Pixel Processor?" + System.lineSeparator() + System.lineSeparator());
		// Only 0, the YES_OPTION value, shuts down; choosing no or dismissing the dialog returns
		// another value and leaves the window open.
		int decision = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, closeTextArea, "Closing Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.closeIcon);
		closeTextArea = null;
		if (decision == 0) {
			// Each integration mapper is closed and cleared before exit so its mapped files are released.
			if (ImageIntegrator.inputProfile != null) {
				ImageIntegrator.inputProfile.close();
				ImageIntegrator.inputProfile = null;
			}
			if (ImageIntegrator.outputProfile != null) {
				ImageIntegrator.outputProfile.close();
				ImageIntegrator.outputProfile = null;
			}
			if (ImageIntegrator.deviceProfile != null) {
				ImageIntegrator.deviceProfile.close();
				ImageIntegrator.deviceProfile = null;
			}
			if (ImageIntegrator.integrationMap != null) {
				ImageIntegrator.integrationMap.close();
				ImageIntegrator.integrationMap = null;
			}
			if (ImageIntegrator.previewProfile != null) {
				ImageIntegrator.previewProfile.close();
				ImageIntegrator.previewProfile = null;
			}
			// The console is stopped and its static reference cleared before the window is
			// disposed.
			if (TalbeVik.console != null) {
				TalbeVik.console.stop();
				TalbeVik.console = null;
			}
			(we.getWindow()).dispose();
			// The process ends here with status 0, whatever other threads are still running.
			System.exit(0);
		} 
	}


	public void windowClosed(WindowEvent e) {
	}


	public void windowIconified(WindowEvent e) {
		app.mainWindow.revalidate();
		app.rightPanel.revalidate();
		app.mainWindow.repaint();
		app.rightPanel.repaint();
	}


	public void windowDeiconified(WindowEvent e) {
		app.mainWindow.revalidate();
		app.rightPanel.revalidate();
		app.mainWindow.repaint();
		app.rightPanel.repaint();
	}


	public void windowActivated(WindowEvent e) {
		app.mainWindow.revalidate();
		app.rightPanel.revalidate();
		app.mainWindow.repaint();
		app.rightPanel.repaint();
	}


	public void windowDeactivated(WindowEvent e) {
		app.mainWindow.revalidate();
		app.rightPanel.revalidate();
		app.mainWindow.repaint();
		app.rightPanel.repaint();
	}	


}
