/*
 * Applies a 9x9 median filter to one band of rows of the source's pixels array, writing each
 * result into the source's filtered array at the same index. The source supplies the input and
 * output arrays, the row stride kernelSize and the row count count. The constructor trims the band
 * so that every window stays within those rows. Work runs in doInBackground, with a cancellation
 * check after each row and no progress reporting.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

@SuppressWarnings("rawtypes")
class MedianFilterWorker4 extends SwingWorker {
	int startRow, endRow;
	final MedianFilterWorker2 source;

	public MedianFilterWorker4(MedianFilterWorker2 source, int startRow, int endRow) {
		super();
		this.source = source;
		this.startRow = startRow;
		// A start of 0 moves to 4 so the window never reaches above row 0; e.g. with count 100,
		// band 0-25 becomes 4-25 and band 75-100 becomes 75-96.
		if(this.startRow == 0) this.startRow = 4;
		this.endRow = endRow;
		// Rows from count - 4 on are excluded because the window needs four rows below its centre.
		if(this.endRow > source.count - 4) this.endRow = source.count - 4;
	}

	protected Void medianFilter() {
		// One buffer serves every pixel; all 81 slots are overwritten before each sort, so the
		// order left by the previous sort does not matter.
		double[] neighbors = new double[9*9];
		double p0, p1,p2,p3,p4,p5,p6,p7,p8, p9,p10,p11,p12,p13,p14,p15,p16,p17,p18, p19,p20,p21,p22,p23,p24,p25,p26, p27,p28,p29,p30,p31,p32,p33,p34,p35,
			p36,p37,p38,p39,p40,p41,p42,p43,p44, p45,p46,p47,p48,p49,p50,p51,p52,p53,
			p54,p55,p56,p57,p58,p59,p60,p61,p62, p63,p64,p65,p66,p67,p68,p69,p70,p71,p72, p73,p74,p75,p76,p77,p78,p79,p80;
		for (int j = startRow; j < endRow; j++) {
			// Offset of the row start in the flat array, with kernelSize used as the row length.
			int k1 = source.kernelSize*j;
			// The first four and last four columns are skipped because the window reaches four
			// columns to either side; e.g. kernelSize 100 filters columns 4..95, and the skipped
			// entries of filtered are not written here.
			for (int k = 4; k < source.kernelSize -4; k++) {
				//peg de brightness pixel op k
				p40 = source.pixels[k+k1];
				// peg omliggende pixels
				p0 = source.pixels[k -4 + k1 -4*source.kernelSize];
				p1 = source.pixels[k -4 + k1 -3*source.kernelSize];
				p2 = source.pixels[k -4 + k1 -2*source.kernelSize];
				p3 = source.pixels[k -4 + k1 - source.kernelSize];
				p4 = source.pixels[k -4 + k1 ];
				p5 = source.pixels[k -4 + k1 +source.kernelSize];
				p6 = source.pixels[k -4 + k1 +2*source.kernelSize];
				p7 = source.pixels[k -4 + k1 +3*source.kernelSize];
				p8 = source.pixels[k -4 + k1 +4*source.kernelSize];
				p9 = source.pixels[k -3 + k1 -4*source.kernelSize];
				p10 = source.pixels[k -3 + k1 -3*source.kernelSize];
				p11 = source.pixels[k -3 + k1 -2*source.kernelSize];
				p12 = source.pixels[k -3 + k1 -source.kernelSize];
				p13 = source.pixels[k -3 + k1 ];
				p14 = source.pixels[k -3 + k1 +source.kernelSize];
				p15 = source.pixels[k -3 + k1 +2*source.kernelSize];
				p16 = source.pixels[k -3 + k1 +3*source.kernelSize];
				p17 = source.pixels[k -3 + k1 +4*source.kernelSize];
				p18 = source.pixels[k -2 + k1 -4*source.kernelSize];
				p19 = source.pixels[k -2 + k1 -3*source.kernelSize];
				p20 = source.pixels[k -2 + k1 -2*source.kernelSize];
				p21 = source.pixels[k -2 + k1 -source.kernelSize];
				p22 = source.pixels[k -2 + k1 ];
				p23 = source.pixels[k -2 + k1 +source.kernelSize];
				p24 = source.pixels[k -2 + k1 +2*source.kernelSize];
				p25 = source.pixels[k -2 + k1 +3*source.kernelSize];
				p26 = source.pixels[k -2 + k1 +4*source.kernelSize];
				p27 = source.pixels[k -1 + k1 -4*source.kernelSize];
				p28 = source.pixels[k -1 + k1 -3*source.kernelSize];
				p29 = source.pixels[k -1 + k1 -2*source.kernelSize];
				p30 = source.pixels[k -1 + k1 -source.kernelSize];
				p31 = source.pixels[k -1 + k1 ];
				p32 = source.pixels[k -1 + k1 +source.kernelSize];
				p33 = source.pixels[k -1 + k1 +2*source.kernelSize];
				p34 = source.pixels[k -1 + k1 +3*source.kernelSize];
				p35 = source.pixels[k -1 + k1 +4*source.kernelSize];
				p36 = source.pixels[k + k1 -4*source.kernelSize];
				p37 = source.pixels[k + k1 -3*source.kernelSize];
				p38 = source.pixels[k + k1 -2*source.kernelSize];
				p39 = source.pixels[k + k1 -source.kernelSize];
				
				
				p41 = source.pixels[k + k1 +source.kernelSize];
				p42 = source.pixels[k + k1 +2*source.kernelSize];
				p43 = source.pixels[k + k1 +3*source.kernelSize];
				p44 = source.pixels[k + k1 +4*source.kernelSize];
				p45 = source.pixels[k +1 + k1 -4*source.kernelSize];
				p46 = source.pixels[k +1 + k1 -3*source.kernelSize];
				p47 = source.pixels[k +1 + k1 -2*source.kernelSize];
				p48 = source.pixels[k +1 + k1 -source.kernelSize];
				p49 = source.pixels[k +1 + k1 ];
				p50 = source.pixels[k +1 + k1 +source.kernelSize];
				p51 = source.pixels[k +1 + k1 +2*source.kernelSize];
				p52 = source.pixels[k +1 + k1 +3*source.kernelSize];
				p53 = source.pixels[k +1 + k1 +4*source.kernelSize];
				p54 = source.pixels[k +2 + k1 -4*source.kernelSize];
				p55 = source.pixels[k +2 + k1 -3*source.kernelSize];
				p56 = source.pixels[k +2 + k1 -2*source.kernelSize];
				p57 = source.pixels[k +2 + k1 -source.kernelSize];
				p58 = source.pixels[k +2 + k1 ];
				p59 = source.pixels[k +2 + k1 +source.kernelSize];
				p60 = source.pixels[k +2 + k1 +2*source.kernelSize];
				p61 = source.pixels[k +2 + k1 +3*source.kernelSize];
				p62 = source.pixels[k +2 + k1 +4*source.kernelSize];
				p63 = source.pixels[k +3 + k1 -4*source.kernelSize];
				p64 = source.pixels[k +3 + k1 -3*source.kernelSize];
				p65 = source.pixels[k +3 + k1 -2*source.kernelSize];
				p66 = source.pixels[k +3 + k1 -source.kernelSize];
				p67 = source.pixels[k +3 + k1 ];
				p68 = source.pixels[k +3 + k1 +source.kernelSize];
				p69 = source.pixels[k +3 + k1 +2*source.kernelSize];
				p70 = source.pixels[k +3 + k1 +3*source.kernelSize];
				p71 = source.pixels[k +3 + k1 +4*source.kernelSize];
				p72 = source.pixels[k +4 + k1 -4*source.kernelSize];
				p73 = source.pixels[k +4 + k1 -3*source.kernelSize];
				p74 = source.pixels[k +4 + k1 -2*source.kernelSize];
				p75 = source.pixels[k +4 + k1 -source.kernelSize];
				p76 = source.pixels[k +4 + k1 ];
				p77 = source.pixels[k +4 + k1 +source.kernelSize];
				p78 = source.pixels[k +4 + k1 +2*source.kernelSize];
				p79 = source.pixels[k +4 + k1 +3*source.kernelSize];
				p80 = source.pixels[k +4 + k1 +4*source.kernelSize];
				
				
				// Copied in the same order, so neighbors[n] equals pn before sorting.
				neighbors[0] = p0;
				neighbors[1] = p1;
				neighbors[2] = p2;
				neighbors[3] = p3;
				neighbors[4] = p4;
				neighbors[5] = p5;
				neighbors[6] = p6;
				neighbors[7] = p7;
				neighbors[8] = p8;
				neighbors[9] = p9;
				neighbors[10] = p10;
				neighbors[11] = p11;
				neighbors[12] = p12;
				neighbors[13] = p13;
				neighbors[14] = p14;
				neighbors[15] = p15;
				neighbors[16] = p16;
				neighbors[17] = p17;
				neighbors[18] = p18;
				neighbors[19] = p19;
				neighbors[20] = p20;
				neighbors[21] = p21;
				neighbors[22] = p22;
				neighbors[23] = p23;
				neighbors[24] = p24;
				neighbors[25] = p25;
				neighbors[26] = p26;
				neighbors[27] = p27;
				neighbors[28] = p28;
				neighbors[29] = p29;
				neighbors[30] = p30;
				neighbors[31] = p31;
				neighbors[32] = p32;
				neighbors[33] = p33;
				neighbors[34] = p34;
				neighbors[35] = p35;
				neighbors[36] = p36;
				neighbors[37] = p37;
				neighbors[38] = p38;
				neighbors[39] = p39;
				neighbors[40] = p40;
				neighbors[41] = p41;
				neighbors[42] = p42;
				neighbors[43] = p43;
				neighbors[44] = p44;
				neighbors[45] = p45;
				neighbors[46] = p46;
				neighbors[47] = p47;
				neighbors[48] = p48;
				neighbors[49] = p49;
				neighbors[50] = p50;
				neighbors[51] = p51;
				neighbors[52] = p52;
				neighbors[53] = p53;
				neighbors[54] = p54;
				neighbors[55] = p55;
				neighbors[56] = p56;
				neighbors[57] = p57;
				neighbors[58] = p58;
				neighbors[59] = p59;
				neighbors[60] = p60;
				neighbors[61] = p61;
				neighbors[62] = p62;
				neighbors[63] = p63;
				neighbors[64] = p64;
				neighbors[65] = p65;
				neighbors[66] = p66;
				neighbors[67] = p67;
				neighbors[68] = p68;
				neighbors[69] = p69;
				neighbors[70] = p70;
				neighbors[71] = p71;
				neighbors[72] = p72;
				neighbors[73] = p73;
				neighbors[74] = p74;
				neighbors[75] = p75;
				neighbors[76] = p76;
				neighbors[77] = p77;
				neighbors[78] = p78;
				neighbors[79] = p79;
				neighbors[80] = p80;
				
				// median of the 9x9 neighbourhood
				Arrays.sort(neighbors);
				// After an ascending sort of 81 values, index 40 has 40 values at or below it and
				// 40 at or above it, so it holds the median; any NaN sorts to the end.
				source.filtered[k1+k] = neighbors[40];
				}//end for k
			// Cancellation is checked once per row, so a cancel takes effect only after the
			// current row is finished.
			if(isCancelled()) {
				return null;
			}
			}//end for j
		neighbors = null;
		return null;
	}

	@Override
	protected Object doInBackground() {
		return medianFilter();
	}

}
