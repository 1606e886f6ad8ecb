/*
 * Shows a one-line notice that a FITS file is incomplete or corrupt through
 * WarningDialog.showFileWarning, which also lists the file path. The FitsException's details are
 * not shown.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

import nom.tam.fits.FitsException;

public class FitsErrorDialog 
{
	public static void showFitsError(FitsException e, File file)
	{
		JTextArea message = new JTextArea();
		message.append ( "This fits file seems to be incomplete and/or corrupt" + System.lineSeparator() );
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(message, file);
		warningDialog = null;
		message = null;
		file = null;
		e = null;
	}
}
