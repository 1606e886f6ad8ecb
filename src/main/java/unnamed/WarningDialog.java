/*
 * Shows modal information dialogs over TalbeVik.parentFrame with TalbeVik.icon. The given text
 * areas are styled with TalbeVik.font and light cyan text on dark gray. showFileWarning places a
 * read-only header holding the file path above the caller's text, and showWarning shows only the
 * caller's text. Both block the calling thread until the user closes the dialog.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class WarningDialog 
{
	public void showFileWarning(JTextArea _area, File _file)
	{
		final JTextArea messageFile = new JTextArea();
		messageFile.append ( "     " + System.lineSeparator() );
		messageFile.append ( new String ( "file: " + System.lineSeparator() ));
		// getPath is called on _file directly, so the file must not be null.
		messageFile.append ( _file.getPath() + System.lineSeparator() );
		messageFile.append ( "     " );				
		messageFile.setFont( TalbeVik.font );
        messageFile.setForeground( new Color(204, 255, 255) );
        messageFile.setBackground( Color.DARK_GRAY );
        messageFile.setEditable(false);
		// The caller's text area is restyled in place instead of being copied.
		final JTextArea messageText = _area;
		messageText.setFont( TalbeVik.font );
        messageText.setForeground( new Color(204, 255, 255) );
        messageText.setBackground( Color.DARK_GRAY );
        
		JComponent[] msg = new JComponent[2];
		msg[0] = messageFile;
		msg[1] = messageText;
		
		// Given a component array as the message, JOptionPane stacks the components vertically in
		// array order, so the file header appears above the text.
		JOptionPane.showMessageDialog(
				TalbeVik.parentFrame, 
				msg, 
				"Warning!", 
				JOptionPane.INFORMATION_MESSAGE, 
				TalbeVik.icon);
		_file = null;
		msg = null;
	}
	
	public void showWarning(JTextArea _area)
	{		
		final JTextArea messageText = _area;
		messageText.setFont( TalbeVik.font );
        messageText.setForeground( new Color(204, 255, 255) );
        messageText.setBackground( Color.DARK_GRAY );
        
		JComponent[] msg = new JComponent[1];
		msg[0] = messageText;
		
		JOptionPane.showMessageDialog(
				TalbeVik.parentFrame, 
				msg, 
				"Warning!", 
				JOptionPane.INFORMATION_MESSAGE, 
				TalbeVik.icon);
		msg = null;
	}
}
