/*
 * Builds a multi-line text saying the given file was not found and hands it to
 * WarningDialog.showFileWarning, which adds a path header and shows a modal dialog. The exception
 * itself is not read, and only the file appears in the text.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JTextArea;

public class FileNotFoundDialog 
{
	public static void showFileNotFoundError(FileNotFoundException e, File file)
	{
		JTextArea message = new JTextArea();
		message.append ( "File not found exception encountered!" + System.lineSeparator() );
		message.append ( System.lineSeparator() );
		message.append ( "file: " + file + System.lineSeparator() );
		message.append ( System.lineSeparator() );
		message.append ( "Maybe the file system is set to Read-Only?" + System.lineSeparator() );
		
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(message, file);
		warningDialog = null;
		message = null;
		file = null;
		e = null;
	}
}
