/*
 * Shows the progress of a long task with a progress bar, task and subtask labels, and a cancel
 * button. When withConsole is set, it also shows a scrolling text console fed through a
 * ConsoleWorker queue. The panel either replaces the contents of TalbeVik.mainPanel or sits in its
 * own JFrame; showPanel, stop and the component callbacks hand that work to small Runnable tasks
 * run on the Swing event thread. startTask runs the job in a DelayedTask, which the cancel button
 * or stop cancels; stop then restores the main window or disposes the frame.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultCaret;

public class ConsolePanel extends JPanel implements ActionListener,
		ComponentListener {

	/**
	 * Created and started by the constructor only when withConsole is set; while it is null, every
	 * console message and posted subtask is dropped.
	 */
	private ConsoleWorker consoleWorker;

	/**
	 * Set by stop and never cleared here; once it is true, sendConsoleMessage drops every message.
	 */
	boolean stopped = false;

	/**
	 * Cleared by stop and set to true by the RestoreWindowTask or FinishPanelTask that stop posts.
	 */
	boolean guiReady;
	boolean busy;

	/**
	 * The running job; startTask, stop and the cancel button each cancel it if it is unfinished,
	 * then drop the reference.
	 */
	private DelayedTask taskWorker;

	/**
	 * Passed unchanged to each DelayedTask that startTask creates.
	 */
	private long timeoutMillis;
	/**
	 * Always this panel; ShowContentTask adds it to the main panel.
	 */
	JPanel contentPanel;
	Component parentComponent;
	String title;
	JFrame frame;
	/**
	 * Set only by the cancel button and never cleared; read through isCancelled.
	 */
	private boolean cancelled;
	private JProgressBar progressBar;
	JTextArea consoleArea;

	private JLabel subTaskLabel;
	JLabel taskLabel;
	JButton cancelButton;
	/**
	 * Chooses, in showPanel and stop, between embedding in TalbeVik.mainPanel and using a separate
	 * JFrame.
	 */
	private boolean embedded;
	JScrollPane consoleScroll;
	/**
	 * Decides whether the console and its worker exist, whether the layout has five rows, and how
	 * createFrame sizes the frame.
	 */
	private boolean withConsole;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setProgress(int progress) {
		progressBar.setValue(progress);
	}

	public void setSubTask(String subTask) {
		subTaskLabel.setText(subTask);
	}

	/**
	 * Paints the background first, then switches the Graphics to non-antialiased, undithered,
	 * speed-favouring, nearest-neighbour rendering.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_SPEED);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_DISABLE);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	public void setBusy() {
		busy = true;
	}

	public void clearBusy() {
		busy = false;
	}

	/**
	 * Builds every child and stacks them in one column: task label, console (only with the
	 * console, and the only row that grows), subtask label, progress bar and cancel button.
	 * Without the console the column is a fixed 400 pixels wide.
	 */
	public ConsolePanel(Component parent, String frameTitle,
			String taskString, boolean embedded, boolean withConsole,
			long timeout) {
		timeoutMillis = timeout;
		contentPanel = this;
		busy = false;
		cancelled = false;
		parentComponent = parent;
		title = frameTitle;
		this.embedded = embedded;
		this.withConsole = withConsole;

		progressBar = new JProgressBar();
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setValue(0);
		if (this.withConsole) {
			consoleArea = new JTextArea();
			consoleArea.setMargin(new Insets(10, 10, 10, 10));
			consoleArea.setBackground(Color.DARK_GRAY);
			consoleArea.setForeground(new Color(0xCCFFFF));
			((DefaultCaret)consoleArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			// With the ALWAYS_UPDATE caret policy set just above, the caret follows each edit even
			// when the document changes off the event thread, so the view scrolls with new output.
			consoleArea.setEditable(false);
			// The listener keeps the console near 5000 lines by queuing removal of its first ten
			// lines through sendConsoleMessage.
			consoleArea.getDocument().addDocumentListener(
					new ConsoleTrimListener(this));
			consoleScroll = new JScrollPane();
			consoleScroll
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			consoleScroll
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			consoleScroll.setViewportView(consoleArea);
			if (consoleWorker != null) {
				if (!consoleWorker.isDone()) {
					consoleWorker.stop();
				}
				consoleWorker = null;
			}
			// Starts the worker that applies queued console messages; sendConsoleMessage only
			// queues while the worker's running flag is set.
			consoleWorker = new ConsoleWorker(this);
			consoleWorker.execute();
		}
		subTaskLabel = new JLabel("");
		subTaskLabel.setFont(TalbeVik.guiFont);
		subTaskLabel.setForeground(new Color(0xCCFFFF));
		taskLabel = new JLabel(taskString);
		taskLabel.setFont(TalbeVik.guiFont);
		taskLabel.setForeground(new Color(0xCCFFFF));
		// The button text includes the title, while the fixed action command "cancel" is what
		// actionPerformed matches.
		String cancelCommand = "cancel " + title;
		cancelButton = new JButton(cancelCommand);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(TalbeVik.guiFont);
		cancelButton.setForeground(new Color(0xCCFFFF));
		cancelButton.setBackground(Color.DARK_GRAY);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		if (this.withConsole) {
			gridBagLayout1.columnWidths = new int[] { 10 };
			gridBagLayout1.columnWeights = new double[] { 1.0D };
			gridBagLayout1.rowHeights = new int[] { 30, 10, 30, 45, 50 };
			gridBagLayout1.rowWeights = new double[] { 0.0D, 1.0D, 0.0D, 0.0D,
					0.0D };
		} else {
			gridBagLayout1.columnWidths = new int[] { 400 };
			gridBagLayout1.columnWeights = new double[] { 0.0D };
			gridBagLayout1.rowHeights = new int[] { 30, 30, 45, 50 };
			gridBagLayout1.rowWeights = new double[] { 0.0D, 0.0D, 0.0D, 0.0D };
		}
		setLayout(gridBagLayout1);
		setBackground(Color.BLACK);
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		if (this.withConsole) {
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.gridwidth = 1;
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.insets = new Insets(10, 5, 5, 5);
			add(taskLabel, gridBagConstraints1);
			gridBagConstraints1 = null;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 1;
			gridBagConstraints3.gridwidth = 1;
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
			add(consoleScroll, gridBagConstraints3);
			gridBagConstraints3 = null;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridy = 2;
			gridBagConstraints4.gridwidth = 1;
			gridBagConstraints4.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints4.insets = new Insets(5, 5, 5, 5);
			add(subTaskLabel, gridBagConstraints4);
			gridBagConstraints4 = null;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridy = 3;
			gridBagConstraints5.gridwidth = 1;
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.insets = new Insets(5, 5, 5, 5);
			add(progressBar, gridBagConstraints5);
			gridBagConstraints5 = null;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.gridy = 4;
			gridBagConstraints6.gridwidth = 1;
			gridBagConstraints6.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints6.insets = new Insets(5, 5, 10, 5);
			add(cancelButton, gridBagConstraints6);
			gridBagConstraints6 = null;
		} else {
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.gridwidth = 1;
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.insets = new Insets(10, 5, 5, 5);
			add(taskLabel, gridBagConstraints1);
			gridBagConstraints1 = null;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.gridwidth = 1;
			gridBagConstraints4.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints4.insets = new Insets(5, 5, 5, 5);
			add(subTaskLabel, gridBagConstraints4);
			gridBagConstraints4 = null;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridy = 2;
			gridBagConstraints5.gridwidth = 1;
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.insets = new Insets(5, 5, 5, 5);
			add(progressBar, gridBagConstraints5);
			gridBagConstraints5 = null;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.gridy = 3;
			gridBagConstraints6.gridwidth = 1;
			gridBagConstraints6.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints6.insets = new Insets(5, 5, 10, 5);
			add(cancelButton, gridBagConstraints6);
			gridBagConstraints6 = null;
		}
		setOpaque(true);
	}

	/**
	 * Cancels any unfinished earlier job first, so only the newest DelayedTask is kept.
	 */
	public void startTask() {
		if (taskWorker != null) {
			if (!taskWorker.isDone()) {
				taskWorker.cancel(true);
			}
			taskWorker = null;
		}
		taskWorker = new DelayedTask(this, timeoutMillis);
		taskWorker.execute();
	}

	/**
	 * Goes through the console queue, so without a console the subtask text is dropped; setSubTask
	 * writes the label directly.
	 */
	public synchronized void postSubTask(String subTask) {
		sendConsoleMessage("setSubTaskString", 0, 0, subTask, null, 0, 0);
	}

	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
	}

	/**
	 * Runs on the event thread. It clears the main panel and swaps its MainView listener for this
	 * panel, so any resize, move, show or hide re-adds this panel through refreshLayout;
	 * restoreWindow reverses the swap.
	 */
	final void attachPanel() {
		TalbeVik.mainPanel.removeAll();
		TalbeVik.mainPanel
				.removeComponentListener(MainView.componentListener);
		TalbeVik.mainPanel.addComponentListener(this);
		refreshLayout();
	}

	/**
	 * Frees the console worker and the frame, clears the main panel, puts the MainView listener
	 * back and calls UiRefresher.refresh(true).
	 */
	final void restoreWindow() {
		releaseResources();
		TalbeVik.mainPanel.removeAll();
		TalbeVik.mainPanel.removeComponentListener(this);
		TalbeVik.mainPanel
				.addComponentListener(MainView.componentListener);
		UiRefresher.refresh(true);
	}

	/**
	 * Takes three quarters of the main panel's size but never less than 800 by 400. A 1600 by 900
	 * panel gives 1200 by 675, while 1000 by 500 gives 750 by 375 and so falls back to 800 by 400.
	 */
	private Dimension computeFrameSize() {
		int parentWidth = TalbeVik.mainPanel.getWidth();
		int parentHeight = TalbeVik.mainPanel.getHeight();
		int minWidth = 800;
		int minHeight = 400;
		boolean belowMin = (parentWidth < minWidth) | (parentHeight < minHeight);
		if (belowMin) {
			return new Dimension(minWidth, minHeight);
		}
		parentWidth = (int) (0.75 * parentWidth);
		parentHeight = (int) (0.75 * parentHeight);
		belowMin = (parentWidth < minWidth) | (parentHeight < minHeight);
		if (belowMin) {
			return new Dimension(minWidth, minHeight);
		}
		return new Dimension(parentWidth, parentHeight);
	}

	/**
	 * Closing the window does nothing, so the frame is only disposed by the tasks that
	 * releaseResources posts. With the console it is sized from computeFrameSize; without it, pack
	 * fits the content above a 400 by 100 minimum.
	 */
	final void createFrame() {
		frame = new JFrame(title);
		frame.getContentPane().setForeground(Color.WHITE);
		frame.setMaximumSize(new Dimension(7680, 4320));
		if (withConsole) {
			frame.setMinimumSize(new Dimension(600, 200));
			Dimension prefSize = computeFrameSize();
			frame.setPreferredSize(prefSize);
			prefSize = null;
		} else {
			frame.setMinimumSize(new Dimension(400, 100));
		}
		frame.setIconImage(TalbeVik.iconImage);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JComponent panel = this;
		panel.setOpaque(true);
		frame.setContentPane(panel);
		frame.setFocusable(false);
		frame.pack();
		frame.setLocationRelativeTo(parentComponent);
		frame.setVisible(true);
		frame.toFront();
		frame.repaint();
	}

	final void finishPanel() {
		releaseResources();
	}

	/**
	 * Both paths are posted to the event thread rather than run in place.
	 */
	final void showPanel() {
		if (embedded) {
			SwingUtilities.invokeLater(new AttachPanelTask(this));
		} else {
			SwingUtilities.invokeLater(new ShowFrameTask2(this));
		}
	}

	/**
	 * Marks the panel stopped so later console messages are dropped, cancels the job, and posts
	 * the restore or dispose task. It then sleeps 20 ms once if that task has not yet set
	 * guiReady, and waits no longer than that.
	 */
	public void stop() {

		stopped = true;
		guiReady = false;
		if (taskWorker != null) {
			if (!taskWorker.isDone()) {
				taskWorker.cancel(true);
			}
			taskWorker = null;
		}
		if (embedded) {
			SwingUtilities.invokeLater(new RestoreWindowTask(this));
		} else {
			SwingUtilities.invokeLater(new FinishPanelTask(this));
		}
		if (!guiReady) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both branches dispose the frame on the event thread, and the dispose tasks skip a null
	 * frame, so an embedded panel that never had one is handled. Without a console, the component
	 * references are also dropped.
	 */
	private void releaseResources() {
		if (withConsole) {
			if (consoleWorker != null) {
				if (!consoleWorker.isDone()) {
					consoleWorker.stop();
				}
			}
			SwingUtilities.invokeLater(new DisposeFrameTask3(this));
		} else {
			parentComponent = null;
			title = null;
			taskLabel = null;
			cancelButton = null;
			consoleScroll = null;
			consoleArea = null;
			SwingUtilities.invokeLater(new DisposeWindowTask(this));
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Sets the flag even when no job is running, so isCancelled turns true on any press.
		if ("cancel".equals(ev.getActionCommand())) {
			if (taskWorker != null) {
				if (!taskWorker.isDone()) {
					taskWorker.cancel(true);
				}
				taskWorker = null;
			}
			cancelled = true;
		}
	}

	/**
	 * Messages go to the worker queue rather than straight to the text area, and are dropped once
	 * the panel is stopped or while the worker is missing or not running.
	 */
	public synchronized void sendConsoleMessage(String performString,
			int startOffset, int endOffset, String message,
			String outAttribute, int index, int changeValue) {
		if (!stopped) {
			if ((consoleWorker != null) && (consoleWorker.running)) {
				consoleWorker.enqueue(performString, startOffset, endOffset,
						message, outAttribute, changeValue);
			}
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		refreshLayout();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		refreshLayout();
	}

	@Override
	public void componentShown(ComponentEvent e) {
		refreshLayout();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		refreshLayout();
	}

	/**
	 * Each call posts a fresh ShowContentTask, so repeated events queue repeated re-adds of this
	 * panel.
	 */
	public void refreshLayout() {
		SwingUtilities.invokeLater(new ShowContentTask(this));
	}

}
