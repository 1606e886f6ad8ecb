/*
 * Holds frame lists, frame data and table data as static fields shared across the application,
 * with the chosen first light frame and master frame kept as file and index pairs.
 */
package unnamed;

import java.io.File;
import javax.swing.*;

/**
 * The main class's state under the name MainWindow.
 */
public class MainWindow extends AppState {

	public static Object badPixelMapData;
	public static Object badPixelMaps;
	public static Object biasFrameData;
	public static Object biasFrames;
	public static Object darkFlatFrameData;
	public static Object darkFrameData;
	public static Object darkFrames;
	public static File firstLightFrameFile;
	public static int firstLightFrameIndex;
	public static Object groupedFrameData;
	public static Object groupedFrames;
	public static Object groupedTableData;
	public static File masterFrameFile;
	public static int masterFrameIndex;
	public static Object previousTableData;
	public static Object selectedTableData;
	public static Object sessionTableData;

	/** Refresh frame table. */
	public static void refreshFrameTable(Object table) {
		// Tables that are not JComponents, null included, are left untouched; instanceof is false
		// for null.
		if (table instanceof JComponent) {
			fitColumns((JComponent) table);
		}
	}
}
