package unnamed;

import talbeVik.TalbeVik;

/**
 * The main class's state under the name ControlPanel2: the members used only under this name.
 */
public class ControlPanel2 extends TalbeVik {

	/**
	 * Static, so every view of the main class shares one tool panel.
	 */
	public static ColorBalancePanel toolPanel;
}
