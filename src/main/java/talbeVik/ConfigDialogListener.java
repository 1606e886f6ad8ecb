/*
 * Handles the "configureAPP" action by building a confirmation dialog from the JVM options held in
 * a JvmOptionsHolder and from static memory figures and flags on TalbeVik. The current heap and
 * system memory are converted from megabytes to rounded gigabytes, and the heap is clamped to at
 * least one gigabyte below system memory. On OK, the check box states are copied back into
 * TalbeVik's static flags and the console panel is started or stopped to match. The chosen
 * gigabyte value is then written back as the "-Xmx" entry. The holder is released whether the
 * dialog is confirmed or cancelled.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

//////////////////////////////////////////////////////////////////////////////////
////
//// Listener that opens the configuration dialog when the user chooses to configure APP.
////
//////////////////////////////////////////////////////////////////////////////////

public class ConfigDialogListener implements ActionListener {
 @Override
 public void actionPerformed(ActionEvent configDialogEvent) {
	 	if ("configureAPP".equals(configDialogEvent.getActionCommand())) {
		 JvmOptionsHolder jvm_option_holder = new JvmOptionsHolder();
		 Map propertyMap = jvm_option_holder.getJvmOptions();
		 // Megabytes are rounded to whole gigabytes, so a maxHeapMb of 3584 gives 3.5, which
		 // rounds to 4.
		 int app_initial   = (int)Math.round((double)TalbeVik.maxHeapMb/(double)1024);
		 // A systemMemoryMb of 8000 gives 7.8125, which rounds to 8.
		 int max_available = (int)Math.round((double)TalbeVik.systemMemoryMb/(double)1024);
		 // Forcing at least 2 keeps the choice array below (size max_available-1) non-empty, with
		 // a single choice of 1.
		 if(max_available < 2) {
			 max_available = 2;
			 app_initial = 1;
		 }
		 int max_app=app_initial;
		 // The heap is kept at least one gigabyte under system RAM, so a heap of 8 with RAM of 8
		 // becomes 7. This clamped value is stored through the holder at once, before the dialog
		 // is shown, so it persists even if the user cancels.
		 if(app_initial> max_available-1) {
			 max_app = max_available-1;
			 if(max_app < 1) max_app = 1;
			 propertyMap.put("-Xmx", max_app+"G");
			 jvm_option_holder.setJvmOptions(propertyMap);
		 }
		 JLabel text1 = new JLabel("");
		           text1.setFont(TalbeVik.dialogFont);
		           text1.setHorizontalAlignment(SwingConstants.CENTER);
		 
		 JLabel text2 = new JLabel("Astro Pixel Processor uses a maximum of ");
		           text2.setFont(TalbeVik.dialogFont);
		 JLabel text3 = new JLabel("");
		           text3.setFont(TalbeVik.dialogFont);
		 // This label shows app_initial, the value before clamping, not max_app.
		 JLabel text4 = new JLabel("               "+app_initial+" GBs              ");
		           text4.setFont(TalbeVik.dialogFont);
		 JLabel text5 = new JLabel("");
		           text5.setFont(TalbeVik.dialogFont);

		 JLabel text6 = new JLabel("      of your system's RAM memory.      ");
				   text6.setFont(TalbeVik.dialogFont);
		 JLabel text7 = new JLabel("");
		           text7.setFont(TalbeVik.dialogFont);
		 JLabel text8 = new JLabel("         To change this amount,         ");
		           text8.setFont(TalbeVik.dialogFont);
		 JLabel text9 = new JLabel("  please select one of the options below ");
		           text9.setFont(TalbeVik.dialogFont);
		 JLabel text10 = new JLabel("             and select Ok             ");
		            text10.setFont(TalbeVik.dialogFont);
		
		// The choices run from 1 to max_available-1, so RAM of 8 gives 1 to 7. If no entry equals
		// max_app, as when the heap rounds to 0, selPos stays 0 and the first entry is
		// preselected.
		Integer[] interNumbers = new Integer[max_available-1];
		int selPos=0;
		for (int i = 0; i < interNumbers.length; i++) {
			interNumbers[i] = i+1;
			if(interNumbers[i]==max_app) selPos = i;
		}
		
		 JComboBox selectionBox1 = new JComboBox(interNumbers);
		           selectionBox1.setFont(TalbeVik.dialogFont);
		           selectionBox1.setSelectedIndex(selPos);
		 JLabel text11 = new JLabel("      This setting will be applied      ");
		            text11.setFont(TalbeVik.dialogFont);
		 JLabel text12 = new JLabel("      the next time you start APP       ");
		            text12.setFont(TalbeVik.dialogFont);
		       
		  JCheckBox checkBox3 = new JCheckBox("           Enable tool tips            ");
			  		checkBox3.setFont(TalbeVik.dialogFont);
			  if (TalbeVik.toolTipsEnabled==true) { checkBox3.setSelected(true); } else checkBox3.setSelected(false);
		  JCheckBox checkBox2 = new JCheckBox("           Enable console output            ");
		  		checkBox2.setFont(TalbeVik.dialogFont);
		  if (TalbeVik.consoleEnabled==true) { checkBox2.setSelected(true); } else checkBox2.setSelected(false);
		  JCheckBox checkBox1 = new JCheckBox("        Enable sound on process completion     ");
				    checkBox1.setFont(TalbeVik.dialogFont);
		  if (TalbeVik.soundEnabled==true) { checkBox1.setSelected(true); } else checkBox1.setSelected(false);
			  
		// JOptionPane stacks the components of a message array one below another, so this order is
		// the on-screen order.
		JComponent[] info = new JComponent[] { text1,
										 	   text2, 
										 	   text3, 
										 	   text4, 
								   			   text5, 
								   			   text6, 
								   			   text7, 
								   			   text8, 
								   			   text9,
								   			   text10,
											   selectionBox1, 
											   text11, 
											   text12, 
											   checkBox3, 
											   checkBox2,
											   checkBox1
								   			 };
	   
	    		// A return value of 0 is JOptionPane.OK_OPTION; Cancel or closing the dialog skips
	    		// every change below.
	    		if (JOptionPane.showConfirmDialog( 
			   					   TalbeVik.mainFrame, info, 
								   "Astro Pixel Processor configuration", 
								   JOptionPane.OK_CANCEL_OPTION, 
								   JOptionPane.QUESTION_MESSAGE,
								   TalbeVik.appIcon)==0)
	   		{
				if(checkBox3.isSelected()) TalbeVik.toolTipsEnabled=true; else TalbeVik.toolTipsEnabled=false;
				// Tooltips take effect immediately and application-wide through the shared
				// ToolTipManager.
				ToolTipManager.sharedInstance().setEnabled(TalbeVik.toolTipsEnabled);
				
				// A console is created only when none exists, and a disabled console is stopped
				// and nulled. This keeps at most one ConsolePanel and its writer alive at a time.
				if(checkBox2.isSelected()) { 
					TalbeVik.consoleEnabled=true; 
					if(TalbeVik.console==null) {
						TalbeVik.console = new ConsolePanel(TalbeVik.consoleJobId);
						TalbeVik.console.start(); 
				    }
				} else { 
					TalbeVik.consoleEnabled=false;
					if(TalbeVik.console!=null) {
						TalbeVik.console.stop(); 
						TalbeVik.console=null;
					}
				}
				if(checkBox1.isSelected()) TalbeVik.soundEnabled=true; else TalbeVik.soundEnabled=false;

				// The combo box holds Integer values, so a selection of 5 is stored as "-Xmx" =
				// "5G".
				int temp_sel = (int) selectionBox1.getItemAt(selectionBox1.getSelectedIndex());
				if (temp_sel<1) temp_sel= 1;
				propertyMap.put("-Xmx", temp_sel+"G");
				jvm_option_holder.setJvmOptions(propertyMap);			            					            				

				checkBox3=null;
				propertyMap=null;
				info=null;
				text1=null;
				text2=null;
				text3=null;
				text4=null;
				text5=null;
				text6=null;
				text7=null;
				text8=null;
				text9=null;
				text10=null;
				text11=null;
				text12=null;
				checkBox1=null;
				checkBox2=null;
				selectionBox1=null;
			}
			
			// This runs on both the OK and the cancel path.
			jvm_option_holder.release();
			jvm_option_holder=null;
		}
	} 
}
