/*
 * Console window whose text work is done by a ConsoleWriter background worker, started in the
 * constructor. Code elsewhere calls the static write methods. Each checks TalbeVik.consoleEnabled
 * and forwards a command string and arguments to the single TalbeVik.console instance. That
 * instance queues the command on its writer only while the writer is running. start and stop
 * schedule building or disposing of the frame on the Swing event thread through ConsoleBuilder and
 * ConsoleDisposer.
 */
package talbeVik;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

//////////////////////////////////////////////////////////////////////////////////
////
////              This object governs the console output.
////
////       Text is handed to a writer that runs apart from the main thread.
////
//////////////////////////////////////////////////////////////////////////////////



public class ConsolePanel extends JPanel {
	
	/**
	 * Created and shown on the event thread by ConsoleBuilder.
	 */
	public JFrame frame;
	public JTextArea consoleArea;
	int jobId=-1;
	protected ConsoleWriter worker;
	
	public ConsolePanel(int jobId) {
		this.jobId=jobId;
		// The writer starts in the constructor, before start() schedules the frame, so commands
		// can be queued as soon as the panel exists.
		worker = new ConsoleWriter(this);
		worker.execute();
	}

	@Override protected void paintComponent(Graphics g)
	{
	   super.paintComponent(g);
	   Graphics2D g2d = (Graphics2D) g;
	   
	   // Every hint here favours drawing speed over quality, turning off antialiasing and
	   // dithering.
	   g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	   g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	   g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
	   g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
	   g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
	   g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
	
	public void stop() {
		// Only an unfinished writer is stopped. Disposal is still queued on the event thread,
		// since Swing components must be touched there.
		if((worker!=null)&&(!worker.isDone())) worker.stop();
		SwingUtilities.invokeLater(new ConsoleDisposer(this));
	}
	
	public void start() {
		SwingUtilities.invokeLater(new ConsoleBuilder(this));
	}
	
	
	
	/**
	 * The static methods synchronize on the class, so concurrent callers send one command at a
	 * time. They assume TalbeVik.console is non-null whenever consoleEnabled is true;
	 * ConfigDialogListener sets both together.
	 */
	public static synchronized void writeLine(String str) {
		if(TalbeVik.consoleEnabled==true) TalbeVik.console.sendToConsole("writeLineToConsoleString", 0, 0, str, null, 0, 0);
	}
	
	public static synchronized void writeLineAndMark(String str) {
		if(TalbeVik.consoleEnabled==true) TalbeVik.console.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, str, null, 0, 0);
	}
	public static synchronized void replaceLastLine(String str) {
		if(TalbeVik.consoleEnabled==true) TalbeVik.console.sendToConsole("replaceLastLineOfConsoleString", 0, 0, str, null, 0, 0);
	}	
	public static synchronized void removeBlock(int startPos,int endPos)
	{
		// The block positions travel in the two int slots, and the string slots stay null.
		if(TalbeVik.consoleEnabled==true) TalbeVik.console.sendToConsole("removeBlockFromConsoleString", startPos, endPos, null, null, 0, 0);
	}
	
	// Only queued while the writer is running; n3 is not passed on.
	private synchronized void sendToConsole(String sendstring, int n1, int n2, String str1, String str2, int n3, int n4) {
		// Commands sent while the writer is not running are dropped, not buffered.
		if(this.worker.running==true) this.worker.enqueue(sendstring, n1, n2, str1, str2, n4);
	}
	
}
