/*
 * Drops deselected dark flat rows from the shared static frame table on MainWindow. Rows whose
 * type matches frameTypeNames[11] and whose column-0 flag is false are counted, then every other
 * row is copied into a smaller array. The master and first light frames are then found again by
 * their File in column 2. If all rows go, the shared frame state is nulled and an empty model is
 * installed. A FrameDetailsUpdater is submitted at the end in every case.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

/**
 * Handles the action command "removeDeselectedDarkFlats": removes the deselected dark flat frames
 * from the frame table and then refreshes the frame details.
 */
public class RemoveDeselectedDarkFlatsAction implements ActionListener {
	
	final MainWindow owner;
	
	public RemoveDeselectedDarkFlatsAction(MainWindow owner) {
		this.owner = owner;
	}
	
    @Override
    public void actionPerformed(ActionEvent e) {
    	
    	if ("removeDeselectedDarkFlats".equals(e.getActionCommand())) {
    		
    		int num = 0;
    		
    		// If either array is null, the removal is skipped, but the frame details update below
    		// still runs.
    		if (MainWindow.frameRows != null && MainWindow.darkFlatFiles != null) {

	    		int length = MainWindow.frameRows.length;

	    		// Count deselected dark flat frames
	    		for (int i = 0; i < MainWindow.frameRows.length; i++) {
	   		    	// Only rows that are both of the dark flat type, via frameTypeOf on column 1,
	   		    	// and deselected, via the column-0 flag, are counted.
	   		    	if (MainWindow.frameTypeOf((String)MainWindow.frameRows[i][1]).equals(TalbeVik.frameTypeNames[11]) && !(Boolean)MainWindow.frameRows[i][0]) {
	   		    		num++;
	   		    	}
	   		    }
	    		
	    		// The counter drops by num before rows are rebuilt. When num is 0 it is unchanged.
	    		MainWindow.darkFlatCount  -= num;	
	    		
	    		// If any rows remain after the removal
	    		if (num != length) {
	    			
					int columnNum = TalbeVik.frameTableColumns.length;
					
					// The array is sized to the survivors. For example, 4 rows with 4 deselected
					// dark flats never get here, because that case takes the else branch.
					Object [][] data = new Object[length - num][columnNum];

					int startIndex = 0;
					
					// Copy all rows except the deselected dark flat frames
			    	for (int i = 0; i < MainWindow.frameRows.length; i++) {
			    		// A dark flat row is copied only if its flag is true. All other types are
			    		// copied in full by the else branch.
			    		if (MainWindow.frameTypeOf((String)MainWindow.frameRows[i][1]).equals(TalbeVik.frameTypeNames[11])) {
							for (int j = 0; j < columnNum; j++) {
								if ((Boolean)MainWindow.frameRows[i][0]) {
									data[startIndex][j] = MainWindow.frameRows[i][j];
								}
							}
							// Advancing only on kept rows keeps data packed, and startIndex
							// finishes equal to length - num.
							if ((Boolean)MainWindow.frameRows[i][0]) {
								startIndex++;
							}
						}
			    		else {
			    			for (int j = 0; j < columnNum; j++) {
								data[startIndex][j] = MainWindow.frameRows[i][j];
							}
			    			startIndex++;
			    		}

		    		}
					
					// The shared table array now refers to the reduced rows.
					MainWindow.frameRows = data;
					
					data = null;
					
			    	// Find the new row index of the master frame file
				    MainWindow.masterFrameIndex = -1;
				    // If the master frame's row was removed, or no master is set, the index stays
				    // -1.
				    for (int i = 0; i < MainWindow.frameRows.length; i++) {
				    	// A null masterFrameFile never matches, because File.equals(null) is
				    	// false.
				    	if(((File)MainWindow.frameRows[i][2]).equals(MainWindow.masterFrameFile)) {
				    		MainWindow.masterFrameIndex = i;
				    		break;
				    	}
				    }
				    
				    // Find the new row index of the first light frame file
				    MainWindow.firstLightFrameIndex = -1;
				    for (int i = 0; i < MainWindow.frameRows.length; i++) {
				    	// The first light frame index is found the same way and stays -1 when not
				    	// found.
				    	if(((File)MainWindow.frameRows[i][2]).equals(MainWindow.firstLightFrameFile)) {
				    		MainWindow.firstLightFrameIndex = i;
				    		break;
				    	}
				    }
	    		}
	    		else {
	    			
	    			// All rows removed: reset the indices and clear the frame table state
	    			MainWindow.firstLightFrameIndex = -1;

				 	// This branch is taken only when num equals length, so no row survives the
				 	// removal.
				 	MainWindow.masterFrameIndex  = -1;
     		
					MainWindow.masterFrameFile                     = null;
					MainWindow.firstLightFrameFile               = null;
					MainWindow.frameRows    = null;    
					MainWindow.previousTableData    = null;        
					MainWindow.selectedTableData    = null;        
					MainWindow.groupedTableData  = null;
					MainWindow.lightFiles        = null; 
					MainWindow.darkFiles        = null; 
					MainWindow.darkFlatFiles         = null;
					MainWindow.groupedFrames        = null;
					MainWindow.biasFiles         = null;
					MainWindow.biasFrameData   = null;  
					MainWindow.darkFrameData        = null; 
					MainWindow.darkFlatFrameData        = null; 
					MainWindow.groupedFrameData      = null;   
					MainWindow.badPixelFiles          = null;     
					MainWindow.badPixelMapData          = null;     
					MainWindow.sessionTableData              = null;     
					// The view is emptied and given a new model with only the column headers, then
					// refreshed.
					MainWindow.frameTableView.removeAll();
					MainWindow.frameTableView.setModel(new DefaultTableModel(null, TalbeVik.frameTableColumns));
					MainWindow.refreshFrameTable(MainWindow.frameTableView);
	    		}
    		}
    		
    		// The update is built after either branch and also when the guard failed. It is
    		// registered as its own listener and run via workerExecutor, off the calling thread.
    		FrameDetailsUpdater fdu = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null, null);
    		fdu.addPropertyChangeListener(fdu);
    		MainWindow.workerExecutor.submit(fdu);
    		
    	}

    }
    
}
