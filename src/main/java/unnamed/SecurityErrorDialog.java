/*
 * Composes a message about a SecurityException for the given file and shows it through
 * WarningDialog.showFileWarning. The file therefore appears both in this text and in the path
 * header that showFileWarning adds.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

public class SecurityErrorDialog 
{
	public static void showSecurityError(SecurityException e, File file)
	{
		JTextArea message = new JTextArea();
		message.append ( "Security exception encountered!" + System.lineSeparator() );
		message.append ( System.lineSeparator() );
		message.append ( "file: " + file + System.lineSeparator() );
		message.append ( System.lineSeparator() );
		message.append ( "The security manager of your Operating System" + System.lineSeparator() );
		message.append ( "indicates a security violation" + System.lineSeparator() );
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(message, file);
		warningDialog = null;
		message = null;
		file = null;
		e = null;
	}
}
