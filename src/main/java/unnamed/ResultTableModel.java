package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Table model of the frame list. Only the checkbox in column 0 is editable; a change is written
 * back to the frame rows in WorkerPools.
 */
public class ResultTableModel extends DefaultTableModel implements TableModelListener {

	public ResultTableModel(Object[][] rows, String[] columnNames) {
		super(rows, columnNames);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Boolean for column 0 makes the table draw and edit that column as a checkbox.
		return column == 0 ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		// Only updates to column 0 are copied back. Negative first rows, as header or all-rows
		// events give, and rows beyond frameRows are ignored.
		if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 0 && WorkerPools.frameRows != null
				&& row >= 0 && row < WorkerPools.frameRows.length) {
			WorkerPools.frameRows[row][0] = getValueAt(row, 0);
		}
	}
}
