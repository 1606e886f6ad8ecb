/*
 * Rebuilds the frame table on a worker thread and then installs it on the event thread. The
 * background step claims the shared WorkerPools.ready flag unless the request says not to wait. It
 * then optionally applies filters, reorders WorkerPools.frameRows by the request's sort option,
 * regroups the row files by frame type into the WorkerPools file arrays and counts, finds the
 * selected and pending files by row, and starts and waits for the list build and the refresh. The
 * completion step puts a table model over frameRows, reselects a pending row, releases the
 * request's task handle and sets ready back to true. Between stages a stop request on the handle
 * becomes a cancellation, and a cancelled run returns early without changing anything further.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Raw SwingWorker whose background step returns null on every path, so done reads its results from
 * the static WorkerPools fields rather than from get(). One instance serves one request, because
 * done nulls that request's task handle.
 */
class FrameListWorker extends SwingWorker {
   /**
    * Holds the run's options (waitForSignal, filtersEnabled, sortEnabled, sortOrder), its task
    * handle and an optional companion worker. The field is final, but done sets the handle and the
    * companion worker inside it to null.
    */
   final FilterWorker request;

   /**
    * Only stores the request; the work starts when SwingWorker calls doInBackground after execute.
    */
   FrameListWorker(FilterWorker request) {
      this.request = request;
   }

   /**
    * Runs on the worker thread and always returns null; its real output is what it writes into
    * WorkerPools. Progress rises from 1 to 100 in fixed steps, and the 50 to 80 range is spread
    * across rows during grouping. After each stage it turns a stop request into cancel(true) and
    * returns if cancelled. A stop can therefore leave the WorkerPools fields from finished stages
    * changed and the later ones untouched.
    */
   protected Void buildFrameList() {
      // setProgress rejects values outside 0 to 100, and Math.min only guards the upper end.
      // Progress listeners are notified on the event thread by SwingWorker.
      this.setProgress(Math.min(1, 100));
      // With waitForSignal set, the run neither waits for nor claims the ready flag, but done
      // still sets it to true at the end.
      if(!this.request.waitForSignal) {
         // wait until the previous frame list update has released the flag
         while(!WorkerPools.ready) {
            try {
               // Polls every 20 ms. An interrupt abandons the run with null before the flag is
               // claimed, though done still runs afterwards and sets ready to true.
               Thread.sleep(20L);
            } catch (InterruptedException e) {
               return null;
            }
         }

         // Claiming the flag makes any later run that waits block here until this run's done sets
         // it back to true.
         WorkerPools.ready = false;
      }

      // Every later stage calls isStopRequested on this handle, so it must be non-null here; since
      // done nulls it, a request can back only one run.
      this.request.taskHandle.reset();
      if(this.request.taskHandle.isStopRequested()) {
         // cancel(true) called from inside the worker marks it cancelled and interrupts its own
         // thread. The isCancelled test that follows is what actually ends the work.
         this.cancel(true);
      }

      if(this.isCancelled()) {
         return null;
      } else {
         this.setProgress(Math.min(2, 100));
         // Filtering runs before the null check and the sort below, so both see whatever state
         // applyFilters leaves in WorkerPools.
         if(this.request.filtersEnabled) {
            WorkerPools.applyFilters();
         }

         this.setProgress(Math.min(40, 100));
         if(this.request.taskHandle.isStopRequested()) {
            this.cancel(true);
         }

         if(this.isCancelled()) {
            return null;
         } else {
            // Sorting, file grouping and the frameEntries rebuild all sit inside this branch. With
            // sorting disabled or no rows, the file arrays, counts and frameEntries keep their
            // previous values, and only the selection lookup and the list rebuild below still run.
            if(WorkerPools.frameRows != null && this.request.sortEnabled) {
               if(this.request.taskHandle.isStopRequested()) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  return null;
               }

               // Sort keys are pairs of [row index, key value]; the rows are then copied in key order
               if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[0])) {
                  // Options 0 to 3 sort the row arrays in place with a comparator. Options 4 to 11
                  // build key pairs instead and copy the rows over. A sortOrder that matches no
                  // option leaves the order as it is, but the files are still regrouped.
                  Arrays.sort(WorkerPools.frameRows, new ValueAscendingComparator(this));
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[1])) {
                  Arrays.sort(WorkerPools.frameRows, new FilteredColumnThreeComparator(this));
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[2])) {
                  Arrays.sort(WorkerPools.frameRows, new FilteredColumnFourComparator(this));
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[3])) {
                  Arrays.sort(WorkerPools.frameRows, new FilteredColumnFiveComparator(this));
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[4])) {
                  // registered is taken from the first row whose column 1 contains both
                  // FRAME_TYPES[0] and " STAR". That one row decides the key source for every
                  // matched row.
                  int found = 0;
                  int registered = 0;

                  // The scan stops at the first match. If no row qualifies, found stays 0 and this
                  // option leaves frameRows in its current order.
                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     // contains tests substrings, so the type name only has to appear somewhere in
                     // column 1 next to the " STAR" tag.
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" STAR")) {
                        found = 1;
                        if(((String)WorkerPools.frameRows[row][1]).contains(" REG")) {
                           registered = 1;
                        }
                        break;
                     }
                  }

                  if(found != 0) {
                     // Integer pairs: column 0 holds the original row index and column 1 holds the
                     // value to order by.
                     int[][] keys = new int[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           // Rows of the primary type take their key from measureData column 0, or
                           // from detailData entry 14 when the first starred row was registered.
                           // Both arrays are indexed by frameRows row numbers, so they must be at
                           // least as long as frameRows and aligned with it.
                           keys[row][0] = row;
                           if(registered == 0) {
                              keys[row][1] = ((Integer)WorkerPools.measureData[row][0]).intValue();
                           } else {
                              keys[row][1] = ((Integer)WorkerPools.detailData[row][0][14]).intValue();
                           }
                        } else {
                           // All other rows share the key -1 while keeping their own index.
                           keys[row][0] = row;
                           keys[row][1] = -1;
                        }
                     }

                     // The comparator only sees the key pairs and never the rows, so the rows are
                     // reordered by the copy that follows.
                     Arrays.sort(keys, new ReversedIntArrayComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     // Rows are copied into a new array because copying into frameRows itself
                     // would overwrite rows still needed as sources. For example, keys ordered
                     // with indexes [2, 0, 1] put old row 2 first, then rows 0 and 1. Cells are
                     // copied as references, not cloned.
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = keys[index][0];
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     // Setting the locals to null here and in the other options only drops
                     // references; frameRows ends up holding the reordered copy.
                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[5])) {
                  // Option 5 needs a primary-type row tagged " NORM". It keys each such row by the
                  // sum of the double array in cachedData[2][row][0].
                  int found = 0;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" NORM")) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     // cachedData[2] must be a row-aligned Object[][] whose column 0 holds a
                     // double[] for every primary-type row.
                     Object[][] stats = (Object[][])WorkerPools.cachedData[2];
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           // Only primary-type rows read stats, so other rows need no usable entry
                           // in cachedData[2].
                           double[] values = (double[])stats[row][0];
                           int count = values.length;
                           double sum = 0.0D;

                           for(int i = 0; i < count; ++i) {
                              // A zero element counts as Double.MAX_VALUE rather than 0. For
                              // example, {2.0, 0.0} sums to 2.0 + MAX_VALUE, which rounds to
                              // MAX_VALUE, and two zeros overflow to positive infinity. An empty
                              // array sums to 0.0.
                              if(values[i] == 0.0D) {
                                 sum += Double.MAX_VALUE;
                              } else {
                                 sum += values[i];
                              }
                           }

                           keys[row][1] = Double.valueOf(sum);
                           values = null;
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           // Other rows get MAX_VALUE, so a primary-type row whose array is {2.0,
                           // 0.0} ties with every non-primary row.
                           keys[row][1] = Double.valueOf(Double.MAX_VALUE);
                        }
                     }

                     Arrays.sort(keys, new ColumnOneSortComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        // Column 0 holds an Integer that is unboxed to pick the source row. The
                        // pairs are Object[][] because they mix Integer indexes with Double keys.
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     stats = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[6])) {
                  // Option 6 works like option 5, using column 1 of cachedData[2] and
                  // ColumnOneOrderComparator. The zero handling and the MAX_VALUE value for other
                  // rows are the same.
                  int found = 0;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" NORM")) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     Object[][] stats = (Object[][])WorkerPools.cachedData[2];
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           // Reading column 1 here instead of column 0 is the only difference from
                           // option 5 in how the keys are built.
                           double[] values = (double[])stats[row][1];
                           int count = values.length;
                           double sum = 0.0D;

                           for(int i = 0; i < count; ++i) {
                              if(values[i] == 0.0D) {
                                 sum += Double.MAX_VALUE;
                              } else {
                                 sum += values[i];
                              }
                           }

                           keys[row][1] = Double.valueOf(sum);
                           values = null;
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           keys[row][1] = Double.valueOf(Double.MAX_VALUE);
                        }
                     }

                     Arrays.sort(keys, new ColumnOneOrderComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     stats = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[7])) {
                  // Option 7 reads cachedData[1], whose column 0 holds an Object[] or null for
                  // each row, and sums element 3 of that entry as a double[]. Unlike options 5 and
                  // 6, zero elements add nothing.
                  int found = 0;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" NORM")) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     // cachedData[1] is also read by options 8 and 10, so all three depend on its
                     // row alignment with frameRows.
                     Object[][] stats = (Object[][])WorkerPools.cachedData[1];
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           Object[] entry = (Object[])stats[row][0];
                           // A primary-type row whose entry is null gets -1, the same key as rows
                           // of other types.
                           if(entry != null) {
                              double[] values = (double[])entry[3];
                              double sum = 0.0D;

                              // An empty array sums to 0.0, which stays distinct from the -1 given
                              // to a missing entry.
                              for(double value : values) {
                                 sum += value;
                              }

                              keys[row][1] = Double.valueOf(sum);
                              values = null;
                           } else {
                              keys[row][1] = Double.valueOf(-1.0D);
                           }

                           entry = null;
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           keys[row][1] = Double.valueOf(-1.0D);
                        }
                     }

                     Arrays.sort(keys, new ReversedColumnOneComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     stats = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[8])) {
                  // Option 8 sums element 4 of the same cachedData[1] entries. Missing entries and
                  // other types get MAX_VALUE here instead of -1, and the pairs are ordered with
                  // ColumnOneNaturalComparator.
                  int found = 0;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" NORM")) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     Object[][] stats = (Object[][])WorkerPools.cachedData[1];
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           Object[] entry = (Object[])stats[row][0];
                           if(entry != null) {
                              // Element 4 must be a double[]; this is the only difference from
                              // option 7 in how a present entry is keyed.
                              double[] values = (double[])entry[4];
                              double sum = 0.0D;

                              for(double value : values) {
                                 sum += value;
                              }

                              keys[row][1] = Double.valueOf(sum);
                              values = null;
                           } else {
                              keys[row][1] = Double.valueOf(Double.MAX_VALUE);
                           }

                           entry = null;
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           keys[row][1] = Double.valueOf(Double.MAX_VALUE);
                        }
                     }

                     Arrays.sort(keys, new ColumnOneNaturalComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     stats = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[9])) {
                  // Option 9 keys on values[0] / values[1] scaled by 3 divided by the mean of the
                  // two. The values come from measureData column 2, or from detailData entry 13
                  // when the first starred row was registered.
                  int found = 0;
                  int registered = 0;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" STAR")) {
                        found = 1;
                        if(((String)WorkerPools.frameRows[row][1]).contains(" REG")) {
                           registered = 1;
                        }
                        break;
                     }
                  }

                  if(found != 0) {
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           if(registered == 0) {
                              double[] values = (double[])WorkerPools.measureData[row][2];
                              // For {2.0, 4.0}: the mean is 3.0, the ratio 0.5, and the key 0.5 *
                              // (3.0 / 3.0) = 0.5. For {4.0, 2.0} the key is 2.0. A values[1] of 0
                              // gives an infinite or NaN ratio, a mean of 0 makes 3 / mean
                              // infinite, and the array needs at least two elements.
                              double mean = (values[0] + values[1]) / 2.0D;
                              double ratio = values[0] / values[1];
                              keys[row][1] = Double.valueOf(ratio * (3.0D / mean));
                              values = null;
                           } else {
                              // Same formula, reading the pair from detailData entry 13 instead of
                              // measureData.
                              double[] values = (double[])WorkerPools.detailData[row][0][13];
                              double mean = (values[0] + values[1]) / 2.0D;
                              double ratio = values[0] / values[1];
                              keys[row][1] = Double.valueOf(ratio * (3.0D / mean));
                              values = null;
                           }
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           keys[row][1] = Double.valueOf(-1.0D);
                        }
                     }

                     Arrays.sort(keys, new ReversedColumnOneComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[10])) {
                  // Option 10 picks one key source from the first starred row's tags. It uses
                  // measureData column 1 without " REG", detailData entry 12 with " REG" but no "
                  // NORM", and element 0 of the cachedData[1] entry with both. normalized can only
                  // become true inside the registered check.
                  int found = 0;
                  int registered = 0;
                  boolean normalized = false;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" STAR")) {
                        found = 1;
                        if(((String)WorkerPools.frameRows[row][1]).contains(" REG")) {
                           registered = 1;
                           if(((String)WorkerPools.frameRows[row][1]).contains(" NORM")) {
                              normalized = true;
                           }
                        }
                        break;
                     }
                  }

                  if(found != 0) {
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           if(registered == 0) {
                              // These sources must hold Double objects; any other boxed type
                              // throws ClassCastException, which done reports as an
                              // ExecutionException.
                              keys[row][1] = (Double)WorkerPools.measureData[row][1];
                           } else if(!normalized) {
                              keys[row][1] = (Double)WorkerPools.detailData[row][0][12];
                           } else {
                              // The cast chain requires cachedData[1] to be an Object[][] and each
                              // row's column 0 to be an Object[] or null.
                              Object[] entry = (Object[])((Object[][])WorkerPools.cachedData[1])[row][0];
                              if(entry != null) {
                                 keys[row][1] = (Double)entry[0];
                              } else {
                                 // A missing entry gets -1, the same key as non-primary rows.
                                 keys[row][1] = Double.valueOf(-1.0D);
                              }

                              entry = null;
                           }
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           keys[row][1] = Double.valueOf(-1.0D);
                        }
                     }

                     Arrays.sort(keys, new ReversedColumnOneComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     keys = null;
                  }
               } else if(this.request.sortOrder.equals(TalbeVik.SORT_OPTIONS[11])) {
                  // Option 11 needs a primary-type row tagged " REG" and keys on the text in
                  // detailData entry 5.
                  int found = 0;

                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0]) && ((String)WorkerPools.frameRows[row][1]).contains(" REG")) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     Object[][] keys = new Object[WorkerPools.frameRows.length][2];

                     for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                        if(((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.FRAME_TYPES[0])) {
                           keys[row][0] = Integer.valueOf(row);
                           // Only primary-type rows read this text, and it must be a non-null
                           // String.
                           String text = (String)WorkerPools.detailData[row][0][5];
                           // "ref" is keyed as 0.0. Text containing " - " is keyed on the number
                           // before the first separator, with commas read as decimal points, so
                           // "1,25 - x" gives 1.25. Any other text gets MAX_VALUE, like
                           // non-primary rows. A non-numeric part before " - " makes parseDouble
                           // throw NumberFormatException.
                           if(text.equals("ref")) {
                              keys[row][1] = Double.valueOf(0.0D);
                           } else if(text.contains(" - ")) {
                              double parsed = Double.parseDouble(text.split(" - ")[0].replaceAll(",", "."));
                              keys[row][1] = Double.valueOf(parsed);
                           } else {
                              keys[row][1] = Double.valueOf(Double.MAX_VALUE);
                           }
                        } else {
                           keys[row][0] = Integer.valueOf(row);
                           keys[row][1] = Double.valueOf(Double.MAX_VALUE);
                        }
                     }

                     Arrays.sort(keys, new ScaledColumnOneComparator(this));
                     int columns = TalbeVik.COLUMN_NAMES.length;
                     Object[][] sorted = new Object[WorkerPools.frameRows.length][columns];

                     for(int index = 0; index < keys.length; ++index) {
                        int source = ((Integer)keys[index][0]).intValue();
                        sorted[index] = new Object[columns];

                        for(int column = 0; column < columns; ++column) {
                           sorted[index][column] = WorkerPools.frameRows[source][column];
                        }
                     }

                     WorkerPools.frameRows = null;
                     WorkerPools.frameRows = sorted;
                     sorted = null;
                     keys = null;
                  }
               }

               if(this.request.taskHandle.isStopRequested()) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  return null;
               }

               this.setProgress(Math.min(50, 100));
               // rowCount is read after sorting, so the lists below collect files in the new row
               // order.
               int rowCount = WorkerPools.frameRows.length;
               // There is one list per recognised frame type, plus entryList, which pairs each
               // row's file with its type. Each list feeds one WorkerPools array further down.
               ArrayList lightList = new ArrayList();
               ArrayList darkList = new ArrayList();
               ArrayList flatList = new ArrayList();
               ArrayList sampleList = new ArrayList();
               ArrayList setAList = new ArrayList();
               ArrayList setBList = new ArrayList();
               ArrayList setCList = new ArrayList();
               ArrayList setDList = new ArrayList();
               ArrayList setEList = new ArrayList();
               ArrayList setFList = new ArrayList();
               ArrayList setGList = new ArrayList();
               ArrayList setHList = new ArrayList();
               ArrayList biasList = new ArrayList();
               ArrayList entryList = new ArrayList();
               ArrayList setIList = new ArrayList();
               ArrayList darkFlatList = new ArrayList();

               // Cancellation is checked on every row. A stop during this loop leaves every
               // WorkerPools file array from the previous run unchanged, because none is written
               // until after the loop.
               for(int row = 0; row < rowCount; ++row) {
                  if(this.request.taskHandle.isStopRequested()) {
                     this.cancel(true);
                  }

                  if(this.isCancelled()) {
                     return null;
                  }

                  // Column 2 of every row must hold a File and column 1 a String, or these casts
                  // throw.
                  File file = (File)WorkerPools.frameRows[row][2];
                  Object[] entry = new Object[2];
                  entry[0] = file;
                  // The type is matched by equality against FRAME_TYPES after toFrameType, unlike
                  // the sort keys above, which use contains. FRAME_TYPES[5] and any unmatched type
                  // join no list, and their entry keeps a null type but is still added to
                  // entryList.
                  String frameType = WorkerPools.toFrameType(((String)WorkerPools.frameRows[row][1]).toString());
                  if(frameType.equals(TalbeVik.FRAME_TYPES[0])) {
                     lightList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[0];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[11])) {
                     darkFlatList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[11];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[12])) {
                     sampleList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[12];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[1])) {
                     flatList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[1];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[2])) {
                     darkList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[2];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[3])) {
                     biasList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[3];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[4])) {
                     setAList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[4];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[6])) {
                     setBList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[6];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[7])) {
                     setCList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[7];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[8])) {
                     setDList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[8];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[9])) {
                     setEList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[9];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[10])) {
                     setFList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[10];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[13])) {
                     setGList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[13];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[14])) {
                     setHList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[14];
                  } else if(frameType.equals(TalbeVik.FRAME_TYPES[15])) {
                     setIList.add(file);
                     entry[1] = TalbeVik.FRAME_TYPES[15];
                  }

                  // Every row adds one entry whatever its type, so frameEntries ends with exactly
                  // rowCount columns.
                  entryList.add(entry);
                  file = null;
                  entry = null;
                  // Spreads progress from 50 to 80 over the rows. With rowCount 4, row 1 gives 2 /
                  // 4 * 30 + 50 = 65, and the last row gives 80. rowCount is at least 1 inside the
                  // loop, so the division is never by zero.
                  this.setProgress(Math.min((int)((float)(row + 1) / (float)rowCount * 30.0F + 50.0F), 100));
               }

               // This check comes before any array is replaced. A stop at the later checks can
               // leave some arrays from this run and some from the previous one.
               if(this.request.taskHandle.isStopRequested()) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  return null;
               }

               // Each block below copies a list into a new WorkerPools array and sets the matching
               // count to its size. An empty list stores null and 0, so readers must test the
               // count or check for null rather than expect an empty array.
               int size;
               if(lightList.size() > 0) {
                  size = lightList.size();
                  WorkerPools.lightFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.lightFiles[i] = (File)lightList.get(i);
                  }

                  WorkerPools.lightCount = size;
               } else {
                  WorkerPools.lightFiles = null;
                  WorkerPools.lightCount = 0;
               }

               lightList = null;
               if(darkList.size() > 0) {
                  size = darkList.size();
                  WorkerPools.darkFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.darkFiles[i] = (File)darkList.get(i);
                  }

                  WorkerPools.darkCount = size;
               } else {
                  WorkerPools.darkFiles = null;
                  WorkerPools.darkCount = 0;
               }

               darkList = null;
               this.setProgress(Math.min(82, 100));
               if(flatList.size() > 0) {
                  size = flatList.size();
                  WorkerPools.flatFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.flatFiles[i] = (File)flatList.get(i);
                  }

                  WorkerPools.flatCount = size;
               } else {
                  WorkerPools.flatFiles = null;
                  WorkerPools.flatCount = 0;
               }

               flatList = null;
               if(biasList.size() > 0) {
                  size = biasList.size();
                  WorkerPools.biasFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.biasFiles[i] = (File)biasList.get(i);
                  }

                  WorkerPools.biasCount = size;
               } else {
                  WorkerPools.biasFiles = null;
                  WorkerPools.biasCount = 0;
               }

               biasList = null;
               if(sampleList.size() > 0) {
                  size = sampleList.size();
                  // Rows of FRAME_TYPES[12], gathered in sampleList, are stored as
                  // masterDarkFlatFiles.
                  WorkerPools.masterDarkFlatFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.masterDarkFlatFiles[i] = (File)sampleList.get(i);
                  }

                  WorkerPools.masterDarkFlatCount = size;
               } else {
                  WorkerPools.masterDarkFlatFiles = null;
                  WorkerPools.masterDarkFlatCount = 0;
               }

               sampleList = null;
               this.setProgress(Math.min(84, 100));
               if(this.request.taskHandle.isStopRequested()) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  return null;
               }

               // setAList holds FRAME_TYPES[4] rows and becomes processedFiles. The lettered lists
               // map to WorkerPools arrays by the type index each one collected, not by letter
               // order.
               if(setAList.size() > 0) {
                  size = setAList.size();
                  WorkerPools.processedFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.processedFiles[i] = (File)setAList.get(i);
                  }

                  WorkerPools.processedCount = size;
               } else {
                  WorkerPools.processedFiles = null;
                  WorkerPools.processedCount = 0;
               }

               setAList = null;
               // FRAME_TYPES[13] rows go to rejectionFiles.
               if(setGList.size() > 0) {
                  size = setGList.size();
                  WorkerPools.rejectionFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.rejectionFiles[i] = (File)setGList.get(i);
                  }

                  WorkerPools.rejectionCount = size;
               } else {
                  WorkerPools.rejectionFiles = null;
                  WorkerPools.rejectionCount = 0;
               }

               setGList = null;
               // FRAME_TYPES[14] rows go to normalizationFiles.
               if(setHList.size() > 0) {
                  size = setHList.size();
                  WorkerPools.normalizationFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.normalizationFiles[i] = (File)setHList.get(i);
                  }

                  WorkerPools.normalizationCount = size;
               } else {
                  WorkerPools.normalizationFiles = null;
                  WorkerPools.normalizationCount = 0;
               }

               setHList = null;
               // FRAME_TYPES[15] rows go to weightFiles.
               if(setIList.size() > 0) {
                  size = setIList.size();
                  WorkerPools.weightFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.weightFiles[i] = (File)setIList.get(i);
                  }

                  WorkerPools.weightCount = size;
               } else {
                  WorkerPools.weightFiles = null;
                  WorkerPools.weightCount = 0;
               }

               setIList = null;
               // FRAME_TYPES[6] rows go to badPixelFiles.
               if(setBList.size() > 0) {
                  size = setBList.size();
                  WorkerPools.badPixelFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.badPixelFiles[i] = (File)setBList.get(i);
                  }

                  WorkerPools.badPixelCount = size;
               } else {
                  WorkerPools.badPixelFiles = null;
                  WorkerPools.badPixelCount = 0;
               }

               setBList = null;
               this.setProgress(Math.min(86, 100));
               // FRAME_TYPES[7] rows go to masterFlatFiles.
               if(setCList.size() > 0) {
                  size = setCList.size();
                  WorkerPools.masterFlatFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.masterFlatFiles[i] = (File)setCList.get(i);
                  }

                  WorkerPools.masterFlatCount = size;
               } else {
                  WorkerPools.masterFlatFiles = null;
                  WorkerPools.masterFlatCount = 0;
               }

               setCList = null;
               // FRAME_TYPES[8] rows go to masterDarkFiles.
               if(setDList.size() > 0) {
                  size = setDList.size();
                  WorkerPools.masterDarkFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.masterDarkFiles[i] = (File)setDList.get(i);
                  }

                  WorkerPools.masterDarkCount = size;
               } else {
                  WorkerPools.masterDarkFiles = null;
                  WorkerPools.masterDarkCount = 0;
               }

               setDList = null;
               // FRAME_TYPES[11] rows go to darkFlatFiles.
               if(darkFlatList.size() > 0) {
                  size = darkFlatList.size();
                  WorkerPools.darkFlatFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.darkFlatFiles[i] = (File)darkFlatList.get(i);
                  }

                  WorkerPools.darkFlatCount = size;
               } else {
                  WorkerPools.darkFlatFiles = null;
                  WorkerPools.darkFlatCount = 0;
               }

               darkFlatList = null;
               if(this.request.taskHandle.isStopRequested()) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  return null;
               }

               this.setProgress(Math.min(88, 100));
               // FRAME_TYPES[9] rows go to masterBiasFiles.
               if(setEList.size() > 0) {
                  size = setEList.size();
                  WorkerPools.masterBiasFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.masterBiasFiles[i] = (File)setEList.get(i);
                  }

                  WorkerPools.masterBiasCount = size;
               } else {
                  WorkerPools.masterBiasFiles = null;
                  WorkerPools.masterBiasCount = 0;
               }

               setEList = null;
               // FRAME_TYPES[10] rows go to integrationFiles.
               if(setFList.size() > 0) {
                  size = setFList.size();
                  WorkerPools.integrationFiles = new File[size];

                  for(int i = 0; i < size; ++i) {
                     WorkerPools.integrationFiles[i] = (File)setFList.get(i);
                  }

                  WorkerPools.integrationCount = size;
               } else {
                  WorkerPools.integrationFiles = null;
                  WorkerPools.integrationCount = 0;
               }

               setFList = null;
               if(entryList.size() > 0) {
                  size = entryList.size();
                  // frameEntries is two rows by size. Row 0 holds each file and row 1 its type
                  // string, and column i describes frameRows row i after sorting; it is null when
                  // there were no rows.
                  WorkerPools.frameEntries = new Object[2][size];

                  for(int i = 0; i < size; ++i) {
                     Object[] entry = (Object[])entryList.get(i);
                     WorkerPools.frameEntries[0][i] = entry[0];
                     WorkerPools.frameEntries[1][i] = entry[1];
                     entry = null;
                  }
               } else {
                  WorkerPools.frameEntries = null;
               }

               entryList = null;
            } else {
               // With no rows or with sorting off, only a stop check runs here before the shared
               // selection step.
               if(this.request.taskHandle.isStopRequested()) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  return null;
               }
            }

            if(this.request.taskHandle.isStopRequested()) {
               this.cancel(true);
            }

            if(this.isCancelled()) {
               return null;
            } else {
               this.setProgress(Math.min(90, 100));
               // Both indexes are reset to -1 before searching, so a file that is no longer in
               // frameRows leaves -1.
               WorkerPools.selectedRowIndex = -1;
               if(WorkerPools.frameRows != null && WorkerPools.selectedFile != null) {
                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     // Rows are matched with File.equals on column 2, which compares path names,
                     // and the first match wins.
                     if(((File)WorkerPools.frameRows[row][2]).equals(WorkerPools.selectedFile)) {
                        WorkerPools.selectedRowIndex = row;
                        break;
                     }
                  }
               }

               // The pending file is found the same way; done uses pendingIndex to select that row
               // once the new model is installed.
               WorkerPools.pendingIndex = -1;
               if(WorkerPools.frameRows != null && WorkerPools.pendingFile != null) {
                  for(int row = 0; row < WorkerPools.frameRows.length; ++row) {
                     if(((File)WorkerPools.frameRows[row][2]).equals(WorkerPools.pendingFile)) {
                        WorkerPools.pendingIndex = row;
                        break;
                     }
                  }
               }

               // updateSelection runs after both indexes are recomputed, so it sees positions in
               // the new row order.
               WorkerPools.updateSelection();
               // listReady is cleared before the build starts so the wait below cannot pass on a
               // true value left from an earlier build. Whatever startListBuild starts must set it
               // to true, or this loop never ends.
               WorkerPools.listReady = false;
               WorkerPools.startListBuild();

               while(!WorkerPools.listReady) {
                  try {
                     // Interrupts are swallowed, so neither cancel(true) nor any other interrupt
                     // ends this wait; only listReady does.
                     Thread.sleep(50L);
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               this.setProgress(Math.min(95, 100));
               // Same handshake as the list build: clear refreshDone, start the refresh, then poll
               // every 50 ms. An interrupt is printed and the wait carries on.
               WorkerPools.refreshDone = false;
               WorkerPools.startRefresh();

               while(!WorkerPools.refreshDone) {
                  try {
                     Thread.sleep(50L);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }

               // There is no stop check after the selection step, so once it starts the run always
               // reaches 100.
               this.setProgress(Math.min(100, 100));
               return null;
            }
         }
      }
   }

   /**
    * Runs on the event dispatch thread after the background step ends, whether cancelled or not.
    * get() rethrows the background outcome. A normal finish installs the table, while
    * interruption, an exception from buildFrameList or cancellation is logged and reported through
    * finishTask without updating the table. The cleanup after the try runs in every case.
    */
   @Override
   public void done() {
      try {
         this.get();
         // A null frameRows gets an empty model with only the column headers, so the table does
         // not keep rows from a previous run.
         if(WorkerPools.frameRows != null) {
            WorkerPools.frameTableView.removeAll();
            // The model is built from WorkerPools.frameRows and registered as a listener on
            // itself.
            ResultTableModel model = new ResultTableModel(WorkerPools.frameRows, TalbeVik.COLUMN_NAMES);
            model.addTableModelListener(model);
            WorkerPools.frameTableView.setModel(model);
            // Runs after setModel, so column fitting works on the model just installed.
            WorkerPools.fitColumns(WorkerPools.frameTableView);
            WorkerPools.frameTableView.repaint();
            // the row of the file waiting to be shown (a saved stack) is shown as a double click shows it
            if(WorkerPools.pendingFile != null && WorkerPools.pendingIndex != -1) {
               // A pendingIndex of -1 means the pending file was not among the rows; in that case
               // pendingFile is not cleared and stays pending for a later run.
               WorkerPools.selectedRowIndex = WorkerPools.pendingIndex;
               WorkerPools.selectedFile = WorkerPools.pendingFile;
               WorkerPools.pendingFile = null;
               // selectionPending is set before setRowSelectionInterval, the call that changes the
               // table's selection.
               AppState.selectionPending = true;
               // Clearing first leaves exactly one row selected.
               WorkerPools.frameTableView.clearSelection();
               WorkerPools.frameTableView.setRowSelectionInterval(WorkerPools.selectedRowIndex, WorkerPools.selectedRowIndex);
            }
         } else {
            WorkerPools.frameTableView.setModel(new DefaultTableModel((Object[][])null, TalbeVik.COLUMN_NAMES));
            WorkerPools.fitColumns(WorkerPools.frameTableView);
            WorkerPools.frameTableView.repaint();
         }
      } catch (InterruptedException e) {
         ConsolePanel.writeLine("Update Frame List Panel: interrupted exception... ");
         // Each failure path calls finishTask with the same task name; the normal path does not
         // call it here.
         WorkerPools.finishTask(new String("Show Frame List"));
      } catch (ExecutionException e) {
         ConsolePanel.writeLine("Update Frame List Panel: encountered an Execution exception.. ");
         // The ExecutionException wraps whatever buildFrameList threw, such as a
         // ClassCastException from a cell of an unexpected type or a NumberFormatException from
         // option 11.
         WorkerErrorDialog.showWorkerError(e, new String("ShowFileListWorker"));
         WorkerPools.finishTask(new String("Show Frame List"));
      } catch (CancellationException e) {
         ConsolePanel.writeLine("Update Frame List Panel: was cancelled...");
         WorkerPools.finishTask(new String("Show Frame List"));
      }

      // The request's companion worker is cancelled if it is still running and then detached,
      // whether this run finished, failed or was cancelled.
      if(this.request.worker != null) {
         if(!this.request.worker.isDone()) {
            this.request.worker.cancel(true);
         }

         this.request.worker = null;
      }

      WorkerPools.setStatus(new String("Update frame list panel..."));
      // The handle is released and then nulled, so this request cannot drive another run. The
      // running-worker count drops by one on every completion.
      this.request.taskHandle.release();
      this.request.taskHandle = null;
      WorkerPools.runningWorkers.decrementAndGet();
      // Both static flags are set to true on every completion, whatever the outcome.
      CalibrationVerifyWorker.verifying = true;
      CalibrationMatcher.running = true;
      // ready is set last, after all table and handle cleanup, so a waiting run claims the flag
      // only once this run has finished. It is set even when this run skipped claiming it.
      WorkerPools.ready = true;
   }

   /**
    * SwingWorker calls this on a worker thread after execute; the null it returns is what get()
    * yields in done.
    */
   @Override
   protected Object doInBackground() {
      return this.buildFrameList();
   }
}
