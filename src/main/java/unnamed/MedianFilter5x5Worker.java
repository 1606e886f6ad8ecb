/*
 * Computes a 5x5 median for each pixel at least two rows and two columns in from the edges of a
 * band of rows, reading raster.pixels and writing raster.filtered, with raster.kernelSize serving
 * as the row stride. The constructor trims the band so every window stays inside the array, and
 * doInBackground runs filterRows on the SwingWorker thread.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Median filter with 5x5 kernel
 */
class MedianFilter5x5Worker extends SwingWorker {

    int startRow, endRow;
    final MedianFilterWorker2 raster;
    public MedianFilter5x5Worker(MedianFilterWorker2 raster, int startRow, int endRow ) {
        super();
        this.raster = raster;
        this.startRow = startRow;
        // A band that starts at row 0 is moved to row 2, because the window reaches two rows up.
        if (this.startRow == 0) this.startRow = 2;
        this.endRow = endRow;
        // endRow is exclusive, so capping it at count-2 makes row count-3 the last one filtered,
        // since it is the last row with two rows below it; for count 10 the band ends at row 7.
        if (this.endRow > (raster.count-2) ) this.endRow = raster.count-2;
    }

    protected Void filterRows(){
        
        double[] v4 = new double[25];
        for (int i = this.startRow; i < this.endRow; i++) {
            int row =i*raster.kernelSize;
            // Columns 0 and 1 and the last two columns are skipped for the same reason.
            for (int j = 2; j < raster.kernelSize-2; j++) {
                int ui1 = j+row;
                
                // The window is filled column by column; the order of the 25 entries does not
                // matter because they are sorted next.
                v4[ 0] = raster.pixels[ui1-2-(2*raster.kernelSize)    ];
                v4[ 1] = raster.pixels[ui1-2-   raster.kernelSize     ];
                v4[ 2] = raster.pixels[ui1-2                          ];
                v4[ 3] = raster.pixels[ui1-2+   raster.kernelSize     ];
                v4[ 4] = raster.pixels[ui1-2+(2*raster.kernelSize)    ];
                v4[ 5] = raster.pixels[ui1-1-(2*raster.kernelSize)    ];
                v4[ 6] = raster.pixels[ui1-1-   raster.kernelSize     ];
                v4[ 7] = raster.pixels[ui1-1                          ];
                v4[ 8] = raster.pixels[ui1-1+   raster.kernelSize     ];
                v4[ 9] = raster.pixels[ui1-1+(2*raster.kernelSize)    ];
                v4[10] = raster.pixels[ui1  -(2*raster.kernelSize)    ];
                v4[11] = raster.pixels[ui1  -   raster.kernelSize     ];
                v4[12] = raster.pixels[ui1                            ];
                v4[13] = raster.pixels[ui1  +   raster.kernelSize     ];
                v4[14] = raster.pixels[ui1  +(2*raster.kernelSize)    ];
                v4[15] = raster.pixels[ui1+1-(2*raster.kernelSize)    ];
                v4[16] = raster.pixels[ui1+1-   raster.kernelSize     ];
                v4[17] = raster.pixels[ui1+1                          ];
                v4[18] = raster.pixels[ui1+1+   raster.kernelSize     ];
                v4[19] = raster.pixels[ui1+1+(2*raster.kernelSize)    ];
                v4[20] = raster.pixels[ui1+2-(2*raster.kernelSize)    ];
                v4[21] = raster.pixels[ui1+2-   raster.kernelSize     ];
                v4[22] = raster.pixels[ui1+2                          ];
                v4[23] = raster.pixels[ui1+2+   raster.kernelSize     ];
                v4[24] = raster.pixels[ui1+2+(2*raster.kernelSize)    ];
                
                              
                // After the sort, index 12 of the 25 values is the median.
                Arrays.sort(v4);
                raster.filtered[ui1] = v4[12];          
            }
            
            // Cancellation is checked once per row, and a cancelled worker does not write its
            // later rows of filtered.
            if (this.isCancelled()) return null;
        }
        v4 = null;
        return null;
    }
    
    @Override
    protected Object doInBackground() {
        return this.filterRows();
    }
}
