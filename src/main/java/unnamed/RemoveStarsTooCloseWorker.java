/*
 * Thins the star detections held in settings when star limiting is on and gapSize exceeds
 * starLimit, splitting the image into a 3x3 grid so each ninth keeps only its brightest stars by
 * column 5. A first pass copies live rows (column 0 nonzero) into nine bounded buffers, sorts each
 * with its descending-flux comparator and takes a per-cell flux cutoff, using a quota raised by
 * the shortfall of sparse cells. A second pass over settings.detections keeps stars at or above
 * the cutoff up to that quota and replaces the rest with zeroed 29-element rows. Whatever the
 * branch, it then logs the count of rows with column 0 below 1 minus settings.spanSize, and done
 * reports the outcome to the console.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class RemoveStarsTooCloseWorker extends SwingWorker {
	/**
	 * Shared analyser state: limitStars, gapSize, starLimit, width and height are only read, while
	 * rows of its detections array are replaced in place by the second pass.
	 */
	final PsfStarAnalyser settings;
	
	public RemoveStarsTooCloseWorker(PsfStarAnalyser settings) {
		this.settings = settings;
	}
	/**
	 * Runs on the background thread and always returns null; its only effects are on
	 * settings.detections and the console log.
	 */
	protected Void removeCloseStars() {
        
        double flux;

        int e = (TalbeVik.threadCount < 1) ? (1) : TalbeVik.threadCount;  
        boolean removeStarsWarning = false;

        if (settings.limitStars) {
            // number of stars exceeds limit?
            if (settings.limitStars && settings.gapSize > settings.starLimit) {
                removeStarsWarning = true;
            }
        }

        // remove stars we're not interested in (not good enough to be kept)
        if (settings.limitStars && settings.gapSize > settings.starLimit) {
        	// Grid side length; the nine counters, buffers and hard-coded range tests below assume
        	// 3, so changing this alone does not add or remove cells, though it does shift
        	// cellWidth, cellHeight and the quota.
        	int numberCells = 3;
            // Integer division: a 3001-pixel-wide image gives cellWidth 1000, and the leftover
            // columns fall into the right-hand cells because their test is only x > 2*cellWidth.
            int cellWidth = settings.width / numberCells;
            int cellHeight = settings.height / numberCells;
            // Number of rows copied into each cell's buffer; the capacity check keeps each one at
            // or below averageNumberStarspercell*surplusRedistribution.
            int numberStarspercell1 = 0;
            int numberStarspercell2 = 0;
            int numberStarspercell3 = 0;
            int numberStarspercell4 = 0;
            int numberStarspercell5 = 0;
            int numberStarspercell6 = 0;
            int numberStarspercell7 = 0;
            int numberStarspercell8 = 0;
            int numberStarspercell9 = 0;
            // starLimit/9 is integer division done before Math.ceil, so starLimit 100 gives 11,
            // and any starLimit below 9 gives 0.
            int averageNumberStarspercell = (int) Math.ceil(settings.starLimit/(numberCells*numberCells));
            // Capacity multiplier for the per-cell buffers: with a quota of 11 each buffer has 550
            // rows, so a cell holding up to 50 times its share is still fully sorted.
            int surplusRedistribution = 50;
            // Each buffer row mirrors a 29-column detection row; unused rows stay all zero, so
            // their flux (column 5) is 0. With a quota of 0 the buffers have no rows and nothing
            // is collected.
            double[][] cell1 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell2 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell3 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell4 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell5 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell6 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell7 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell8 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
            double[][] cell9 = new double[(averageNumberStarspercell * surplusRedistribution)][29];
        	
            // First pass: bins every live detection by position, column 1 as x and column 2 as y,
            // without changing settings.detections.
            for (int i = 0; i < settings.detections.length; i++) {
                // A zero in column 0 marks an empty or already removed row, which is skipped here
                // and in the second pass.
                if (!(settings.detections[i][0] == 0)) {
                	// cell 1
                	if ((settings.detections[i][1] <= cellWidth) && (settings.detections[i][2] <= cellHeight)) {
                		// Once a buffer is full, later stars of that cell are not buffered, so the
                		// cutoff comes only from the stars met first in detection order; the
                		// others still face the second pass.
                		if (numberStarspercell1 < (averageNumberStarspercell * surplusRedistribution)) {
                			// Copies columns 0 through 28, so every detection row must have at
                			// least 29 entries or this throws ArrayIndexOutOfBoundsException.
                			for (int ii = 0; ii <= 28; ii++) {
    							cell1[numberStarspercell1][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell1++;
                		}    					
                	}
                	// cell 2
                	else if ((settings.detections[i][1] > (cellWidth)) && (settings.detections[i][1] <= (2*cellWidth)) && (settings.detections[i][2] <= cellHeight)) {
                		if (numberStarspercell2 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell2[numberStarspercell2][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell2++;
                		}    					
                	}
                	// cell 3
                	else if ((settings.detections[i][1] > (2*cellWidth)) && (settings.detections[i][2] <= cellHeight)) {
                		if (numberStarspercell3 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell3[numberStarspercell3][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell3++;
                		}    					
                	}
                	// cell 4
                	else if ((settings.detections[i][1] <= (cellWidth)) && (settings.detections[i][2] > (cellHeight)) && (settings.detections[i][2] <= (2*cellHeight))) {
                		if (numberStarspercell4 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell4[numberStarspercell4][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell4++;
                		}    					
                	}
                	// cell 5
                	else if ((settings.detections[i][1] > (cellWidth)) && (settings.detections[i][1] <= (2*cellWidth)) && (settings.detections[i][2] > (cellHeight)) && (settings.detections[i][2] <= (2*cellHeight))) {
                		if (numberStarspercell5 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell5[numberStarspercell5][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell5++;
                		}    					
                	}
                	// cell 6
                	else if ((settings.detections[i][1] > (2*cellWidth)) &&  (settings.detections[i][2] > (cellHeight)) && (settings.detections[i][2] <= (2*cellHeight))) {
                		if (numberStarspercell6 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell6[numberStarspercell6][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell6++;
                		}    					
                	}
                	// cell 7
                	else if ((settings.detections[i][1] <= (cellWidth)) && (settings.detections[i][2] > (2*cellHeight))) {
                		if (numberStarspercell7 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell7[numberStarspercell7][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell7++;
                		}    					
                	}
                	// cell 8
                	else if ((settings.detections[i][1] > (cellWidth)) && (settings.detections[i][1] <= (2*cellWidth)) && (settings.detections[i][2] > (2*cellHeight))) {
                		if (numberStarspercell8 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell8[numberStarspercell8][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell8++;
                		}    					
                	}
                	// cell 9
                	else if ((settings.detections[i][1] > (2*cellWidth)) && (settings.detections[i][2] > (2*cellHeight))) {
                		if (numberStarspercell9 < (averageNumberStarspercell * surplusRedistribution)) {
                			for (int ii = 0; ii <= 28; ii++) {
    							cell9[numberStarspercell9][ii] = settings.detections[i][ii];
    						}
                			numberStarspercell9++;
                		}    					
                	}
                }
            }
  
            
            // calculate redistribution factor
            int averageNumberStarspercellAdjusted = 0;
            // Counts cells holding fewer stars than the quota, not only empty ones, while
            // averageNumberStarspercellAdjusted first collects their total shortfall.
            int countCellsEmpty = 0;
            // Each short cell adds its deficit; a cell with exactly the quota adds nothing.
            if (numberStarspercell1 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell1);
            	countCellsEmpty++;
            }
            if (numberStarspercell2 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell2);
            	countCellsEmpty++;
            }
            if (numberStarspercell3 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell3);
            	countCellsEmpty++;
            }
            if (numberStarspercell4 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell4);
            	countCellsEmpty++;
            }
            if (numberStarspercell5 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell5);
            	countCellsEmpty++;
            }
            if (numberStarspercell6 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell6);
            	countCellsEmpty++;
            }
            if (numberStarspercell7 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell7);
            	countCellsEmpty++;
            }
            if (numberStarspercell8 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell8);
            	countCellsEmpty++;
            }
            if (numberStarspercell9 < averageNumberStarspercell) {
            	averageNumberStarspercellAdjusted = averageNumberStarspercellAdjusted + (averageNumberStarspercell - numberStarspercell9);
            	countCellsEmpty++;
            }
            
            // The raised quota is the base quota plus 1 plus the shortfall shared among the cells
            // that are not short, by integer division. Example: quota 11 and two cells with 5 and
            // 2 stars give shortfall 6+9=15 over 7 cells, so 11 + (1 + 15/7) = 14.
            averageNumberStarspercellAdjusted = averageNumberStarspercell + (1 + averageNumberStarspercellAdjusted/(numberCells*numberCells-countCellsEmpty));
            
            // Sort cell1 stars by flux
            Arrays.sort(cell1,new DescendingFluxComparatorCell1(this));
            
            // Cell 1 cutoff flux: 0 when the cell has no stars, otherwise taken from the buffer,
            // which is now sorted brightest first with its all-zero spare rows after every
            // positive-flux star.
            double flux1 = 0;
            // More stars than the raised quota: the cutoff is the flux of the quota-th brightest,
            // e.g. 20 stars and quota 14 give the flux at index 13.
            if (numberStarspercell1 > averageNumberStarspercellAdjusted) {
                flux1 = cell1[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell1 > 0) {
                flux1 = cell1[numberStarspercell1-1][5];
            }
            // Sort cell2 stars by flux
            Arrays.sort(cell2,new DescendingFluxComparatorCell2(this));
            
            // Cells 2 to 9 repeat the cell 1 rule, each with its own count and sorted buffer.
            double flux2 = 0;
            if (numberStarspercell2 > averageNumberStarspercellAdjusted) {
                flux2 = cell2[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell2 > 0) {
                flux2 = cell2[numberStarspercell2-1][5];
             }
            // Sort cell3 stars by flux
            Arrays.sort(cell3,new DescendingFluxComparatorCell3(this));
            
            double flux3 = 0;
            if (numberStarspercell3 > averageNumberStarspercellAdjusted) {
                flux3 = cell3[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell3 > 0) {
                flux3 = cell3[numberStarspercell3-1][5];
            }
            // Sort cell4 stars by flux
            Arrays.sort(cell4,new DescendingFluxComparatorCell4(this));
            
            double flux4 = 0;
            if (numberStarspercell4 > averageNumberStarspercellAdjusted) {
                flux4 = cell4[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell4 > 0) {
                flux4 = cell4[numberStarspercell4-1][5];
            }
            // Sort cell5 stars by flux
            Arrays.sort(cell5,new DescendingFluxComparatorCell5(this));
            
            double flux5 = 0;
            if (numberStarspercell5 > averageNumberStarspercellAdjusted) {
                flux5 = cell5[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell5 > 0) {
                flux5 = cell5[numberStarspercell5-1][5];
            }
            // Sort cell6 stars by flux
            Arrays.sort(cell6,new DescendingFluxComparatorCell6(this));
            
            double flux6 = 0;
            if (numberStarspercell6 > averageNumberStarspercellAdjusted) {
                flux6 = cell6[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell6 > 0) {
                flux6 = cell6[numberStarspercell6-1][5];
            }
            // Sort cell7 stars by flux
            Arrays.sort(cell7,new DescendingFluxComparatorCell7(this));
            
            double flux7 = 0;
            if (numberStarspercell7 > averageNumberStarspercellAdjusted) {
                flux7 = cell7[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell7 > 0) {
                flux7 = cell7[numberStarspercell7-1][5];
            }
            // Sort cell8 stars by flux
            Arrays.sort(cell8,new DescendingFluxComparatorCell8(this));
            
            double flux8 = 0;
            if (numberStarspercell8 > averageNumberStarspercellAdjusted) {
                flux8 = cell8[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell8 > 0) {
                flux8 = cell8[numberStarspercell8-1][5];
            }
            // Sort cell9 stars by flux
            Arrays.sort(cell9,new DescendingFluxComparatorCell9(this));
            
            double flux9 = 0;
            if (numberStarspercell9 > averageNumberStarspercellAdjusted) {
                flux9 = cell9[averageNumberStarspercellAdjusted-1][5];
            } else if (numberStarspercell9 > 0) {
                flux9 = cell9[numberStarspercell9-1][5];
            }
            // done creating star flux values
            cell1 = null;
            // Dropping the buffer references lets them be garbage collected before the second
            // pass; only the nine cutoffs flux1 to flux9 are needed from here on.
            cell2 = null;
            cell3 = null;
            cell4 = null;
            cell5 = null;
            cell6 = null;
            cell7 = null;
            cell8 = null;
            cell9 = null;
            
            // remove fainter/less good stars above star limit in each cell
            int starsCountedCell1 = 0;
            // Stars kept so far in each cell during the second pass; the keep test stops once a
            // counter reaches averageNumberStarspercellAdjusted.
            int starsCountedCell2 = 0;
            int starsCountedCell3 = 0;
            int starsCountedCell4 = 0;
            int starsCountedCell5 = 0;
            int starsCountedCell6 = 0;
            int starsCountedCell7 = 0;
            int starsCountedCell8 = 0;
            int starsCountedCell9 = 0;
            // Second pass: walks settings.detections in its own order and decides keep or remove
            // for each live row, using the same cell tests as the first pass.
            for (int i = 0; i < settings.detections.length; i++) {
                if (!(settings.detections[i][0] == 0)) {
                                	
                	// Column 5 is the value the comparators sorted on and the cutoffs were taken
                	// from.
                	flux = settings.detections[i][5];

                	// cell 1
                	if ((settings.detections[i][1] <= cellWidth) && (settings.detections[i][2] <= cellHeight)) {

                		// A star is kept only if it is at least as bright as the cutoff and the
                		// cell's quota is not yet used up. Keeping follows detection order, not
                		// brightness: with quota 2 and fluxes met as 5, 5, 9 the cutoff is 5, both
                		// 5s are kept and the 9 is removed.
                		if ((flux >= flux1) && (starsCountedCell1 < averageNumberStarspercellAdjusted)) {                            	
                			starsCountedCell1++;
                		}
                		else {
                			// Removal swaps in a new all-zero 29-element row, so column 0 becomes
                			// 0 and later passes treat it as empty; the old row object itself is
                			// left unchanged.
                			settings.detections[i] = new double[29];
                		}
                		
                	}
                	// cell 2
                	else if ((settings.detections[i][1] > (cellWidth)) && (settings.detections[i][1] <= (2*cellWidth)) && (settings.detections[i][2] <= cellHeight)) {
                		
                		if (flux >= flux2 && (starsCountedCell2 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell2++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 3
                	else if ((settings.detections[i][1] > (2*cellWidth)) && (settings.detections[i][2] <= cellHeight)) {
                		
                		if (flux >= flux3 && (starsCountedCell3 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell3++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 4
                	else if ((settings.detections[i][1] <= (cellWidth)) && (settings.detections[i][2] > (cellHeight)) && (settings.detections[i][2] <= (2*cellHeight))) {
                		
                		if (flux >= flux4 && (starsCountedCell4 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell4++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 5
                	else if ((settings.detections[i][1] > (cellWidth))  && (settings.detections[i][1] <= (2*cellWidth)) && (settings.detections[i][2] > (cellHeight)) && (settings.detections[i][2] <= (2*cellHeight))) {
                		
                		if (flux >= flux5 && (starsCountedCell5 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell5++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 6
                	else if ((settings.detections[i][1] > (2*cellWidth)) &&  (settings.detections[i][2] > (cellHeight)) && (settings.detections[i][2] <= (2*cellHeight))) {
                		
                		if (flux >= flux6 && (starsCountedCell6 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell6++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 7
                	else if ((settings.detections[i][1] <= (cellWidth)) && (settings.detections[i][2] > (2*cellHeight))) {
                		
                		if (flux >= flux7 && (starsCountedCell7 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell7++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 8
                	else if ((settings.detections[i][1] > (cellWidth))  && (settings.detections[i][1] <= (2*cellWidth)) && (settings.detections[i][2] > (2*cellHeight))) {
                		
                		if (flux >= flux8 && (starsCountedCell8 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell8++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                	// cell 9
                	else if ((settings.detections[i][1] > (2*cellWidth)) && (settings.detections[i][2] > (2*cellHeight))) {
                		
                		if (flux >= flux9 && (starsCountedCell9 < averageNumberStarspercellAdjusted)) {                        
                			starsCountedCell9++;
                		}
                		else {
                			settings.detections[i] = new double[29];
                		}

                	}
                }
            }
        }
        
        // count the empty (removed) entries
        int nStars = 0;
        // Reused name: here flux2 holds column 0 of each row, not a flux.
        double flux2 = 0;
        // Runs whether or not thinning happened, and counts every row with column 0 below 1,
        // including rows already blank before this worker and any negative or fractional values.
        for (int i = 0; i < settings.detections.length; i++) {
        	flux2 = settings.detections[i][0];
            if (flux2 < 1) {
                nStars++;
            }
        }
        // The reported removal count is that blank-row total minus settings.spanSize.
        ConsolePanel.writeLine("3) ANALYSE STARS: " + settings.label + ": removed stars that are too close to each other successffully: " + (nStars - settings.spanSize) + " stars removed");

        return null;
	}
	
	/**
	 * SwingWorker calls this on the event dispatch thread after the background task ends; get()
	 * rethrows a failure of removeCloseStars as ExecutionException, or CancellationException after
	 * cancel, and each case gets its own console line.
	 */
	public void done() {
        try {
            get();
            ConsolePanel.writeLine("3) ANALYSE STARS: " + settings.label + ": probed local background, noise and FWHM for all stars successfully");

        } catch (InterruptedException iex) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + settings.label + ": probing local background, noise and FWHM for all stars was interrupted");
        } catch (ExecutionException eex) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + settings.label + ": probing local background, noise and FWHM for all stars encountered an execution exception");
            // Only execution failures also open an error dialog, labelled with this fixed worker
            // name.
            WorkerErrorDialog.showWorkerError(eex, new String("RemoveStarsThatAreTooCloseWorker"));
        } catch (CancellationException cex) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + settings.label + ": probing local background, noise and FWHM for all stars was cancelled");
        }
	}

	@Override
	protected Object doInBackground() {
		// Runs on a SwingWorker background thread; the null result carries no data.
		return removeCloseStars();
	}

}
