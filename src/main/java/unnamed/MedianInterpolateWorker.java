/*
 * Approximates a 5x5 median filter of raster.pixels into raster.filtered, with raster.kernelSize
 * serving as the row stride. Exact medians are taken only at sample pixels four apart in both
 * directions, and the cells between them are filled by linear interpolation. At each sample,
 * filterRows first sets the top-left corner filtered[ui1] and the corner four rows below it. It
 * then computes the two right-hand corners, interpolates along the top and bottom rows, and then
 * down each of the block's five columns. The sorted windows v5 and v8 carry over to the next
 * column step, where their medians serve as that step's left corners.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Median filter with 5x5 kernel, evaluated on every fourth pixel in both
 * directions and linearly interpolated in between.
 */
class MedianInterpolateWorker extends SwingWorker {

    int startRow, endRow;
    final MedianFilterWorker2 raster;
    public MedianInterpolateWorker(MedianFilterWorker2 raster, int startRow, int endRow ) {
        super();
        this.raster = raster;
        this.startRow = startRow;
        // The constructor clamps the band the same way as the plain 5x5 filter, leaving a
        // two-pixel margin so every window around a sample row stays in the array.
        if (this.startRow == 0) this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > (raster.count-2) ) this.endRow = raster.count-2;
    }

    protected Void filterRows(){
        
        // v4 and v7 hold windows centred on ui1. v5 and v8 hold windows centred four columns to
        // the right, on the top and bottom sample rows, and v6 holds the window four rows down.
        // Sorting reorders these arrays in place, and they are reused across iterations.
        double[] v4 = new double[25];
        double[] v5 = new double[25];
        double[] v6 = new double[25];
        double[] v7 = new double[25];
        double[] v8 = new double[25];
        
        // Sample rows are startRow, startRow+4 and so on. Each step writes rows i through i+4, so
        // its writes can reach up to four rows past endRow. When the next step runs, it writes row
        // i+4 again as its own top row.
        for (int i = startRow; i < endRow; i+=4) {            
            int row =i*raster.kernelSize;
            // Sample columns are 2, 6, 10 and so on, while below kernelSize-2. For kernelSize 20
            // this gives 2, 6, 10 and 14: the first three satisfy j+6 < 20 and fill a five-wide
            // block, while 14 goes to the else branch.
            for (int j = 2; j < raster.kernelSize-2; j+=4) {                              
                int ui1 = j+row;               
                
                // The first column has no earlier step in this row, so its top-left median is
                // computed directly from the 5x5 window around ui1.
                if (j==2) {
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
                                    
                    // After the sort, index 12 of the 25 samples is the median.
                    Arrays.sort(v4);
                    raster.filtered[ui1] = v4[12];
                }else{
                    // When i+6 < count, the previous column step met the block condition (j-4+6 <
                    // kernelSize holds because j < kernelSize-2). That step left v5 sorted from a
                    // window centred on its ui1+4, which is this pixel, so v5[12] is this pixel's
                    // median. When i+6 >= count, the else branch below writes this cell again with
                    // a direct median.
                    raster.filtered[ui1] = v5[12];
                }
                // On the first sample row, and in the first column of every row, the bottom-left
                // sample four rows down has no earlier cell to borrow from, so its median is
                // computed directly. The window spans rows
                // ui1+2*kernelSize through ui1+6*kernelSize.
                if((i == startRow || j == 2) && (i + 6) < raster.count) {                    
                    v6[ 0] = raster.pixels[ui1-2+(2*raster.kernelSize)  ];
                    v6[ 1] = raster.pixels[ui1-2+(3*raster.kernelSize)  ];
                    v6[ 2] = raster.pixels[ui1-2+(4*raster.kernelSize)  ];
                    v6[ 3] = raster.pixels[ui1-2+(5*raster.kernelSize)  ];
                    v6[ 4] = raster.pixels[ui1-2+(6*raster.kernelSize)  ];
                    v6[ 5] = raster.pixels[ui1-1+(2*raster.kernelSize)  ];
                    v6[ 6] = raster.pixels[ui1-1+(3*raster.kernelSize)  ];
                    v6[ 7] = raster.pixels[ui1-1+(4*raster.kernelSize)  ];
                    v6[ 8] = raster.pixels[ui1-1+(5*raster.kernelSize)  ];
                    v6[ 9] = raster.pixels[ui1-1+(6*raster.kernelSize)  ];
                    v6[10] = raster.pixels[ui1  +(2*raster.kernelSize)  ];
                    v6[11] = raster.pixels[ui1  +(3*raster.kernelSize)  ];
                    v6[12] = raster.pixels[ui1  +(4*raster.kernelSize)  ];
                    v6[13] = raster.pixels[ui1  +(5*raster.kernelSize)  ];
                    v6[14] = raster.pixels[ui1  +(6*raster.kernelSize)  ];
                    v6[15] = raster.pixels[ui1+1+(2*raster.kernelSize)  ];
                    v6[16] = raster.pixels[ui1+1+(3*raster.kernelSize)  ];
                    v6[17] = raster.pixels[ui1+1+(4*raster.kernelSize)  ];
                    v6[18] = raster.pixels[ui1+1+(5*raster.kernelSize)  ];
                    v6[19] = raster.pixels[ui1+1+(6*raster.kernelSize)  ];
                    v6[20] = raster.pixels[ui1+2+(2*raster.kernelSize)  ];
                    v6[21] = raster.pixels[ui1+2+(3*raster.kernelSize)  ];
                    v6[22] = raster.pixels[ui1+2+(4*raster.kernelSize)  ];
                    v6[23] = raster.pixels[ui1+2+(5*raster.kernelSize)  ];
                    v6[24] = raster.pixels[ui1+2+(6*raster.kernelSize)  ];
                                    
                    Arrays.sort(v6);
                    
                    // This cell is also the left end of the bottom row that the block branch
                    // interpolates from, so it has to be set before that branch runs.
                    raster.filtered[ui1+(4*raster.kernelSize)] = v6[12];
                }
                else if((i + 6) < raster.count) {
                    // This line is reached only for j > 2 on a later sample row with i+6 < count.
                    // In that case the previous column step took the block branch, so v8 holds the
                    // sorted window centred on this cell, four rows below ui1.
                    raster.filtered[ui1+(4*raster.kernelSize)] = v8[12];
                }
                // Only the i+6 and j+6 tests can fail here, because the loops start at startRow
                // and 2. Those two tests make sure the lower windows can reach pixel row i+6 and
                // the right-hand windows can reach column j+6.
                if (i>=startRow && i+6 < raster.count
                        && j>=2 && j+6 < raster.kernelSize ) {
                    
                    // This window is centred four columns to the right, at ui1+4, and gives the
                    // block's top-right corner; the sorted v5 is left in place for the next column
                    // step.
                    v5[ 0] = raster.pixels[ui1+2-(2*raster.kernelSize)    ];
                    v5[ 1] = raster.pixels[ui1+2-   raster.kernelSize     ];
                    v5[ 2] = raster.pixels[ui1+2                          ];
                    v5[ 3] = raster.pixels[ui1+2+   raster.kernelSize     ];
                    v5[ 4] = raster.pixels[ui1+2+(2*raster.kernelSize)    ];
                    v5[ 5] = raster.pixels[ui1+3-(2*raster.kernelSize)    ];
                    v5[ 6] = raster.pixels[ui1+3-   raster.kernelSize     ];
                    v5[ 7] = raster.pixels[ui1+3                          ];
                    v5[ 8] = raster.pixels[ui1+3+   raster.kernelSize     ];
                    v5[ 9] = raster.pixels[ui1+3+(2*raster.kernelSize)    ];
                    v5[10] = raster.pixels[ui1+4-(2*raster.kernelSize)    ];                    
                    v5[11] = raster.pixels[ui1+4-   raster.kernelSize     ];
                    v5[12] = raster.pixels[ui1+4                          ];
                    v5[13] = raster.pixels[ui1+4+   raster.kernelSize     ];
                    v5[14] = raster.pixels[ui1+4+(2*raster.kernelSize)    ];
                    v5[15] = raster.pixels[ui1+5-(2*raster.kernelSize)    ];
                    v5[16] = raster.pixels[ui1+5-   raster.kernelSize     ];
                    v5[17] = raster.pixels[ui1+5                          ];
                    v5[18] = raster.pixels[ui1+5+   raster.kernelSize     ];
                    v5[19] = raster.pixels[ui1+5+(2*raster.kernelSize)    ];
                    v5[20] = raster.pixels[ui1+6-(2*raster.kernelSize)    ];
                    v5[21] = raster.pixels[ui1+6-   raster.kernelSize     ];
                    v5[22] = raster.pixels[ui1+6                          ];
                    v5[23] = raster.pixels[ui1+6+   raster.kernelSize     ];
                    v5[24] = raster.pixels[ui1+6+(2*raster.kernelSize)    ];
                                    
                    Arrays.sort(v5);
                    
                    raster.filtered[ui1+4                     ] = v5[12];
                    // The top row is filled between its corners with weights 3/4, 1/2 and 1/4 on
                    // the left corner. For filtered[ui1] = 10 and v5[12] = 18 this gives 12, 14
                    // and 16.
                    raster.filtered[ui1+1                     ] = (v5[12]+(3*raster.filtered[ui1]      ))/4.;
                    raster.filtered[ui1+2                     ] = (v5[12]+   raster.filtered[ui1]       )/2.;
                    raster.filtered[ui1+3                     ] = ((3*v5[12])+   raster.filtered[ui1]       )/4.;
                    
                    // This window is centred at ui1+4+4*kernelSize, the block's bottom-right
                    // corner; like v5, it stays sorted for the next column step.
                    v8[ 0] = raster.pixels[ui1+2+(2*raster.kernelSize)  ];
                    v8[ 1] = raster.pixels[ui1+2+(3*raster.kernelSize)  ];
                    v8[ 2] = raster.pixels[ui1+2+(4*raster.kernelSize)  ];
                    v8[ 3] = raster.pixels[ui1+2+(5*raster.kernelSize)  ];
                    v8[ 4] = raster.pixels[ui1+2+(6*raster.kernelSize)  ];
                    v8[ 5] = raster.pixels[ui1+3+(2*raster.kernelSize)  ];
                    v8[ 6] = raster.pixels[ui1+3+(3*raster.kernelSize)  ];
                    v8[ 7] = raster.pixels[ui1+3+(4*raster.kernelSize)  ];
                    v8[ 8] = raster.pixels[ui1+3+(5*raster.kernelSize)  ];
                    v8[ 9] = raster.pixels[ui1+3+(6*raster.kernelSize)  ];
                    v8[10] = raster.pixels[ui1+4+(2*raster.kernelSize)  ];
                    v8[11] = raster.pixels[ui1+4+(3*raster.kernelSize)  ];
                    v8[12] = raster.pixels[ui1+4+(4*raster.kernelSize)  ];
                    v8[13] = raster.pixels[ui1+4+(5*raster.kernelSize)  ];
                    v8[14] = raster.pixels[ui1+4+(6*raster.kernelSize)  ];
                    v8[15] = raster.pixels[ui1+5+(2*raster.kernelSize)  ];
                    v8[16] = raster.pixels[ui1+5+(3*raster.kernelSize)  ];
                    v8[17] = raster.pixels[ui1+5+(4*raster.kernelSize)  ];
                    v8[18] = raster.pixels[ui1+5+(5*raster.kernelSize)  ];
                    v8[19] = raster.pixels[ui1+5+(6*raster.kernelSize)  ];
                    v8[20] = raster.pixels[ui1+6+(2*raster.kernelSize)  ];
                    v8[21] = raster.pixels[ui1+6+(3*raster.kernelSize)  ];
                    v8[22] = raster.pixels[ui1+6+(4*raster.kernelSize)  ];
                    v8[23] = raster.pixels[ui1+6+(5*raster.kernelSize)  ];
                    v8[24] = raster.pixels[ui1+6+(6*raster.kernelSize)  ];
                                    
                    Arrays.sort(v8);
                    
                    raster.filtered[ui1+4+(4*raster.kernelSize)] = v8[12];
                    // The bottom row uses the same interpolation, starting from the bottom-left
                    // corner that the v6 or v8 branch set above, which is why that branch has to
                    // run first.
                    raster.filtered[ui1+1+(4*raster.kernelSize)] = (v8[12]+(3*raster.filtered[ui1+(4*raster.kernelSize)]))/4.;
                    raster.filtered[ui1+2+(4*raster.kernelSize)] = (v8[12]+   raster.filtered[ui1+(4*raster.kernelSize)] )/2.;
                    raster.filtered[ui1+3+(4*raster.kernelSize)] = ((3*v8[12])+   raster.filtered[ui1+(4*raster.kernelSize)] )/4.;
                    
                    // interpolate the three rows between the top and bottom sample rows, column by column
                    raster.filtered[ui1+0+(1*raster.kernelSize)] = (raster.filtered[ui1+(4*raster.kernelSize)]+(3*raster.filtered[ui1]))/4.;
                    raster.filtered[ui1+0+(2*raster.kernelSize)] = (raster.filtered[ui1+(4*raster.kernelSize)] + raster.filtered[ui1]   )/2.;
                    raster.filtered[ui1+0+(3*raster.kernelSize)] = ((3*raster.filtered[ui1+(4*raster.kernelSize)]) + raster.filtered[ui1] )/4.;
                    
                    // Each column uses the same 3/4, 1/2 and 1/4 weights as the rows. Because the
                    // columns read the top and bottom rows written above, they must come after
                    // both horizontal passes.
                    raster.filtered[ui1+1+(1*raster.kernelSize)] = (raster.filtered[ui1+1+(4*raster.kernelSize)]+(3*raster.filtered[ui1+1]))/4.;
                    raster.filtered[ui1+1+(2*raster.kernelSize)] = (raster.filtered[ui1+1+(4*raster.kernelSize)] + raster.filtered[ui1+1]  )/2.;
                    raster.filtered[ui1+1+(3*raster.kernelSize)] = ((3*raster.filtered[ui1+1+(4*raster.kernelSize)]) + raster.filtered[ui1+1] )/4.;
                    
                    raster.filtered[ui1+2+(1*raster.kernelSize)] = (raster.filtered[ui1+2+(4*raster.kernelSize)]+(3*raster.filtered[ui1+2]))/4.;
                    raster.filtered[ui1+2+(2*raster.kernelSize)] = (raster.filtered[ui1+2+(4*raster.kernelSize)] + raster.filtered[ui1+2] )/2.;
                    raster.filtered[ui1+2+(3*raster.kernelSize)] = ((3*raster.filtered[ui1+2+(4*raster.kernelSize)]) + raster.filtered[ui1+2] )/4.;
                    
                    raster.filtered[ui1+3+(1*raster.kernelSize)] = (raster.filtered[ui1+3+(4*raster.kernelSize)]+(3*raster.filtered[ui1+3]))/4.;
                    raster.filtered[ui1+3+(2*raster.kernelSize)] = (raster.filtered[ui1+3+(4*raster.kernelSize)] + raster.filtered[ui1+3] )/2.;
                    raster.filtered[ui1+3+(3*raster.kernelSize)] = ((3*raster.filtered[ui1+3+(4*raster.kernelSize)]) + raster.filtered[ui1+3] )/4.;
                    
                    // Column ui1+4 is the right edge of this block. When the next column step also
                    // takes the block branch, it fills these cells again as its column 0.
                    raster.filtered[ui1+4+(1*raster.kernelSize)] = (raster.filtered[ui1+4+(4*raster.kernelSize)]+(3*raster.filtered[ui1+4]))/4.;
                    raster.filtered[ui1+4+(2*raster.kernelSize)] = (raster.filtered[ui1+4+(4*raster.kernelSize)] + raster.filtered[ui1+4] )/2.;
                    raster.filtered[ui1+4+(3*raster.kernelSize)] = ((3*raster.filtered[ui1+4+(4*raster.kernelSize)]) + raster.filtered[ui1+4] )/4.;                          
                
                                                                                           
                }else{
                    // Near the right or bottom edge the block does not fit, so only the sample
                    // pixel gets a direct median and no neighbouring cell is interpolated. For
                    // kernelSize 20 this happens at j = 14, so columns 15 to 17 are not written by
                    // this step.
                    v7[ 0] = raster.pixels[ui1-2-(2*raster.kernelSize)    ];
                    v7[ 1] = raster.pixels[ui1-2-   raster.kernelSize     ];
                    v7[ 2] = raster.pixels[ui1-2                          ];
                    v7[ 3] = raster.pixels[ui1-2+   raster.kernelSize     ];
                    v7[ 4] = raster.pixels[ui1-2+(2*raster.kernelSize)    ];
                    v7[ 5] = raster.pixels[ui1-1-(2*raster.kernelSize)    ];
                    v7[ 6] = raster.pixels[ui1-1-   raster.kernelSize     ];
                    v7[ 7] = raster.pixels[ui1-1                          ];
                    v7[ 8] = raster.pixels[ui1-1+   raster.kernelSize     ];
                    v7[ 9] = raster.pixels[ui1-1+(2*raster.kernelSize)    ];
                    v7[10] = raster.pixels[ui1  -(2*raster.kernelSize)    ];
                    v7[11] = raster.pixels[ui1  -   raster.kernelSize     ];
                    v7[12] = raster.pixels[ui1                            ];
                    v7[13] = raster.pixels[ui1  +   raster.kernelSize     ];
                    v7[14] = raster.pixels[ui1  +(2*raster.kernelSize)    ];
                    v7[15] = raster.pixels[ui1+1-(2*raster.kernelSize)    ];
                    v7[16] = raster.pixels[ui1+1-   raster.kernelSize     ];
                    v7[17] = raster.pixels[ui1+1                          ];
                    v7[18] = raster.pixels[ui1+1+   raster.kernelSize     ];
                    v7[19] = raster.pixels[ui1+1+(2*raster.kernelSize)    ];
                    v7[20] = raster.pixels[ui1+2-(2*raster.kernelSize)    ];
                    v7[21] = raster.pixels[ui1+2-   raster.kernelSize     ];
                    v7[22] = raster.pixels[ui1+2                          ];
                    v7[23] = raster.pixels[ui1+2+   raster.kernelSize     ];
                    v7[24] = raster.pixels[ui1+2+(2*raster.kernelSize)    ];
                                    
                    Arrays.sort(v7);
                    
                    raster.filtered[ui1] = v7[12];
                }
            }            
            // Cancellation is checked once per sample row, and each sample row covers up to five
            // output rows.
            if (this.isCancelled()) return null;
        }
        v4 = null;
        v5 = null;
        v6 = null;
        v7 = null;
        v8 = null;
        
        return null;
    }
    
    @Override
    protected Object doInBackground() {
        return this.filterRows();
    }    
}
