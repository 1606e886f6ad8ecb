package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

    // handles 'group7Button' state changes
    public class ToggleGroup7Listener implements ItemListener {

        final AppState owner;

        /**
         * The owner is passed to each refresh worker.
         */
        public ToggleGroup7Listener(AppState owner) {
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

          // Only rows whose normalized column 1 equals groupLabels[7] are changed.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            
            // group is selected
            TalbeVik.group7Button.setText("all");
            if( AppState.frameRows != null) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select all on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[7])) {
                  // Column 0 holds the checked flag; column 1 must be a String.
                  AppState.frameRows[i][0] = new Boolean(true);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              // Self-registration precedes refresh so the worker gets its own property events.
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } else {

            // group is deselected
            TalbeVik.group7Button.setText("none");
            // A null table skips both the row update and the refresh.
            if( AppState.frameRows != null ) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select none on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[7])) {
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
