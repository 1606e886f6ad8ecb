package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

/** 
 * 
 * Action listener responsible for removing all deselected Light frames
 *
 */
public class DeselectedLightsRemover implements ActionListener {
	final AppState appState;

	/*
	 * Create remover
	 */
	public DeselectedLightsRemover(AppState appState) {
		this.appState = appState;
	}

	/*******************************************************************************
	 * 
	 * "REMOVE DESELECTED LIGHTS" button was clicked
	 * 
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only the matching action command is handled; other commands on the same listener are
		// ignored.
		if (("removeDeselectedLights").equals(e.getActionCommand()))
		{
			Object[][] workItemsA = null; //new resized array of "Object[][] tableRows"

			/*
			 * check for NULL pointer exception:
			 */

			int count = 0, newTabLen;

			if (AppState.frameRows != null && AppState.lightFiles != null) //there must be files loaded
			{
				int tabLen = AppState.frameRows.length;

				/*
				 * find out how many files were deselected in total:
				 */

				for (int a = 0; a < AppState.frameRows.length; a++)
				{

					if (AppState.frameTypeOf(((String) AppState.frameRows[a][1]).toString()).equals(TalbeVik.frameTypeNames[0])) //only check for deselected files with Lights
					{

						if (((boolean) AppState.frameRows[a][0]) == false)
							count++;

					}

				}

				// The Light counter is reduced by the removed rows rather than recounted.
				AppState.lightCount -= count; //update total light counter

				newTabLen = tabLen - count;

				// When every row is a deselected Light, the whole session is cleared instead of
				// allocating an empty table.
				if (count != tabLen) //if count == tabLen then every row is cleared below
				{

					/*
					 * at least one checked file must remain...
					 */

					int colLen = TalbeVik.frameTableColumns.length;
					// The new table length comes from the count above; the copy must skip exactly
					// those rows to fill it without gaps or overflow.
					workItemsA = new Object[newTabLen][colLen];
					for (int a = 0, b = 0; a < AppState.frameRows.length; a++)
					{
						// Column 1 holds the frame type name and column 0 the checkbox; non-Light
						// rows are copied whatever their checkbox says.
						if (AppState.frameTypeOf(((String) AppState.frameRows[a][1]).toString()).equals(TalbeVik.frameTypeNames[0])) //only for deselected Lights do NOT copy the pointer
						{

							if (((boolean) AppState.frameRows[a][0]) == true) //save only checked remaining Lights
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
					 * assign a new table rows without any de-selected Light files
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
						// Row positions shift after removal, so selections are found again by
						// their File in column 2; not found leaves -1.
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
					// With no rows left, every list, summary and filtered view is dropped, not
					// only Lights.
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
					// An empty model with the same column names keeps the headers visible.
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
			// The summary update runs on the executor even when no files were loaded.
			instance.addPropertyChangeListener(instance);
			AppState.executor.submit(instance);
		}
	}

}
