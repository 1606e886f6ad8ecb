package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

    // handles 'group6Button' state changes
    public class ToggleGroup6Listener implements ItemListener {

        final AppState owner;

        public ToggleGroup6Listener(AppState owner) {
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

          // Each event gives either SELECTED or DESELECTED, so the else branch handles
          // deselection.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            
            // group is selected
            TalbeVik.group6Button.setText("all");
            // Null rows mean no table is loaded; the label text still changes but no row or
            // preview is touched.
            if( AppState.frameRows != null) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select all on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[6])) {
                  // Column 0 holds the row's Boolean checked state; column 1 must be a String or
                  // the cast throws.
                  AppState.frameRows[i][0] = new Boolean(true);
                }
              }
              // run the normal preview update
              boolean previewNotZoomed = 
                  TalbeVik.optionCheckBox.isSelected();
              RowRefreshWorker rrw = new RowRefreshWorker(owner);
              // The worker is registered as its own property change listener before refresh
              // starts, so it sees its own updates.
              rrw.addPropertyChangeListener(rrw);
              rrw.refresh(false, false, null, previewNotZoomed, false);
            } // end 'not null'

          } else {

            // group is deselected
            TalbeVik.group6Button.setText("none");
            // Same null guard as the selected branch; with no rows, only the label changes.
            if( AppState.frameRows != null ) {
              for (int i=0; i < AppState.frameRows.length; i++) {
                // select none on a row-matching basis
                if( AppState.normalizeName(((String) AppState.frameRows[i][1]).toString())
                    .equals(TalbeVik.groupLabels[6])) {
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


          // Clears only the local parameter; the caller's event object is unaffected.
          e = null;

        } // end itemStateChanged

      }
