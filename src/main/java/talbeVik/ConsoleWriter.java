/*
 * Background worker that carries out console edits one at a time in the order they were queued.
 * Callers add actions with enqueue, and doInBackground runs processQueue, which takes entries from
 * the front. Each action posts a Runnable to the event thread, then sleeps in 1 ms steps until
 * that Runnable sets ready back to true. The text and timestamp reach those Runnables through the
 * pendingText and timestamp fields. stop ends the loop, and done then clears the state.
 */
package talbeVik;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

class ConsoleWriter extends SwingWorker {


	boolean running;
	private int lastLineStart;
	boolean ready;
	String pendingText;
	private int hour;
	private int minute;
	private int second;
	String timestamp;
	/**
	 * Each entry is an Object[7] holding the action name, start and end offsets, two text
	 * parameters, a fixed zero and sleepTime. Only the name, offsets, first text and sleepTime are
	 * read back.
	 */
	private List queue;

	
	final ConsolePanel cc;
	
	
	ConsoleWriter(final ConsolePanel cc) {
		running = true;
		// Stays -1 until a writeLineAndGetStart action records the start of its line;
		// replaceLastLine later uses that offset.
		lastLineStart = -1;
		queue = Collections.synchronizedList(new ArrayList<>());
		this.cc = cc;
		// Starting true lets the first action proceed without waiting.
		this.ready = true;
	} 
	
	
   public void stop() {
	   this.running = false;
   }
   
   
   /**
    * The ints are boxed into the array, and processQueue parses them back from their string form.
    * For removeBlockAtEndFromConsoleString, sleepTime carries the number of trailing lines to
    * delete.
    */
   final synchronized void enqueue(String action, int startOffset, int endOffset, String param1, String param2, int sleepTime) {
	   Object[] parameters = new Object[7];
	   parameters[0] = action;
	   parameters[1] = startOffset;
	   parameters[2] = endOffset;
	   parameters[3] = param1;
	   parameters[4] = param2;
	   parameters[5] = 0;
	   parameters[6] = sleepTime;
	   this.queue.add(parameters); 
	   parameters = null;
   }

   
   protected Void processQueue() {	   
	   while (this.running == true) {
		   // When the queue is empty, the loop only sleeps 1 ms and checks running again.
		   if ((this.queue != null) && (this.queue.size() > 0)) {
			   Object[] nextObject = (Object[]) this.queue.get(0);
			   final String action = ((String) nextObject[0]).toString();
			   final int startOffset = Integer.parseInt(nextObject[1].toString());
			   final int endOffset = Integer.parseInt(nextObject[2].toString());			   
			   String param1 = (String) nextObject[3];
			   final int sleepTime = Integer.parseInt(nextObject[6].toString());
			   nextObject = null;
			   // The entry leaves the queue after its fields are read; an action name matching no
			   // branch is dropped with no effect.
			   this.queue.remove(0); 
			   if (action.equals("removeBlockFromConsoleString")) {
				   this.removeBlock(startOffset, endOffset);
			   } else if (action.equals("writeLineToConsoleString")) {
				   this.writeLine(param1);
			   } else if (action.equals("writeLineToConsoleAndGetStartOfLastLineString")) {
				   this.lastLineStart = this.writeLineAndGetStart(param1);
			   } else if (action.equals("replaceLastLineOfConsoleString")) {
				   this.replaceLastLine(param1, this.lastLineStart);
			   } else if (action.equals("removeBlockAtEndFromConsoleString")) {
				   this.removeLastLines(sleepTime);
			   }
			   param1 = null;
			   nextObject = null;
		   }  
		   try {
			   Thread.sleep(1L);
		   } catch (InterruptedException ex) {
		   }
	   }
	   return null;
   }
   
   
   /**
    * Runs on the event thread after processQueue returns. An exception from get clears running and
    * is printed. Then the queue and shared text fields are emptied, and the controller's console
    * area reference is dropped.
    */
   @Override
   public void done() {
	   try {
		   get();
	   } catch (InterruptedException | ExecutionException | CancellationException ex ) {
		   this.running = false;
		   ex.printStackTrace();
	   }
	   this.pendingText = null;
	   this.timestamp = null;
	   this.queue.clear();
	   this.cc.consoleArea = null;
   }


   private void removeBlock(int startOffset, int endOffset) {	
	   // Waits for any earlier edit, claims the flag, then waits again until BlockEraser releases
	   // it, so this returns only after the deletion has run.
	   while (this.ready == false) {
		   try {
			   Thread.sleep(1L);
		   } catch (InterruptedException ex) {
		   }
	   }
	   this.ready = false;
	   SwingUtilities.invokeLater(new BlockEraser(this, startOffset, endOffset));
	   while (this.ready == false) {
		   try {
			   Thread.sleep(1L);
		   } catch (InterruptedException ex) {
		   }
	   }
   }

		
	private void updateTimestamp() {
		this.hour = LocalDateTime.now().getHour();
		this.minute = LocalDateTime.now().getMinute();
		this.second = LocalDateTime.now().getSecond();
		// The result has the form hour:minute:second followed by " - ", with each part formatted
		// by TalbeVik.timeFormat.
		this.timestamp = TalbeVik.timeFormat.format(this.hour) + ":" + 
				TalbeVik.timeFormat.format(this.minute) + ":" + 
				TalbeVik.timeFormat.format(this.second) + " - ";
	}
	
	
	private String prefixNewlines(String s) {
		// \R matches any line break, so each inner line also gets the timestamp. For example,
		// "a\nb" becomes "a", a separator, the timestamp, then "b"; the appender adds the first
		// line's timestamp.
		final String result = s.replaceAll("\\R", System.lineSeparator() + this.timestamp);
		s = null;
		return result;
	}
	
	
	private void writeLine(String s) {
		this.pendingText = s;
		if (this.pendingText != null) {
			while (this.ready == false) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ex) {
				}
			}
			this.ready = false;
			// The timestamp is refreshed only after ready is claimed, so the Runnable reads the
			// values meant for this line.
			this.updateTimestamp();
			this.pendingText = this.prefixNewlines(this.pendingText);
			SwingUtilities.invokeLater(new LineAppender(this));
			while (this.ready == false) {
				try {
					Thread.sleep(1L);      
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	
	private int writeLineAndGetStart(String s) {
		int result = 0;
		this.pendingText = s;
		if (this.pendingText != null) {
			while (this.ready == false) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ex) {
				}
			}
			this.ready = false;
			this.updateTimestamp();
			this.pendingText = this.prefixNewlines(this.pendingText);
			SwingUtilities.invokeLater(new StartLineAppender(this));
			while (this.ready == false) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ex) {
				}
			}
			// Line count is read once the append has run, so the offset is that of the new last
			// line.
			final int lineCount = TalbeVik.console.consoleArea.getLineCount();
			try {
				// If the offset lookup fails, 0 is returned as the start.
				result = TalbeVik.console.consoleArea.getLineStartOffset(lineCount - 1);
			} catch (BadLocationException ex) {
			}
		}
		return result;
	}
	
	
	private void replaceLastLine(String s, int lineStart) {	
		this.pendingText = s;
		if (this.pendingText != null) {
			while (this.ready == false) { 
				try {
				Thread.sleep(1L);
				} catch (InterruptedException ex) {
				}
			}
			this.ready = false;		
			final int lineCount = TalbeVik.console.consoleArea.getLineCount();
			try {
				int startOffset = lineStart;
				// The range runs from the recorded start to the end of the current last line, so
				// any lines written after it are replaced too. For example, start 120 and end 150
				// replace those 30 characters.
				int endOffset = TalbeVik.console.consoleArea.getLineEndOffset(lineCount - 1);
				this.updateTimestamp();
				// The timestamp goes in front here because LineReplacer inserts pendingText as it
				// is, while the appenders add separator and timestamp themselves.
				this.pendingText = this.timestamp + this.pendingText;
				this.pendingText = this.prefixNewlines(this.pendingText);
				SwingUtilities.invokeLater(new LineReplacer(this, startOffset, endOffset));
			} catch (BadLocationException ex) {
				// On a bad offset no Runnable is posted, so ready is restored here; otherwise the
				// wait below would never end.
				this.ready = true;
			}
			while (this.ready == false) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	
	private void removeLastLines(int l) {
		while (this.ready == false) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException ex) {
			}
		}
		this.ready = false;		
		final int lineCount = TalbeVik.console.consoleArea.getLineCount();
		try {
			int startOffset = TalbeVik.console.consoleArea.getLineStartOffset(lineCount - l);
			int endOffset = TalbeVik.console.consoleArea.getLineEndOffset(lineCount - 1);
			SwingUtilities.invokeLater(new TailEraser(this, startOffset, endOffset));
		} catch (BadLocationException ex) {
			this.ready = true;
		}
		while (this.ready == false) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException ex) {
			}
		}
	}
	
	
	@Override
	protected Object doInBackground() {
		return this.processQueue();
	}
	

}
