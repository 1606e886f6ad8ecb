package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

    // handles 'group8Button' state changes
    public class ToggleGroup8Listener implements ItemListener {

        final AppState owner;

        /**
         * The owner is forwarded to every RowRefreshWorker.
         */
        public ToggleGroup8Listener(AppState owner) {
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

          // Rows match on normalized column 1 equal to groupLabels[8]; others keep their flag.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            
            // group is selected
            TalbeVik.group8Button.setText("all");
            if( AppState.frameRows != null) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select all on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[8])) {
                  // Column 0 stores the checked flag.
                  AppState.frameRows[i][0] = new Boolean(true);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              // The worker listens to itself and must be registered before refresh starts.
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } else {

            // group is deselected
            TalbeVik.group8Button.setText("none");
            // With no rows, deselecting only relabels the button.
            if( AppState.frameRows != null ) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select none on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[8])) {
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
