package unnamed;

import java.io.File;
import javax.swing.*;

/**
 * The main class's state under the name MainWindow.
 */
public class MainWindow extends AppState {

	public static int badPixelMapCount;
	public static Object badPixelMapData;
	public static Object badPixelMaps;
	public static int biasFrameCount;
	public static Object biasFrameData;
	public static Object biasFrames;
	public static int darkFlatFrameCount;
	public static Object darkFlatFrameData;
	public static Object darkFlatFrames;
	public static int darkFrameCount;
	public static Object darkFrameData;
	public static Object darkFrames;
	public static File firstLightFrameFile;
	public static int firstLightFrameIndex;
	public static Object[][] frameTableData;
	public static Object groupedFrameData;
	public static Object groupedFrames;
	public static Object groupedTableData;
	public static Object loadedFrames;
	public static File masterFrameFile;
	public static int masterFrameIndex;
	public static Object previousTableData;
	public static Object selectedTableData;
	public static Object sessionTableData;

	/** Refresh frame table. */
	public static void refreshFrameTable(Object table) {
		if (table instanceof JComponent) {
			fitColumns((JComponent) table);
		}
	}
}
