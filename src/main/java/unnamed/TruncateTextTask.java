/*
 * Runnable that deletes a character range from the console text area, moves the caret to the last
 * line, and sets the worker's ready flag.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class TruncateTextTask
implements Runnable
{
	final int startOffset;
	final int endOffset;
	final ConsoleWorker owner;
	
	TruncateTextTask(ConsoleWorker worker, int startOffset, int endOffset)
	{
		this.owner=worker;
		
		this.startOffset=startOffset;
		this.endOffset=endOffset;
	}
	
	
	@Override
	public void run()
	{
		try
		{
			owner.console.consoleArea.replaceRange("", startOffset, endOffset);
			try
			{
				owner.console.consoleArea.setCaretPosition(owner.console.consoleArea.getLineStartOffset(owner.console.consoleArea.getLineCount()-1));
			}	
			catch (BadLocationException bl)
			{
			}
		}
		catch (IllegalArgumentException ia)
		{
		}
		// The flag is set even if the range or caret position was rejected, so the owning worker
		// is never left waiting.
		owner.ready=true;
	} // run()
}
