/*
 * Shows a one-line notice of an I/O failure while loading a FITS file through
 * WarningDialog.showFileWarning, which adds the file path. The IOException's details are not
 * shown.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class IOErrorDialog 
{
	public static void showIOError(IOException e, File file)
	{
		JTextArea message = new JTextArea();
		message.append ( "IO error encountered while loading fits file" + System.lineSeparator() );		
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(message, file);
		warningDialog = null;
		message = null;
		file = null;
		e = null;
	}
}
