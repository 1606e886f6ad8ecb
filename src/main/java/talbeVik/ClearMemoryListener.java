/*
 * Clears all loaded processing state after the user confirms, or at once when memoryReady is still
 * false. The reset runs on the calling thread: it nulls or zeroes shared static fields in
 * WorkerPools, ImageIntegrator, LightFrameCalibrator and PreviewStretchWorker, closes the
 * integration mappers, empties whichever image viewer is active, and rebuilds the session panel
 * with only its header and footer. It then starts a FilterWorker and queues a ClearStatusTask to
 * reset the viewer label. clearingMemory is true for the whole reset, and memoryReady ends up
 * true, so every later click asks for confirmation.
 */
package talbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import unnamed.FilterWorker;
import unnamed.ImageIntegrator;
import unnamed.ImageViewPanel;
import unnamed.LightFrameCalibrator;
import unnamed.DataAnalyserTools;
import unnamed.PreviewStretchWorker;
import unnamed.SessionData;
import unnamed.WorkerPools;

class ClearMemoryListener implements ActionListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for the clear button listener.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	ClearMemoryListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * on click of button to clear all memories
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// -1 matches no JOptionPane result; both branches below overwrite it before it is tested.
		int dialogResult = -1;
		// When memoryReady is false, no dialog is shown and the clear goes ahead as if Yes were
		// chosen.
		if (TalbeVik.memoryReady) {
			JTextArea acknowledge = new JTextArea();
			acknowledge.setFont(TalbeVik.consoleFont);
			acknowledge.setBackground(Color.DARK_GRAY);
			acknowledge.setForeground(new Color(204, 255, 255));
			acknowledge.append(System.lineSeparator() + System.lineSeparator()
					+ "Do you really want to clear the memory of Astro Pixel Processor?" + System.lineSeparator()
					+ System.lineSeparator() + "This will remove all processing data." + System.lineSeparator()
					+ System.lineSeparator());
			// showConfirmDialog returns YES_OPTION, NO_OPTION, or CLOSED_OPTION if the dialog is
			// closed; only YES_OPTION leads to the reset.
			dialogResult = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, acknowledge,
					"Clearing memory of Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
			acknowledge = null;
		} else {
			dialogResult = JOptionPane.YES_OPTION;
		}
		if (dialogResult == JOptionPane.YES_OPTION) {
			// Stays true from here until the last steps of the reset, where it is set back to
			// false.
			TalbeVik.clearingMemory = true;
			WorkerPools.reset();
			WorkerPools.sessionActive = true;
			// The job counter is replaced by a new AtomicInteger starting at 0 rather than reset
			// in place.
			WorkerPools.jobCounter = new AtomicInteger();
			DataAnalyserTools.releaseBlocks();
			WorkerPools.previewCache = null;
			WorkerPools.statsCache = null;
			WorkerPools.histogramCache = null;
			WorkerPools.curveCache = null;
			WorkerPools.kernelCache = null;
			WorkerPools.sampleCache = null;
			WorkerPools.regionCache = null;
			WorkerPools.previewWorker = null;
			PreviewStretchWorker.frameData = null;
			// Each integration mapper is closed before its reference is dropped. A null check skips
			// mappers that were never created.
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
			WorkerPools.matrixTable = null;
			WorkerPools.frameRows = null;
			WorkerPools.sessionNames = null;
			WorkerPools.sessionPaths = null;
			WorkerPools.sessionFlags = null;
			WorkerPools.sessionSizes = null;
			WorkerPools.sessionIds = null;
			WorkerPools.sessionTags = null;
			WorkerPools.sessionTimes = null;
			WorkerPools.sessionExtras = null;
			WorkerPools.sessionNotes = null;
			WorkerPools.sessionLinks = null;
			WorkerPools.sessionStates = null;
			WorkerPools.countTasks = null;
			WorkerPools.filterBuffer = null;
			WorkerPools.previewRows = null;
			WorkerPools.updateMarks = null;
			// pendingJobs is reset through set(0), so the existing object is kept, unlike
			// jobCounter, which gets a new instance.
			WorkerPools.pendingJobs.set(0);
			WorkerPools.completedJobs = 0;
			WorkerPools.failedJobs = 0;
			WorkerPools.skippedJobs = 0;
			WorkerPools.retryCount = 0;
			WorkerPools.totalJobs = 0;
			WorkerPools.doneJobs = 0;
			WorkerPools.queuedCount = 0;
			WorkerPools.runningCount = 0;
			WorkerPools.peakCount = 0;
			WorkerPools.waitCount = 0;
			WorkerPools.timeoutCount = 0;
			WorkerPools.errorCount = 0;
			WorkerPools.warnCount = 0;
			WorkerPools.resetCount = 0;
			SessionData.clearArrays(new String("1) LOAD: Clear"));
			WorkerPools.dataRows = null;
			WorkerPools.headerRows = null;
			WorkerPools.pathList = null;
			WorkerPools.columnRows = null;
			WorkerPools.matrixCube = null;
			LightFrameCalibrator.masterBiasFile = null;
			LightFrameCalibrator.masterBias = null;
			LightFrameCalibrator.masterDarkFile = null;
			LightFrameCalibrator.masterDark = null;
			LightFrameCalibrator.masterFlatFile = null;
			LightFrameCalibrator.masterFlat = null;
			LightFrameCalibrator.lastBpmFile = null;
			LightFrameCalibrator.bpmFrame = null;
			// The OpenGL viewer is only refreshed when OpenGL is available and both viewer flags
			// are set; in every other case the Swing panel's images are dropped and the panel is
			// repainted.
			if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
				WorkerPools.glViewer.refresh();
			} else {
				// suppressRepaint is held true while both images are nulled and the repaint is
				// requested, then lowered again.
				WorkerPools.suppressRepaint = true;
				ImageViewPanel.sourceImage = null;
				WorkerPools.imagePanel.displayImage = null;
				WorkerPools.imagePanel.repaint();
				WorkerPools.suppressRepaint = false;
			}
			// -1 means no row is selected; the scroll offsets return to the origin.
			WorkerPools.selectedRowIndex = -1;
			WorkerPools.scrollX = 0;
			WorkerPools.scrollY = 0;
			WorkerPools.statusField.setText("");
			// The panel is emptied and given a new GridBagLayout with two rows: the header at
			// gridy 0 and the footer at gridy 1. Both are filled horizontally.
			WorkerPools.sessionPanel.removeAll();
			GridBagLayout gridBagLayout = new GridBagLayout();
			WorkerPools.sessionPanel.setLayout(gridBagLayout);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 0;
			WorkerPools.sessionPanel.add(WorkerPools.headerComponent, gbc);
			// Fresh constraints for the footer, differing from the header's only in gridy.
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 1;
			WorkerPools.sessionPanel.add(TalbeVik.footerComponent, gbc);
			TalbeVik.sessionContainer.add(WorkerPools.sessionPanel);
			// updateUI reapplies the look and feel to the container after its child was added.
			TalbeVik.sessionContainer.updateUI();
			boolean autoStretchOn = TalbeVik.autoStretchBox.isSelected();
			// The worker is registered as its own property change listener before execute. The
			// auto-stretch checkbox state is passed as the fourth argument.
			FilterWorker filterWorker = new FilterWorker(TalbeVik.workerPools);
			filterWorker.addPropertyChangeListener(filterWorker);
			filterWorker.execute(true, true, null, autoStretchOn, false);
			PreviewStretchWorker.imageName = "no image in image viewer";
			PreviewStretchWorker.imageFile = null;
			// invokeLater queues the label reset on the event thread. It runs after this handler
			// returns, and its label text matches the imageName set just above.
			SwingUtilities.invokeLater(new ClearStatusTask(this));
			System.gc();
			TalbeVik.clearingMemory = false;
			// From now on, any further clear asks for confirmation first.
			TalbeVik.memoryReady = true;
		}
	}
}
