/*
 * Serializes console updates: callers enqueue requests, and a background loop removes them in
 * arrival order and hands each to the event thread as a task object. For each one the worker waits
 * until ready is true, clears it, stores the text and timestamp the task reads, posts the task and
 * waits until the task sets ready again, so only one update is in flight at a time. A
 * replace-last-line request reuses the offset recorded by the most recent write-and-get-start
 * request.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

class ConsoleWorker extends SwingWorker {
	
	
	final ConsolePanel console; 
	/**
	 * Cleared by stop(); the loop checks it once per pass and ends after the current request.
	 */
	boolean running=true;
	/**
	 * Stays -1 until a write-and-get-start request runs; replaceLastLine starts replacing at this
	 * offset.
	 */
	private int lastLineOffset=-1;
	// set to true by the EDT task once the previous console update is finished
	boolean ready;
	/**
	 * Written by the worker before it posts a task and read by that task; the ready handshake
	 * keeps the next write after that read.
	 */
	String text, timestamp;
	private int hour, minute, second;

	private List queue = Collections.synchronizedList (new ArrayList());
	
	ConsoleWorker (ConsolePanel main) {
        super();
        this.console=main;
        this.ready=true;
    }
	
	public void stop() {
		this.running=false;
	}
	
	// queue entry: type, from, to, message, caller, 0, number of lines
	public synchronized void enqueue(String type, int from, int to, String message, String caller, int noLines) {
			Object[] obj=new Object[7];
			obj[0]=type;
			obj[1]=from;
			obj[2]=to;
			obj[3]=message;
			obj[4]=caller;
			obj[5]=0;
			obj[6]=noLines;
			// Requests made after the console is stopped are dropped.
			if (console.stopped==false)
				queue.add(obj);	
			
			obj=null;		
	}
	
	protected Void processQueue() {
		while (running) {		
			Object[] obj;
			String type, text;
			int from, to, noLines;
			if (queue != null) {
				if (queue.size()>0) {
					// A type matching none of the branches below is still removed and has no
					// effect.
					obj=(Object[])queue.get(0);
					type=(String)obj[0];
					from=(int)obj[1];
					to=(int)obj[2];
					text=(String)obj[3];
					noLines=(int)obj[6];		
					obj=null;
					queue.remove(0);
					if (type.equals("removeBlockFromConsoleString")) {
						removeBlock(from, to);
					} else
					if (type.equals("writeLineToConsoleString")) {
						this.writeLine(text);
					} else
					if (type.equals("writeLineToConsoleAndGetStartOfLastLineString")) {
						lastLineOffset=writeLineAndGetStart(text);
					} else
					if (type.equals("replaceLastLineOfConsoleString")) {
						replaceLastLine(text, lastLineOffset);
					} else
					if (type.equals("removeBlockAtEndFromConsoleString")) {
						this.removeBlockAtEnd(noLines);
					} else
					if (type.equals("setSubTaskString")) {
						setSubTask(text);
					}
					type=null;
					text=null;
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException ie) {}
		}
		
		return null;
	}
	
	/**
	 * An exception from the background run is printed and stops further requests, then the
	 * console's components are released, so the console must not be updated after this.
	 */
	@Override
	public void done() {
		try {
	    	// get rethrows a failure from doInBackground as ExecutionException.
	    	this.get();
	    } catch (InterruptedException ignore) {}
	    catch (ExecutionException e) {
	    	running=false;
	    	e.printStackTrace();
	    } catch (CancellationException e) {}
		

		text=null;timestamp=null;
		queue.clear();
		console.parentComponent=null;
		console.title=null;
		console.taskLabel=null;
		console.cancelButton=null;
		console.consoleScroll=null;
		console.consoleArea=null;
	}

	@Override
    protected Object doInBackground() {
		return processQueue();
	}
	
	
	private void removeBlock(int startIndex, int stopIndex) {
		// Wait for the prior update, claim the flag, post the task, then wait until the task
		// releases the flag.
		while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
		ready=false;
		SwingUtilities.invokeLater(new RemoveBlockTask(this, startIndex, stopIndex));
		while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}		
	}
	
	private void updateTimestamp() {
		this.hour=LocalDateTime.now().getHour();
		this.minute=LocalDateTime.now().getMinute();
		this.second=LocalDateTime.now().getSecond();
		// Each part goes through TalbeVik.twoDigitFormat; the parts are joined by colons and ' - '
		// is appended.
		this.timestamp=
				TalbeVik.twoDigitFormat.format(hour)+":"
				+TalbeVik.twoDigitFormat.format(minute)+":"
				+TalbeVik.twoDigitFormat.format(second)+" - ";
	}
	
	// prefixes every continuation line with the timestamp
	private String formatMessage(String s) {
		// \\R matches any line break, so 'a', break, 'b' with stamp '09:05:07 - ' becomes 'a',
		// separator, '09:05:07 - b'; the first line's stamp is added by the caller or the task.
		String result=s.replaceAll("\\R", System.lineSeparator()+this.timestamp);
		s=null;
		return result;
	}
	
	
	private void setSubTask(String line) {
		String temp;
		while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
		ready=false;
		this.text=line;
		// Cut to 100 characters: first 30, five dots, last 65; a 150-character text keeps
		// characters 0–29 and 85–149.
		if (text.length()>100) {
			String start, end;
			start=text.substring(0,30);
			end=text.substring(text.length()-65, text.length());
			temp=start+"....."+end;
			start=null;
			end=null;
			this.text=temp;
			temp=null;			
		}
		SwingUtilities.invokeLater(new SetSubTaskTask(this));
		while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}		
	}
	
		
	private void writeLine(String line) {
		if (line!=null) {
			while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
			ready=false;
			this.text=line;
			updateTimestamp();
			this.text=formatMessage(text);
			SwingUtilities.invokeLater(new AppendLineTask(this));
			while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
		}
	}
	
	private int writeLineAndGetStart(String line) {
		if (line!=null) {
			while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
			int startLastLine=0;
			ready=false;
			this.text=line;
			updateTimestamp();
			this.text=formatMessage(text);
			SwingUtilities.invokeLater(new AppendLineOffsetTask(this));
			while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
			// The line count is read once the append has run, so the offset is that of the new
			// line.
			int noLines=console.consoleArea.getLineCount();
			try {
				startLastLine=console.consoleArea.getLineStartOffset(noLines-1);
			} catch (BadLocationException ble) {}
			return startLastLine;
		}
		// A null line writes nothing and returns 0.
		return 0;
	}
	
	
	private void replaceLastLine(String line, int startLastLine) {
		if (line!=null) {
			while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
			ready=false;
			this.text=line;
			int noLines=console.consoleArea.getLineCount();
			try {
				// Replaces from the recorded start to the end of the current last line, so lines
				// appended after that start are replaced too.
				int end=console.consoleArea.getLineEndOffset(noLines-1);
				updateTimestamp();
				// The stamp is added here because the replace task inserts the text as it is.
				this.text=timestamp+this.text;
				this.text=formatMessage(text);
				SwingUtilities.invokeLater(new ReplaceLastLineTask(this, startLastLine, end));
			} catch (BadLocationException ble) {
					// No task was posted, so ready is restored here or the wait below would never
					// end.
					ready=true;
			}
			while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
		}
	}
	
	private void removeBlockAtEnd(int blocksize) {
		while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}
		ready=false;
		int noLines=console.consoleArea.getLineCount();
		int start, end;		
		try {		
			start=console.consoleArea.getLineStartOffset(noLines-blocksize);
			end=console.consoleArea.getLineEndOffset(noLines-1);			
			SwingUtilities.invokeLater(new TruncateTextTask(this, start, end));
		} catch (BadLocationException ble) {
				ready=true;
		}
		while (ready==false) {try {Thread.sleep(1);} catch(InterruptedException ie) {};}	
	}
	
}
