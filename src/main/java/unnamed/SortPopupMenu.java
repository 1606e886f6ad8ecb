/*
 * Builds a context popup with optional editing items (select, deselect, remove, delete), a
 * flip-sort toggle, twelve sort-mode items and an optional analytical-graph item. Each item gets
 * the shared menu font and a listener constructed with this menu, so listeners can read the
 * selection the caller stores through setSelectedIndices. SelectItemsListener acts only when that
 * selection is non-null and non-empty. The flip-sort label and the flipSorting flag are fixed at
 * construction from the state of the flip-sort checkbox at that moment.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SortPopupMenu extends JPopupMenu {
    static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * The kk field is SimpleDateFormat's 1-based hour of day, so midnight prints as 24 rather than
     * 00; the pattern yields only digits, dashes and one underscore.
     */
    static final DateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
    private JMenuItem selectItem;
    private JMenuItem deselectItem;
    private JMenuItem removeItem;
    private JMenuItem deleteItem;
    private JMenuItem flipSortItem;
    /**
     * True when the item reads "flip sorting", and false when the checkbox was already selected
     * and the item reads "unflip sorting"; set once in the constructor.
     */
    Boolean flipSorting;
    private JMenuItem sortByFileNameItem;
    private JMenuItem sortByIsoGainItem;
    private JMenuItem sortByExposureItem;
    private JMenuItem sortByTimeShotItem;
    private JMenuItem sortByStarDensityItem;
    private JMenuItem sortByBackgroundLuminosityItem;
    private JMenuItem sortByDispersionItem;
    private JMenuItem sortBySnrItem;
    private JMenuItem sortByNoiseItem;
    private JMenuItem sortByStarShapeItem;
    private JMenuItem sortByQualityItem;
    private JMenuItem sortByRegistrationRmsItem;
    private JMenuItem createAnalyticalGraphItem;
    /**
     * Indices the caller marks as selected; may be null.
     */
    int[] selectedIndices;
    /**
     * Length of selectedIndices, or -1 when it is null, so an empty array (0) and null (-1) stay
     * distinct; SelectItemsListener requires a value above zero.
     */
    int selectedCount;

    /**
     * Stores the given array itself without copying it and derives selectedCount from it; for
     * example, {3, 7} gives 2 and null gives -1.
     */
    public void setSelectedIndices(int[] indices) {
        selectedIndices = indices;
        if (selectedIndices != null)
            selectedCount = selectedIndices.length;
        else
            selectedCount = -1;
    }

    /**
     * withEditing adds the four editing items at the top and withGraph adds the graph item at the
     * bottom; the popup order follows the add calls, so moving a block reorders the menu.
     */
    public SortPopupMenu(boolean withEditing, boolean withGraph, boolean withGraph3D) {
        // Without editing, the four editing item fields stay null.
        if (withEditing) {
            selectItem = new JMenuItem("select");
            selectItem.setFont(TalbeVik.menuFont);
            selectItem.addActionListener(new SelectItemsListener(this));
            add(selectItem);
            deselectItem = new JMenuItem("deselect");
            deselectItem.setFont(TalbeVik.menuFont);
            deselectItem.addActionListener(new SubmitFileSelecterListener(this));
            add(deselectItem);
            removeItem = new JMenuItem("remove");
            removeItem.setFont(TalbeVik.menuFont);
            removeItem.addActionListener(new SubmitFileRemoverListener(this));
            add(removeItem);
            deleteItem = new JMenuItem("delete");
            deleteItem.setFont(TalbeVik.menuFont);
            deleteItem.addActionListener(new SubmitFileDeleterListener(this));
            add(deleteItem);
        }
        // The label and the flag default to the unflipped state and are swapped only when the
        // shared checkbox is already selected, so the item offers the opposite of the current sort
        // direction.
        String flipSortLabel = "flip sorting";
        flipSorting = true;
        if (TalbeVik.flipSortCheckBox.isSelected()) {
            flipSortLabel = "unflip sorting";
            flipSorting = false;
        }
        flipSortItem = new JMenuItem(flipSortLabel);
        flipSortItem.setFont(TalbeVik.menuFont);
        flipSortItem.addActionListener(new ToggleFlagAndRunListener(this));
        add(flipSortItem);
        // sorting popup
        sortByFileNameItem = new JMenuItem("sort on file name");
        // The first four sort items use the SelectMode...Action listeners; each later item uses
        // its own listener that selects a fixed index in TalbeVik.sortModes.
        sortByFileNameItem.setFont(TalbeVik.menuFont);
        sortByFileNameItem.addActionListener(new SelectModeZeroAction(this));
        add(sortByFileNameItem);
        sortByIsoGainItem = new JMenuItem("sort on ISO/gain");
        sortByIsoGainItem.setFont(TalbeVik.menuFont);
        sortByIsoGainItem.addActionListener(new SelectModeOneAction(this));
        add(sortByIsoGainItem);
        sortByExposureItem = new JMenuItem("sort on exposure");
        sortByExposureItem.setFont(TalbeVik.menuFont);
        sortByExposureItem.addActionListener(new SelectModeTwoAction(this));
        add(sortByExposureItem);
        sortByTimeShotItem = new JMenuItem("sort on time shot");
        sortByTimeShotItem.setFont(TalbeVik.menuFont);
        sortByTimeShotItem.addActionListener(new SelectModeThreeAction(this));
        add(sortByTimeShotItem);
        // sortModes indices used by the listeners below: star density 4, background luminosity 5,
        // dispersion 6, SNR 7, noise 8, star shape 9, quality 10, registration RMS 11.
        sortByStarDensityItem = new JMenuItem("sort on star density");
        sortByStarDensityItem.setFont(TalbeVik.menuFont);
        sortByStarDensityItem.addActionListener(new SortByStarDensityListener(this));
        add(sortByStarDensityItem);
        sortByBackgroundLuminosityItem = new JMenuItem("sort on background luminosity");
        sortByBackgroundLuminosityItem.setFont(TalbeVik.menuFont);
        sortByBackgroundLuminosityItem.addActionListener(new SortByBackgroundLuminosityListener(this));
        add(sortByBackgroundLuminosityItem);
        sortByDispersionItem = new JMenuItem("sort on dispersion");
        sortByDispersionItem.setFont(TalbeVik.menuFont);
        sortByDispersionItem.addActionListener(new SortByDispersionListener(this));
        add(sortByDispersionItem);
        sortBySnrItem = new JMenuItem("sort on Signal to Noise Ratio (SNR)");
        sortBySnrItem.setFont(TalbeVik.menuFont);
        sortBySnrItem.addActionListener(new SortBySnrListener(this));
        add(sortBySnrItem);
        sortByNoiseItem = new JMenuItem("sort on noise");
        sortByNoiseItem.setFont(TalbeVik.menuFont);
        sortByNoiseItem.addActionListener(new SortByNoiseListener(this));
        add(sortByNoiseItem);
        sortByStarShapeItem = new JMenuItem("sort on star shape");
        sortByStarShapeItem.setFont(TalbeVik.menuFont);
        sortByStarShapeItem.addActionListener(new SortByStarShapeListener(this));
        add(sortByStarShapeItem);
        sortByQualityItem = new JMenuItem("sort on quality");
        sortByQualityItem.setFont(TalbeVik.menuFont);
        sortByQualityItem.addActionListener(new SortByQualityListener(this));
        add(sortByQualityItem);
        sortByRegistrationRmsItem = new JMenuItem("sort on registration RMS");
        sortByRegistrationRmsItem.setFont(TalbeVik.menuFont);
        sortByRegistrationRmsItem.addActionListener(new SortByRegistrationRmsListener(this));
        add(sortByRegistrationRmsItem);
        // analysis graph
        if (withGraph) {
            // Built only when withGraph is true, so createAnalyticalGraphItem stays null
            // otherwise.
            createAnalyticalGraphItem = new JMenuItem("create analytical graph");
            createAnalyticalGraphItem.setFont(TalbeVik.menuFont);
            createAnalyticalGraphItem.addActionListener(new AnalysisChartListener(this));
            add(createAnalyticalGraphItem);
        }
    }
}
