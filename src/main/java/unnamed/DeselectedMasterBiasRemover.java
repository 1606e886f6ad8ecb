package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class DeselectedMasterBiasRemover implements ActionListener
{
	final AppState appState;
	public DeselectedMasterBiasRemover(AppState appState) {
		this.appState = appState;
	}

	/*******************************************************************************
	 * 
	 * "REMOVE DESELECTED MASTER BIAS" button was clicked
	 * 
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Reacts only to its own action command.
		if (("removeDeselectedMasterBias").equals(e.getActionCommand()))
		{
			Object[][] workItemsA = null; //new resized array of "Object[][] tableRows"

			/*
			 * check for NULL pointer exception:
			 */
			int count = 0, newTabLen;

			if (AppState.frameRows != null && AppState.masterBiasFiles != null) //there must be files loaded
			{
				int tabLen = AppState.frameRows.length;

				/*
				 * find out how many files were deselected in total:
				 */

				for (int a = 0; a < AppState.frameRows.length; a++)
				{

					// Master bias rows are those whose type name in column 1 matches entry 9 of
					// the type names; column 0 is their checkbox.
					if (AppState.frameTypeOf(((String) AppState.frameRows[a][1]).toString()).equals(TalbeVik.frameTypeNames[9])) //only check for deselected files with master biases
					{

						if (((boolean) AppState.frameRows[a][0]) == false)
							count++;

					}

				}

				// The master bias counter falls by the number removed, not by a recount.
				AppState.masterBiasCount -= count; //update total master bias counter

				newTabLen = tabLen - count;

				// Equal counts mean every row is a deselected master bias, so everything is reset
				// rather than building an empty table.
				if (count != tabLen) //if count == tabLen then every row is cleared below
				{

					/*
					 * at least one checked file must remain...
					 */

					int colLen = TalbeVik.frameTableColumns.length;
					// Sized from the count, so the copy below must drop exactly those rows.
					workItemsA = new Object[newTabLen][colLen];
					for (int a = 0, b = 0; a < AppState.frameRows.length; a++)
					{
						if (AppState.frameTypeOf(((String) AppState.frameRows[a][1]).toString()).equals(TalbeVik.frameTypeNames[9])) //only for deselected master biases
						{

							if (((boolean) AppState.frameRows[a][0]) == true) //save only checked remaining master biases
							{
								for (int c = 0; c < colLen; c++)
									workItemsA[b][c] = AppState.frameRows[a][c];
								b++;
							}

						} else
						{
							for (int c = 0; c < colLen; c++)
								workItemsA[b][c] = AppState.frameRows[a][c];
							b++;
						}

					}

					/*
					 * assign a new table rows without any de-selected master bias files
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
						// Removed rows shift indices, so each selection is found again by its
						// File; missing leaves -1.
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
					// With nothing left, all lists and summaries of every frame type are cleared.
					AppState.frameRows = AppState.filteredRowsD = AppState.filteredRowsC = null;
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
					// A new empty model keeps the column headers.
					AppState.frameTableView
							.setModel(new DefaultTableModel(null, TalbeVik.frameTableColumns));
					AppState.refreshTable(AppState.frameTableView);
				}

			}

			/*
			 * UPDATE ANYWAY FRAME SUMMARY INFO
			 * 
			 */
			FrameDetailsUpdater instance = new FrameDetailsUpdater(true, null, null, false, false,
					false, true, false, null, null);
			// The summary refresh runs on the executor in every case.
			instance.addPropertyChangeListener(instance);
			AppState.executor.submit(instance);
		}
	}

}
