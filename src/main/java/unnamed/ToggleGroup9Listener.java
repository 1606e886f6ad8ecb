package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

    // handles 'group9Button' state changes
    public class ToggleGroup9Listener implements ItemListener {

        final AppState owner;

        /**
         * The owner is handed to each RowRefreshWorker.
         */
        public ToggleGroup9Listener(AppState owner) {
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

          // Matching rows are those whose normalized column 1 equals groupLabels[9]; other rows
          // stay unchanged.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            
            // group is selected
            TalbeVik.group9Button.setText("all");
            if( AppState.frameRows != null) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select all on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[9])) {
                  // Column 0 holds the checked flag.
                  AppState.frameRows[i][0] = new Boolean(true);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              // The worker observes its own property changes, so it is registered before refresh.
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } else {

            // group is deselected
            TalbeVik.group9Button.setText("none");
            // With a null table, no rows change and no refresh runs.
            if( AppState.frameRows != null ) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select none on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[9])) {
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
