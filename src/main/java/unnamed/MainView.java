package unnamed;

import java.awt.event.ComponentListener;

/**
 * The main view's resize listener, which keeps the split pane's divider ratio. A panel that
 * replaces the main view takes it off the main panel and puts it back when it closes.
 */
class MainView {

	/**
	 * One shared instance, so panels can remove it and add it back by reference.
	 */
	static final ComponentListener componentListener = new ResizeListener();
}
