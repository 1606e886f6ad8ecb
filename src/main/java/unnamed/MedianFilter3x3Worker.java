/*
 * Computes a 3x3 median for each interior pixel in a band of rows, reading raster.pixels and
 * writing raster.filtered, with raster.kernelSize serving as the row stride. doInBackground runs
 * filterRows on the SwingWorker thread, and filterRows checks for cancellation after each row.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Median filter with 3x3 kernel
 */
class MedianFilter3x3Worker extends SwingWorker {

    int startRow, endRow;
    final MedianFilterWorker2 raster;
    public MedianFilter3x3Worker(MedianFilterWorker2 raster, int startRow, int endRow ) {
        super();
        this.raster = raster;
        this.startRow = startRow;
        // A band that starts at row 0 begins at row 1 instead, because the window needs a row
        // above.
        if (this.startRow == 0) this.startRow = 1;
        this.endRow = endRow;
        // endRow is exclusive, so capping it at count-1 keeps the last row, which has no row below
        // it, out of the loop.
        if (this.endRow > (raster.count-1) ) this.endRow = raster.count-1;
    }

    protected Void filterRows(){
        
        double[] v4 = new double[9];
        for (int i = this.startRow; i < this.endRow; i++) {
            int row =i*raster.kernelSize;
            for (int j = 1; j < raster.kernelSize-1; j++) {
                int ui1 = j+row;
                
                v4[ 0] = raster.pixels[ui1-1-raster.kernelSize    ];
                v4[ 1] = raster.pixels[ui1  -raster.kernelSize    ];
                v4[ 2] = raster.pixels[ui1+1-raster.kernelSize    ];
                v4[ 3] = raster.pixels[ui1-1                      ];
                v4[ 4] = raster.pixels[ui1                        ];
                v4[ 5] = raster.pixels[ui1+1                      ];
                v4[ 6] = raster.pixels[ui1-1+raster.kernelSize    ];
                v4[ 7] = raster.pixels[ui1  +raster.kernelSize    ];
                v4[ 8] = raster.pixels[ui1+1+raster.kernelSize    ];
                              
                // Once the nine values are sorted, the median is at index 4.
                Arrays.sort(v4);
                raster.filtered[ui1] = v4[4];          
            }
            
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
