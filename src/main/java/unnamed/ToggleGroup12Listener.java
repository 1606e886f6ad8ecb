/*
 * Mirrors the group-11 handler for group 12: toggling the button rewrites the boolean in column 0
 * of each row whose normalized column-1 name matches groupLabels[12], then starts a
 * RowRefreshWorker so the preview shows the new selection. The label "all" or "none" follows the
 * button state even when no rows exist.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

    // handles 'group12Button' state changes
    public class ToggleGroup12Listener implements ItemListener {

        final AppState owner;

        public ToggleGroup12Listener(AppState owner) {
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

          if (e.getStateChange() == ItemEvent.SELECTED) {
            
            // group is selected
            TalbeVik.group12Button.setText("all");
            // The label is compared as stored, without normalizeName, so a row matches only if its
            // normalized name equals groupLabels[12] exactly.
            if( AppState.frameRows != null) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select all on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[12])) {
                  // Rows with other names keep their current check state; only the matching ones
                  // are forced to true.
                  AppState.frameRows[i][0] = new Boolean(true);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } else {

            // group is deselected
            TalbeVik.group12Button.setText("none");
            if( AppState.frameRows != null ) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select none on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[12])) {
                  AppState.frameRows[i][0] = new Boolean(false);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } // end 'else'


          // Reassigning the parameter only drops this method's local reference; the event object
          // itself is left unchanged.
          e = null;

        } // end itemStateChanged

      }
