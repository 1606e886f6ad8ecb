/*
 * Refreshes the tool panel after a layout change: if ControlPanel2.toolPanel exists, it reselects
 * the current index of each of its first eight range combos, repaints them, then revalidates and
 * repaints the panel.
 */
package unnamed;

class RepaintRunnable 
implements Runnable {

    final LayoutRebuilder rebuilder;

    RepaintRunnable(LayoutRebuilder rebuilder) {
        this.rebuilder = rebuilder;
    }

    @Override
    public void run() {
        if (ControlPanel2.toolPanel != null) {

for (int i = 0; i < 8; i++) {
    int selectedIndex = 
    ControlPanel2.toolPanel.rangeCombos[i].getSelectedIndex();
    ControlPanel2.toolPanel.rangeCombos[i].setSelectedIndex(selectedIndex);
    ControlPanel2.toolPanel.rangeCombos[i].repaint();    
}

ControlPanel2.toolPanel.revalidate();
ControlPanel2.toolPanel.repaint();
        }
    }
}
