package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

    // handles 'group2Button' state changes
    public class ToggleGroup2Listener implements ItemListener {

        final AppState owner;

        /**
         * The owner is passed to each refresh worker created below.
         */
        public ToggleGroup2Listener(AppState owner) {
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

          // Only rows whose normalized column 1 equals groupLabels[2] change; other rows keep
          // their state.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            
            // group is selected
            TalbeVik.group2Button.setText("all");
            if( AppState.frameRows != null) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select all on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[2])) {
                  // Column 0 stores the checked flag; column 1 must be a String.
                  AppState.frameRows[i][0] = new Boolean(true);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              // Self-registration lets the worker react to its own property changes during
              // refresh.
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } else {

            // group is deselected
            TalbeVik.group2Button.setText("none");
            // With no table loaded, nothing beyond the label text happens.
            if( AppState.frameRows != null ) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select none on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[2])) {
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


          e = null;

        } // end itemStateChanged

      }
