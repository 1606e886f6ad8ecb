package unnamed;

import talbeVik.TalbeVik;

/**
 * The main class's state under the name SharedState: the members used only under this name.
 */
public class SharedState extends TalbeVik {

}
