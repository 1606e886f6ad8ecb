/*
 * Turns an ExecutionException from a background worker into a modal error dialog. The dialog names
 * the module and shows the exception message, the cause's message and up to four top stack frames
 * of the cause. When the exception message mentions OutOfMemoryError, a second text area about
 * configured and available memory is placed above the main one.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class WorkerErrorDialog 
{
	public static void showWorkerError(ExecutionException e, String moduleName)
	{
		String 					messageText; 
		JTextArea[] 			message;
		Object[] 				msg;
		String 					title;
		// getMessage and getStackTrace are called on the cause directly, so the exception must
		// carry a cause.
		Throwable				cause = e.getCause();
		String					causemsg = cause.getMessage();
		String					primaryTraceMsg = "no trace";
		StackTraceElement[]		trace = cause.getStackTrace();
		// Frames are appended one at a time. A shorter trace throws at the first missing index,
		// keeping the frames already added, and an empty trace keeps "no trace".
		try
		{
			if ( trace != null )
			{
				if ( trace[0] != null) primaryTraceMsg = trace[0].toString();
				if ( trace[1] != null) primaryTraceMsg += ( System.lineSeparator() + trace[1].toString() );
				if ( trace[2] != null) primaryTraceMsg += ( System.lineSeparator() + trace[2].toString() );
				if ( trace[3] != null) primaryTraceMsg += ( System.lineSeparator() + trace[3].toString() );			
			}
		}
		catch (ArrayIndexOutOfBoundsException aioob) {} // fewer than four trace elements
		
		String memoryMsg = null;
		// An ExecutionException built from a cause takes cause.toString() as its message, which
		// includes the error's class name. That is why a substring test detects memory exhaustion.
		if (e.getMessage().contains("OutOfMemoryError")) //out of memory exception occured?
		{
			// The memory figures are megabytes turned into rounded gigabytes: 8192 gives 8 and
			// 3000 gives 3.
			memoryMsg = 			"APP has run out of available memory." + System.lineSeparator() 
										+ System.lineSeparator()
										+ "Currently, APP is configured to use " 
										+ (int) Math.round(TalbeVik.maxMemoryMb / 1024.) + " GBs of RAM memory"
										+ System.lineSeparator()
										+ System.lineSeparator()
										+ "Your system has "
										+ (int) Math.round(TalbeVik.systemMemoryMb / 1024.) + " GBs of RAM memory available." 
										+ System.lineSeparator()
										+ System.lineSeparator()
										+ "You can adjust the amount of memory that APP can use, using the top left:"
										+ System.lineSeparator()
										+ System.lineSeparator()
										+ "CFG button"
										+ System.lineSeparator()
										+ System.lineSeparator()
										+ "Please note that you will need to restart APP to apply this new memory setting in APP's startup configuration."
										+ System.lineSeparator()
										+ System.lineSeparator();
		}
		messageText = 			"Encountered error in module:                     " 
									+ System.lineSeparator()
									+ moduleName 
									+ System.lineSeparator()
									+ System.lineSeparator()
									+ "Error message: "
									+ System.lineSeparator()
									+ e.getMessage()
									+ System.lineSeparator()
									+ System.lineSeparator()
									+ "Cause: "
									+ System.lineSeparator()
									+ causemsg
									+ System.lineSeparator()
									+ primaryTraceMsg
									+ System.lineSeparator();
		message = new JTextArea[1];
		message[0] = new JTextArea();
		message[0].setBackground(Color.DARK_GRAY);
		message[0].setForeground(new Color(204, 255, 255));
		message[0].setFont(TalbeVik.font);
		message[0].append( messageText );
		
		// show dialog
		JTextArea[] message2 = null;
		// Without the memory note only the main area is shown. Otherwise the memory note comes
		// first and the error details second.
		if (memoryMsg == null)
		{
			msg = new Object[1];
			msg[0] = message[0];			
		}
		else
		{
			msg = new Object[2];
			
			message2 = new JTextArea[1];
			message2[0] = new JTextArea();
			message2[0].setBackground(Color.DARK_GRAY);
			message2[0].setForeground(new Color(204, 255, 255));
			message2[0].setFont(TalbeVik.font);
			message2[0].append( memoryMsg );

			msg[0] = message2[0];
			msg[1] = message[0];
		}
		message = null;
		message2 = null;
		
		title = " Encountered error in module " + moduleName;
		// The title repeats the module name, and the call blocks until the user dismisses the
		// dialog.
		JOptionPane.showMessageDialog(TalbeVik.parentFrame, msg, title, JOptionPane.ERROR_MESSAGE, TalbeVik.icon);
		
		title = null;
		messageText = null;
		message = null;			
		msg = null;
		cause = null;
		causemsg = null;
		primaryTraceMsg = null;
		trace = null;
		moduleName = null;
		e = null;
		
	} //	showWorkerError()
}
