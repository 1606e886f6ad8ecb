package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

/** 
 * Action listener responsible for removal of deselected (unchecked) Flats only
 * 
 */

public class DeselectedFlatsRemover implements ActionListener
{
	final AppState appState;
	public DeselectedFlatsRemover(AppState appState) {
		this.appState = appState;

	}

	/*******************************************************************************
	 * 
	 * "REMOVE DESELECTED FLATS" button was clicked
	 * 
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only the action command is checked, so one instance can share several buttons and
		// ignores any other command.
		if (("removeDeselectedFlats").equals(e.getActionCommand()))
		{
			Object[][] workItemsA = null; //new resized array of "Object[][] tableRows"

			/*
			 * check for NULL pointer exception:
			 */
			int count = 0, newTabLen;

			if (AppState.frameRows != null && AppState.flatFiles != null) //there must be files loaded
			{
				int tabLen = AppState.frameRows.length;

				/*
				 * find out how many files were deselected in total:
				 */

				for (int a = 0; a < AppState.frameRows.length; a++)
				{

					if (AppState.frameTypeOf(((String) AppState.frameRows[a][1]).toString()).equals(TalbeVik.frameTypeNames[1])) //only check for deselected files with Flats
					{

						if (((boolean) AppState.frameRows[a][0]) == false)
							count++;

					}

				}

				// The counter drops by the number removed before the rows are rebuilt; it is not
				// recounted from the table.
				AppState.flatCount -= count; //update total flats counter

				newTabLen = tabLen - count;

				// If every row is a deselected Flat, the whole session is reset instead of
				// building an empty table; a zero-length table would leave the selection pointers
				// unresolved.
				if (count != tabLen) //if count == tabLen then every row is cleared below
				{

					/*
					 * at least one checked file must remain...
					 */

					int colLen = TalbeVik.frameTableColumns.length;
					// Rows are sized from the counted deselections, so the copy below must skip
					// exactly the same rows or it overruns or leaves null rows.
					workItemsA = new Object[newTabLen][colLen];
					for (int a = 0, b = 0; a < AppState.frameRows.length; a++)
					{
						// Column 1 holds the frame type name, column 0 the checkbox as Boolean; a
						// null in either throws here.
						if (AppState.frameTypeOf(((String) AppState.frameRows[a][1]).toString()).equals(TalbeVik.frameTypeNames[1])) //only for deselected Flats do NOT copy the pointer
						{
							// Case: this row is a Flat
							if (((boolean) AppState.frameRows[a][0]) == true) //save only checked remaining Flats
							{
								for (int c = 0; c < colLen; c++)
									workItemsA[b][c] = AppState.frameRows[a][c];
								b++;
							}

						} else
						{
							// Case: this row is not a Flat, copy it regardless of the checkbox
							for (int c = 0; c < colLen; c++)
								workItemsA[b][c] = AppState.frameRows[a][c];
							b++;
						}

					}

					/*
					 * assign a new table rows without any de-selected files
					 */
					AppState.frameRows = workItemsA;
					workItemsA = null;

					/*
					 * fix structure pointers
					 */
					AppState.selectedFileAIndex = -1;

					/*
					 * when A is selected
					 */
					for (int a = 0; a < AppState.frameRows.length; a++)
					{
						// Indices are recomputed by File equality because removed rows shift every
						// later row up; an index that is no longer found stays -1.
						if (((File) (AppState.frameRows[a][2])).equals(AppState.selectedFileA))
						{
							AppState.selectedFileAIndex = a;
							break;
						}
					}

					/*
					 * when B is selected
					 */
					AppState.selectedFileBIndex = -1;
					for (int a = 0; a < AppState.frameRows.length; a++)
					{
						if (((File) (AppState.frameRows[a][2])).equals(AppState.selectedFileB))
						{
							AppState.selectedFileBIndex = a;
							break;
						}
					}

				} else
				{
					/*
					 * if all items were removed, then you have to clear all tables, and nullify
					 * pointers as well
					 */
					AppState.selectedFileBIndex = AppState.selectedFileAIndex = -1;
					AppState.selectedFileA = AppState.selectedFileB = null;
					// Every list and summary is dropped, not only Flats, since no rows remain to
					// describe them.
					AppState.frameRows = AppState.filteredRowsC = AppState.filteredRowsD = null;
					AppState.blockRows = null;

					/*
					 * clear internal structures of all lists
					 */
					AppState.lightFiles = null;
					AppState.flatsSummary = AppState.biasSummary = null;
					AppState.flatFiles = null;
					AppState.darkSummary = null;
					AppState.biasFiles = null;
					AppState.darkFiles = null;
					AppState.darkFlatFiles = null;
					AppState.darkFlatSummary = null;
					AppState.lightsSummary = null;
					AppState.frameSummary = null;
					AppState.statsRows = null;

					/*
					 * Clear main table
					 */

					AppState.frameTableView.removeAll();
					// A fresh empty model with the same column names replaces the old one so the
					// view keeps its headers.
					AppState.frameTableView
							.setModel(new DefaultTableModel(null, TalbeVik.frameTableColumns));
					AppState.refreshTable(AppState.frameTableView);

				}

			}

			/*
			 * UPDATE ANYWAY FRAME SUMMARY INFO
			 * 
			 * 
			 */
			FrameDetailsUpdater instance = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null, null); //no particular file names specified, update anyway
			// The updater listens to its own progress events; it runs even when nothing was
			// loaded, so the summary refreshes regardless.
			instance.addPropertyChangeListener(instance);
			AppState.executor.submit(instance);
		}
	}

}
