/*
 * Keeps a shared mixer panel's readouts in step with its sliders. Each change event from a red,
 * green, blue or luminance slider (indexes 0 to 5) is matched by reference, and its value is
 * copied into the panel's matching int field and shown on a label. Once the slider stops
 * adjusting, the listener reads how many channels are active from the size of the panel's
 * selectedData and recomputes percents for that many indexes. For each color, a slider's percent
 * is its share of that color's total; for luminance, a slider's percent is its share of the total
 * scaled to the largest luminance value. All state lives in the RatioPanel; the listener holds
 * only a reference to it.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Works by comparing the event source against the panel's slider arrays by identity, so a single
 * instance can be registered on all of the panel's sliders. It reads and writes the panel's
 * non-private fields directly, so renaming any of those fields in RatioPanel breaks this class.
 */
class MixerSliderListener implements ChangeListener{
	
	/**
	 * The panel whose slider arrays, raw value fields, percent fields and labels this listener
	 * reads and overwrites. It is fixed at construction, so one listener serves exactly one panel
	 * for its whole life.
	 */
	final RatioPanel mixer;
	
	/**
	 * Stores the panel reference without checking it. A null panel fails only later, with a
	 * NullPointerException on the first event, when the slider arrays are read.
	 */
	MixerSliderListener(RatioPanel mixer) { this.mixer = mixer; }
	
	/**
	 * Runs in two phases on every event. First it finds which slider fired and copies its value
	 * into the matching field and label. Then, only if that slider is not mid-drag, it recomputes
	 * the percent fields for the active channel count. The second phase depends on the first
	 * having stored the new value, because the percent formulas read the stored fields, not the
	 * event.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {

		// The cast assumes the listener is attached only to JSlider instances; any other
		// ChangeEvent source throws ClassCastException here before any field is touched.
		JSlider changed = (JSlider) e.getSource();

		// Because | binds tighter than && in Java, the condition groups as (changed == slider) &&
		// (!adjusting | adjusting). The right-hand part is true in every case, so this block runs
		// for every event from red slider 0, both while dragging and at release. The same grouping
		// holds for all 24 blocks below.
		if ((changed == mixer.redSliders[0]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			// Storing the value here, before the recompute further down, matters: the percent
			// phase reads redValue0 rather than the slider, so it sees the new number in the same
			// event.
			mixer.redValue0 = changed.getValue();
			// The raw-value label shows the color letter, the integer value and a trailing space,
			// for example R 128 for a value of 128. It is updated even during a drag, so the raw
			// readout follows the thumb live.
			mixer.redLabel0.setText("R " + mixer.redValue0 + " ");
		}
		// The blocks are separate if statements rather than an else-if chain, so every comparison
		// is evaluated on each event. Since one event has one source, only the block for that
		// slider runs, provided no slider object sits in two arrays.
		if ((changed == mixer.redSliders[1]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.redValue1 = changed.getValue();
			mixer.redLabel1.setText("R " + mixer.redValue1 + " ");
		}
		if ((changed == mixer.redSliders[2]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.redValue2 = changed.getValue();
			mixer.redLabel2.setText("R " + mixer.redValue2 + " ");
		}
		if ((changed == mixer.redSliders[3]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.redValue3 = changed.getValue();
			mixer.redLabel3.setText("R " + mixer.redValue3 + " ");
		}
		if ((changed == mixer.redSliders[4]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.redValue4 = changed.getValue();
			mixer.redLabel4.setText("R " + mixer.redValue4 + " ");
		}
		if ((changed == mixer.redSliders[5]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.redValue5 = changed.getValue();
			mixer.redLabel5.setText("R " + mixer.redValue5 + " ");
		}

		// Green sliders follow the same pattern with a G prefix; their values feed only the green
		// percent fields, never the red, blue or luminance ones.
		if ((changed == mixer.greenSliders[0]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.greenValue0 = changed.getValue();
			mixer.greenLabel0.setText("G " + mixer.greenValue0 + " ");
		}
		if ((changed == mixer.greenSliders[1]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.greenValue1 = changed.getValue();
			mixer.greenLabel1.setText("G " + mixer.greenValue1 + " ");
		}
		if ((changed == mixer.greenSliders[2]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.greenValue2 = changed.getValue();
			mixer.greenLabel2.setText("G " + mixer.greenValue2 + " ");
		}
		if ((changed == mixer.greenSliders[3]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.greenValue3 = changed.getValue();
			mixer.greenLabel3.setText("G " + mixer.greenValue3 + " ");
		}
		if ((changed == mixer.greenSliders[4]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.greenValue4 = changed.getValue();
			mixer.greenLabel4.setText("G " + mixer.greenValue4 + " ");
		}
		if ((changed == mixer.greenSliders[5]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.greenValue5 = changed.getValue();
			mixer.greenLabel5.setText("G " + mixer.greenValue5 + " ");
		}

		// Blue sliders store into blueValue0 to blueValue5 and label with a B prefix, independent
		// of the other colors.
		if ((changed == mixer.blueSliders[0]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.blueValue0 = changed.getValue();
			mixer.blueLabel0.setText("B " + mixer.blueValue0 + " ");
		}
		if ((changed == mixer.blueSliders[1]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.blueValue1 = changed.getValue();
			mixer.blueLabel1.setText("B " + mixer.blueValue1 + " ");
		}
		if ((changed == mixer.blueSliders[2]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.blueValue2 = changed.getValue();
			mixer.blueLabel2.setText("B " + mixer.blueValue2 + " ");
		}
		if ((changed == mixer.blueSliders[3]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.blueValue3 = changed.getValue();
			mixer.blueLabel3.setText("B " + mixer.blueValue3 + " ");
		}
		if ((changed == mixer.blueSliders[4]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.blueValue4 = changed.getValue();
			mixer.blueLabel4.setText("B " + mixer.blueValue4 + " ");
		}
		if ((changed == mixer.blueSliders[5]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.blueValue5 = changed.getValue();
			mixer.blueLabel5.setText("B " + mixer.blueValue5 + " ");
		}

		// Luminance sliders are stored the same way with an L prefix, but their values are used
		// differently later. They also decide the lumMax scale factor, so moving one luminance
		// slider can change the luminance percent of every other active slider.
		if ((changed == mixer.lumSliders[0]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.lumValue0 = changed.getValue();
			mixer.lumLabel0.setText("L " + mixer.lumValue0 + " ");
		}
		// The luminance value is stored as the slider reports it, with no clamping here, so
		// whatever range the slider allows flows straight into lumMax and the shares below.
		if ((changed == mixer.lumSliders[1]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.lumValue1 = changed.getValue();
			mixer.lumLabel1.setText("L " + mixer.lumValue1 + " ");
		}
		if ((changed == mixer.lumSliders[2]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.lumValue2 = changed.getValue();
			mixer.lumLabel2.setText("L " + mixer.lumValue2 + " ");
		}
		if ((changed == mixer.lumSliders[3]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.lumValue3 = changed.getValue();
			mixer.lumLabel3.setText("L " + mixer.lumValue3 + " ");
		}
		if ((changed == mixer.lumSliders[4]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.lumValue4 = changed.getValue();
			mixer.lumLabel4.setText("L " + mixer.lumValue4 + " ");
		}
		if ((changed == mixer.lumSliders[5]) && !changed.getValueIsAdjusting() | changed.getValueIsAdjusting()) {
			mixer.lumValue5 = changed.getValue();
			mixer.lumLabel5.setText("L " + mixer.lumValue5 + " ");
		}

		// The recompute phase is skipped while the slider reports valueIsAdjusting, which Swing
		// sets during a mouse drag. The percent labels therefore update once, at release, instead
		// of on every intermediate position. Changes that arrive with the flag false run it
		// immediately.
		if (!changed.getValueIsAdjusting()) {
			
			// The channel count picks how many slider indexes take part: with count n, only
			// indexes 0 to n-1 enter each sum. The percent fields and labels for higher indexes
			// keep whatever values they last had. A count of 0, or above 6, matches no branch, so
			// no percent field changes at all.
			int channels = mixer.selectedData.size();

			// One mixer - 1 channels
			if (channels == 1) {
				// With one channel, the share depends only on whether the value is nonzero. Any
				// nonzero red value is the whole red total, so it becomes 100; a zero becomes 0
				// instead of dividing zero by zero.
				if (mixer.redValue0 != 0)
					mixer.redPercentValue0 = 100;
				else
					mixer.redPercentValue0 = 0;
				// Percent labels use a T prefix and a trailing space after the percent sign, for
				// example T 100 % followed by a space.
				mixer.redPercentLabel0.setText("T " + mixer.redPercentValue0 + " % ");
				if (mixer.greenValue0 != 0)
					mixer.greenPercentValue0 = 100;
				else
					mixer.greenPercentValue0 = 0;
				mixer.greenPercentLabel0.setText("T " + mixer.greenPercentValue0 + " % ");
				if (mixer.blueValue0 != 0)
					mixer.bluePercentValue0 = 100;
				else
					mixer.bluePercentValue0 = 0;
				mixer.bluePercentLabel0.setText("T " + mixer.bluePercentValue0 + " % ");

				// Это и есть максимальное значение яркости
				if (mixer.lumValue0 != 0)
					mixer.lumPercentValue0 = mixer.lumValue0;
				else
					mixer.lumPercentValue0 = 0;
				// For one channel, the luminance percent is the raw luminance value itself, in
				// both arms of the test above. This matches the rule used for more channels,
				// lumMax * v / sum, since with one slider v is both the maximum and the sum. The L
				// label omits the trailing space that the T labels carry.
				mixer.lumPercentLabel0.setText("L " + mixer.lumPercentValue0 + " %");
			}

			// Two mixers - 2 channels
			else if (channels == 2) {
				// Each color's share is its value divided by the sum of the active values, times
				// 100, rounded with Math.round. The zero-sum test avoids a division by zero and
				// reports 0 instead. Example: red values 30 and 90 give 100 * 30 / 120 = 25.0, so
				// 25. The cast on the first addend makes the whole sum a float, so this is not
				// integer division.
				if ((mixer.redValue0 + mixer.redValue1) != 0)
					mixer.redPercentValue0 = Math
							.round(100 * ((float) mixer.redValue0) / ((float) mixer.redValue0 + mixer.redValue1));
				else
					mixer.redPercentValue0 = 0;
				mixer.redPercentLabel0.setText("T " + mixer.redPercentValue0 + " % ");
				// Green uses the same formula with its own sum, so the colors' percents are
				// independent: one slider can hold 25 percent of red and 80 percent of green.
				if ((mixer.greenValue0 + mixer.greenValue1) != 0)
					mixer.greenPercentValue0 = Math
							.round(100 * ((float) mixer.greenValue0) / ((float) mixer.greenValue0 + mixer.greenValue1));
				else
					mixer.greenPercentValue0 = 0;
				mixer.greenPercentLabel0.setText("T " + mixer.greenPercentValue0 + " % ");
				// Blue follows the same two-slider formula. Blue values 0 and 0 give 0 for both
				// sliders, because the zero-sum test fires before any division.
				if ((mixer.blueValue0 + mixer.blueValue1) != 0)
					mixer.bluePercentValue0 = Math
							.round(100 * ((float) mixer.blueValue0) / ((float) mixer.blueValue0 + mixer.blueValue1));
				else
					mixer.bluePercentValue0 = 0;
				mixer.bluePercentLabel0.setText("T " + mixer.bluePercentValue0 + " % ");

				// The second slider's share uses the same denominator. Rounding is done per
				// slider, so the pair need not add up to 100: values 1 and 7 give 12.5 and 87.5,
				// which Math.round turns into 13 and 88, a total of 101.
				if ((mixer.redValue0 + mixer.redValue1) != 0)
					mixer.redPercentValue1 = Math
							.round(100 * ((float) mixer.redValue1) / ((float) mixer.redValue0 + mixer.redValue1));
				else
					mixer.redPercentValue1 = 0;
				mixer.redPercentLabel1.setText("T " + mixer.redPercentValue1 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1) != 0)
					mixer.greenPercentValue1 = Math
							.round(100 * ((float) mixer.greenValue1) / ((float) mixer.greenValue0 + mixer.greenValue1));
				else
					mixer.greenPercentValue1 = 0;
				mixer.greenPercentLabel1.setText("T " + mixer.greenPercentValue1 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1) != 0)
					mixer.bluePercentValue1 = Math
							.round(100 * ((float) mixer.blueValue1) / ((float) mixer.blueValue0 + mixer.blueValue1));
				else
					mixer.bluePercentValue1 = 0;
				mixer.bluePercentLabel1.setText("T " + mixer.bluePercentValue1 + " % ");

				// Это и есть максимальное значение яркости
				int lumMax = mixer.lumValue0;
				// lumMax ends as the larger of the two active luminance values. It is the scale
				// the luminance shares are spread over, so before rounding the shares add up to
				// lumMax rather than to 100.
				if (mixer.lumValue1 > lumMax)
					lumMax = mixer.lumValue1;
				// Worked example: luminance 40 and 60 give lumMax 60 and sum 100, so slider 0 gets
				// 60 * 40 / 100 = 24 and slider 1 gets 60 * 60 / 100 = 36, together the maximum,
				// 60. A zero sum yields 0. The multiplication happens in float before the
				// division, so nothing is truncated before rounding.
				if ((mixer.lumValue0 + mixer.lumValue1) != 0)
					mixer.lumPercentValue0 = Math
							.round((float) lumMax * (mixer.lumValue0) / ((float) mixer.lumValue0 + mixer.lumValue1));
				else
					mixer.lumPercentValue0 = 0;
				mixer.lumPercentLabel0.setText("L " + mixer.lumPercentValue0 + " %");

				// Slider 1 reuses the lumMax and the sum computed for this event, so both
				// luminance percents come from the same set of values.
				if ((mixer.lumValue0 + mixer.lumValue1) != 0)
					mixer.lumPercentValue1 = Math
							.round((float) lumMax * (mixer.lumValue1) / ((float) mixer.lumValue0 + mixer.lumValue1));
				else
					mixer.lumPercentValue1 = 0;
				mixer.lumPercentLabel1.setText("L " + mixer.lumPercentValue1 + " %");

			}

			// Three mixers - 3 channels
			else if (channels == 3) {

				// With three channels, each denominator adds index 2. Equal values show the
				// rounding loss: red values 1, 1 and 1 give 33.33 each, so each label shows 33 and
				// the three total 99.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2) != 0)
					mixer.redPercentValue0 = Math.round(
							100 * ((float) mixer.redValue0) / ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2));
				else
					mixer.redPercentValue0 = 0;
				mixer.redPercentLabel0.setText("T " + mixer.redPercentValue0 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2) != 0)
					mixer.greenPercentValue0 = Math.round(100 * ((float) mixer.greenValue0)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2));
				else
					mixer.greenPercentValue0 = 0;
				mixer.greenPercentLabel0.setText("T " + mixer.greenPercentValue0 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2) != 0)
					mixer.bluePercentValue0 = Math.round(100 * ((float) mixer.blueValue0)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2));
				else
					mixer.bluePercentValue0 = 0;
				mixer.bluePercentLabel0.setText("T " + mixer.bluePercentValue0 + " % ");

				// Each slider's share repeats the full sum rather than caching it, so every line
				// of a color must list the same indexes. Adding a channel means extending every
				// sum in the branch.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2) != 0)
					mixer.redPercentValue1 = Math.round(
							100 * ((float) mixer.redValue1) / ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2));
				else
					mixer.redPercentValue1 = 0;
				mixer.redPercentLabel1.setText("T " + mixer.redPercentValue1 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2) != 0)
					mixer.greenPercentValue1 = Math.round(100 * ((float) mixer.greenValue1)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2));
				else
					mixer.greenPercentValue1 = 0;
				mixer.greenPercentLabel1.setText("T " + mixer.greenPercentValue1 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2) != 0)
					mixer.bluePercentValue1 = Math.round(100 * ((float) mixer.blueValue1)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2));
				else
					mixer.bluePercentValue1 = 0;
				mixer.bluePercentLabel1.setText("T " + mixer.bluePercentValue1 + " % ");

				// Index 2 gets a percent only in branches with three or more channels; with fewer
				// channels, its percent field keeps its last value.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2) != 0)
					mixer.redPercentValue2 = Math.round(
							100 * ((float) mixer.redValue2) / ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2));
				else
					mixer.redPercentValue2 = 0;
				mixer.redPercentLabel2.setText("T " + mixer.redPercentValue2 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2) != 0)
					mixer.greenPercentValue2 = Math.round(100 * ((float) mixer.greenValue2)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2));
				else
					mixer.greenPercentValue2 = 0;
				mixer.greenPercentLabel2.setText("T " + mixer.greenPercentValue2 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2) != 0)
					mixer.bluePercentValue2 = Math.round(100 * ((float) mixer.blueValue2)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2));
				else
					mixer.bluePercentValue2 = 0;
				mixer.bluePercentLabel2.setText("T " + mixer.bluePercentValue2 + " % ");

				// Это и есть максимальное значение яркости
				int lumMax = mixer.lumValue0;
				// lumMax is a running maximum. It starts at index 0 and is replaced by each later
				// active value that is strictly larger, so a tie keeps the earlier value, which
				// leaves the result unchanged.
				if (mixer.lumValue1 > lumMax)
					lumMax = mixer.lumValue1;
				if (mixer.lumValue2 > lumMax)
					lumMax = mixer.lumValue2;
				// Example: luminance 10, 20 and 30 give lumMax 30 and sum 60, so the shares are 30
				// * 10 / 60 = 5, 30 * 20 / 60 = 10 and 30 * 30 / 60 = 15, totalling 30.
				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2) != 0)
					mixer.lumPercentValue0 = Math
							.round((float) lumMax * (mixer.lumValue0) / ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2));
				else
					mixer.lumPercentValue0 = 0;
				mixer.lumPercentLabel0.setText("L " + mixer.lumPercentValue0 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2) != 0)
					mixer.lumPercentValue1 = Math
							.round((float) lumMax * (mixer.lumValue1) / ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2));
				else
					mixer.lumPercentValue1 = 0;
				mixer.lumPercentLabel1.setText("L " + mixer.lumPercentValue1 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2) != 0)
					mixer.lumPercentValue2 = Math
							.round((float) lumMax * (mixer.lumValue2) / ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2));
				else
					mixer.lumPercentValue2 = 0;
				mixer.lumPercentLabel2.setText("L " + mixer.lumPercentValue2 + " %");
			}

			// Four mixers - 4 channels
			else if (channels == 4) {
				// Four channels extend every sum to index 3. For example, red values 10, 20, 30
				// and 40 sum to 100, so the percents equal the values themselves.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3) != 0)
					mixer.redPercentValue0 = Math.round(100 * ((float) mixer.redValue0)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3));
				else
					mixer.redPercentValue0 = 0;
				mixer.redPercentLabel0.setText("T " + mixer.redPercentValue0 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3) != 0)
					mixer.greenPercentValue0 = Math.round(100 * ((float) mixer.greenValue0)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3));
				else
					mixer.greenPercentValue0 = 0;
				mixer.greenPercentLabel0.setText("T " + mixer.greenPercentValue0 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3) != 0)
					mixer.bluePercentValue0 = Math.round(100 * ((float) mixer.blueValue0)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3));
				else
					mixer.bluePercentValue0 = 0;
				mixer.bluePercentLabel0.setText("T " + mixer.bluePercentValue0 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3) != 0)
					mixer.redPercentValue1 = Math.round(100 * ((float) mixer.redValue1)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3));
				else
					mixer.redPercentValue1 = 0;
				mixer.redPercentLabel1.setText("T " + mixer.redPercentValue1 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3) != 0)
					mixer.greenPercentValue1 = Math.round(100 * ((float) mixer.greenValue1)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3));
				else
					mixer.greenPercentValue1 = 0;
				mixer.greenPercentLabel1.setText("T " + mixer.greenPercentValue1 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3) != 0)
					mixer.bluePercentValue1 = Math.round(100 * ((float) mixer.blueValue1)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3));
				else
					mixer.bluePercentValue1 = 0;
				mixer.bluePercentLabel1.setText("T " + mixer.bluePercentValue1 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3) != 0)
					mixer.redPercentValue2 = Math.round(100 * ((float) mixer.redValue2)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3));
				else
					mixer.redPercentValue2 = 0;
				mixer.redPercentLabel2.setText("T " + mixer.redPercentValue2 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3) != 0)
					mixer.greenPercentValue2 = Math.round(100 * ((float) mixer.greenValue2)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3));
				else
					mixer.greenPercentValue2 = 0;
				mixer.greenPercentLabel2.setText("T " + mixer.greenPercentValue2 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3) != 0)
					mixer.bluePercentValue2 = Math.round(100 * ((float) mixer.blueValue2)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3));
				else
					mixer.bluePercentValue2 = 0;
				mixer.bluePercentLabel2.setText("T " + mixer.bluePercentValue2 + " % ");

				// redPercentValue3 is written only in this branch and in the five- and six-channel
				// branches, so with fewer than four channels its T label is not rewritten by this
				// listener.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3) != 0)
					mixer.redPercentValue3 = Math.round(100 * ((float) mixer.redValue3)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3));
				else
					mixer.redPercentValue3 = 0;
				mixer.redPercentLabel3.setText("T " + mixer.redPercentValue3 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3) != 0)
					mixer.greenPercentValue3 = Math.round(100 * ((float) mixer.greenValue3)
							/ ((float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3));
				else
					mixer.greenPercentValue3 = 0;
				mixer.greenPercentLabel3.setText("T " + mixer.greenPercentValue3 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3) != 0)
					mixer.bluePercentValue3 = Math.round(100 * ((float) mixer.blueValue3)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3));
				else
					mixer.bluePercentValue3 = 0;
				mixer.bluePercentLabel3.setText("T " + mixer.bluePercentValue3 + " % ");

				// Это и есть максимальное значение яркости
				int lumMax = mixer.lumValue0;
				// The maximum now scans four luminance values. An inactive index beyond 3 is left
				// out even if its slider holds a larger value.
				if (mixer.lumValue1 > lumMax)
					lumMax = mixer.lumValue1;
				if (mixer.lumValue2 > lumMax)
					lumMax = mixer.lumValue2;
				if (mixer.lumValue3 > lumMax)
					lumMax = mixer.lumValue3;
				// The sum and lumMax cover the same indexes. A slider whose value equals the whole
				// sum, with all others at zero, gets exactly lumMax, which then equals its own
				// value.
				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3) != 0)
					mixer.lumPercentValue0 = Math
							.round((float) lumMax * (mixer.lumValue0)
									/ ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3));
				else
					mixer.lumPercentValue0 = 0;
				mixer.lumPercentLabel0.setText("L " + mixer.lumPercentValue0 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3) != 0)
					mixer.lumPercentValue1 = Math
							.round((float) lumMax * (mixer.lumValue1)
									/ ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3));
				else
					mixer.lumPercentValue1 = 0;
				mixer.lumPercentLabel1.setText("L " + mixer.lumPercentValue1 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3) != 0)
					mixer.lumPercentValue2 = Math
							.round((float) lumMax * (mixer.lumValue2)
									/ ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3));
				else
					mixer.lumPercentValue2 = 0;
				mixer.lumPercentLabel2.setText("L " + mixer.lumPercentValue2 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3) != 0)
					mixer.lumPercentValue3 = Math
							.round((float) lumMax * (mixer.lumValue3)
									/ ((float) mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3));
				else
					mixer.lumPercentValue3 = 0;
				mixer.lumPercentLabel3.setText("L " + mixer.lumPercentValue3 + " %");
			}

			// Five mixers - 5 channels
			else if (channels == 5) {
				// Five channels sum indexes 0 to 4. Index 5 stays out of every denominator, so its
				// slider can move, and have its raw value stored, without changing any percent
				// shown here.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4) != 0)
					mixer.redPercentValue0 = Math.round(100 * ((float) mixer.redValue0)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4));
				else
					mixer.redPercentValue0 = 0;
				mixer.redPercentLabel0.setText("T " + mixer.redPercentValue0 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4) != 0)
					mixer.greenPercentValue0 = Math
							.round(100 * ((float) mixer.greenValue0) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4));
				else
					mixer.greenPercentValue0 = 0;
				mixer.greenPercentLabel0.setText("T " + mixer.greenPercentValue0 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4) != 0)
					mixer.bluePercentValue0 = Math.round(100 * ((float) mixer.blueValue0)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4));
				else
					mixer.bluePercentValue0 = 0;
				mixer.bluePercentLabel0.setText("T " + mixer.bluePercentValue0 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4) != 0)
					mixer.redPercentValue1 = Math.round(100 * ((float) mixer.redValue1)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4));
				else
					mixer.redPercentValue1 = 0;
				mixer.redPercentLabel1.setText("T " + mixer.redPercentValue1 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4) != 0)
					mixer.greenPercentValue1 = Math
							.round(100 * ((float) mixer.greenValue1) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4));
				else
					mixer.greenPercentValue1 = 0;
				mixer.greenPercentLabel1.setText("T " + mixer.greenPercentValue1 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4) != 0)
					mixer.bluePercentValue1 = Math.round(100 * ((float) mixer.blueValue1)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4));
				else
					mixer.bluePercentValue1 = 0;
				mixer.bluePercentLabel1.setText("T " + mixer.bluePercentValue1 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4) != 0)
					mixer.redPercentValue2 = Math.round(100 * ((float) mixer.redValue2)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4));
				else
					mixer.redPercentValue2 = 0;
				mixer.redPercentLabel2.setText("T " + mixer.redPercentValue2 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4) != 0)
					mixer.greenPercentValue2 = Math
							.round(100 * ((float) mixer.greenValue2) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4));
				else
					mixer.greenPercentValue2 = 0;
				mixer.greenPercentLabel2.setText("T " + mixer.greenPercentValue2 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4) != 0)
					mixer.bluePercentValue2 = Math.round(100 * ((float) mixer.blueValue2)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4));
				else
					mixer.bluePercentValue2 = 0;
				mixer.bluePercentLabel2.setText("T " + mixer.bluePercentValue2 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4) != 0)
					mixer.redPercentValue3 = Math.round(100 * ((float) mixer.redValue3)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4));
				else
					mixer.redPercentValue3 = 0;
				mixer.redPercentLabel3.setText("T " + mixer.redPercentValue3 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4) != 0)
					mixer.greenPercentValue3 = Math
							.round(100 * ((float) mixer.greenValue3) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4));
				else
					mixer.greenPercentValue3 = 0;
				mixer.greenPercentLabel3.setText("T " + mixer.greenPercentValue3 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4) != 0)
					mixer.bluePercentValue3 = Math.round(100 * ((float) mixer.blueValue3)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4));
				else
					mixer.bluePercentValue3 = 0;
				mixer.bluePercentLabel3.setText("T " + mixer.bluePercentValue3 + " % ");

				// Index 4 gets its share only with five or six channels.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4) != 0)
					mixer.redPercentValue4 = Math.round(100 * ((float) mixer.redValue4)
							/ ((float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4));
				else
					mixer.redPercentValue4 = 0;
				mixer.redPercentLabel4.setText("T " + mixer.redPercentValue4 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4) != 0)
					mixer.greenPercentValue4 = Math
							.round(100 * ((float) mixer.greenValue4) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4));
				else
					mixer.greenPercentValue4 = 0;
				mixer.greenPercentLabel4.setText("T " + mixer.greenPercentValue4 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4) != 0)
					mixer.bluePercentValue4 = Math.round(100 * ((float) mixer.blueValue4)
							/ ((float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4));
				else
					mixer.bluePercentValue4 = 0;
				mixer.bluePercentLabel4.setText("T " + mixer.bluePercentValue4 + " % ");

				// Это и есть максимальное значение яркости
				int lumMax = mixer.lumValue0;
				// Example: luminance 0, 0, 50, 0 and 0 give lumMax 50 and sum 50, so index 2 gets
				// 50 * 50 / 50 = 50 and every other index gets 0.
				if (mixer.lumValue1 > lumMax)
					lumMax = mixer.lumValue1;
				if (mixer.lumValue2 > lumMax)
					lumMax = mixer.lumValue2;
				if (mixer.lumValue3 > lumMax)
					lumMax = mixer.lumValue3;
				if (mixer.lumValue4 > lumMax)
					lumMax = mixer.lumValue4;
				// With every luminance value at 0, the sum is 0 and all five percents fall back to
				// 0 rather than dividing by zero; lumMax is then 0 as well.
				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4) != 0)
					mixer.lumPercentValue0 = Math.round((float) lumMax * (mixer.lumValue0) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4));
				else
					mixer.lumPercentValue0 = 0;
				mixer.lumPercentLabel0.setText("L " + mixer.lumPercentValue0 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4) != 0)
					mixer.lumPercentValue1 = Math.round((float) lumMax * (mixer.lumValue1) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4));
				else
					mixer.lumPercentValue1 = 0;
				mixer.lumPercentLabel1.setText("L " + mixer.lumPercentValue1 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4) != 0)
					mixer.lumPercentValue2 = Math.round((float) lumMax * (mixer.lumValue2) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4));
				else
					mixer.lumPercentValue2 = 0;
				mixer.lumPercentLabel2.setText("L " + mixer.lumPercentValue2 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4) != 0)
					mixer.lumPercentValue3 = Math.round((float) lumMax * (mixer.lumValue3) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4));
				else
					mixer.lumPercentValue3 = 0;
				mixer.lumPercentLabel3.setText("L " + mixer.lumPercentValue3 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4) != 0)
					mixer.lumPercentValue4 = Math.round((float) lumMax * (mixer.lumValue4) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4));
				else
					mixer.lumPercentValue4 = 0;
				mixer.lumPercentLabel4.setText("L " + mixer.lumPercentValue4 + " %");
			}

			// Six mixers - 6 channels
			else if (channels == 6) {

				// Six channels is the largest count handled, and it uses indexes 0 to 5. A larger
				// selection matches no branch, so the labels keep their previous text.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4
						+ mixer.redValue5) != 0)
					mixer.redPercentValue0 = Math
							.round(100 * ((float) mixer.redValue0) / ((float) mixer.redValue0 + mixer.redValue1
									+ mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5));
				else
					mixer.redPercentValue0 = 0;
				mixer.redPercentLabel0.setText("T " + mixer.redPercentValue0 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4
						+ mixer.greenValue5) != 0)
					mixer.greenPercentValue0 = Math
							.round(100 * ((float) mixer.greenValue0) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5));
				else
					mixer.greenPercentValue0 = 0;
				mixer.greenPercentLabel0.setText("T " + mixer.greenPercentValue0 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4
						+ mixer.blueValue5) != 0)
					mixer.bluePercentValue0 = Math
							.round(100 * ((float) mixer.blueValue0) / ((float) mixer.blueValue0 + mixer.blueValue1
									+ mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5));
				else
					mixer.bluePercentValue0 = 0;
				mixer.bluePercentLabel0.setText("T " + mixer.bluePercentValue0 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4
						+ mixer.redValue5) != 0)
					mixer.redPercentValue1 = Math
							.round(100 * ((float) mixer.redValue1) / ((float) mixer.redValue0 + mixer.redValue1
									+ mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5));
				else
					mixer.redPercentValue1 = 0;
				mixer.redPercentLabel1.setText("T " + mixer.redPercentValue1 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4
						+ mixer.greenValue5) != 0)
					mixer.greenPercentValue1 = Math
							.round(100 * ((float) mixer.greenValue1) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5));
				else
					mixer.greenPercentValue1 = 0;
				mixer.greenPercentLabel1.setText("T " + mixer.greenPercentValue1 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4
						+ mixer.blueValue5) != 0)
					mixer.bluePercentValue1 = Math
							.round(100 * ((float) mixer.blueValue1) / ((float) mixer.blueValue0 + mixer.blueValue1
									+ mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5));
				else
					mixer.bluePercentValue1 = 0;
				mixer.bluePercentLabel1.setText("T " + mixer.bluePercentValue1 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4
						+ mixer.redValue5) != 0)
					mixer.redPercentValue2 = Math
							.round(100 * ((float) mixer.redValue2) / ((float) mixer.redValue0 + mixer.redValue1
									+ mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5));
				else
					mixer.redPercentValue2 = 0;
				mixer.redPercentLabel2.setText("T " + mixer.redPercentValue2 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4
						+ mixer.greenValue5) != 0)
					mixer.greenPercentValue2 = Math
							.round(100 * ((float) mixer.greenValue2) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5));
				else
					mixer.greenPercentValue2 = 0;
				mixer.greenPercentLabel2.setText("T " + mixer.greenPercentValue2 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4
						+ mixer.blueValue5) != 0)
					mixer.bluePercentValue2 = Math
							.round(100 * ((float) mixer.blueValue2) / ((float) mixer.blueValue0 + mixer.blueValue1
									+ mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5));
				else
					mixer.bluePercentValue2 = 0;
				mixer.bluePercentLabel2.setText("T " + mixer.bluePercentValue2 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4
						+ mixer.redValue5) != 0)
					mixer.redPercentValue3 = Math
							.round(100 * ((float) mixer.redValue3) / ((float) mixer.redValue0 + mixer.redValue1
									+ mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5));
				else
					mixer.redPercentValue3 = 0;
				mixer.redPercentLabel3.setText("T " + mixer.redPercentValue3 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4
						+ mixer.greenValue5) != 0)
					mixer.greenPercentValue3 = Math
							.round(100 * ((float) mixer.greenValue3) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5));
				else
					mixer.greenPercentValue3 = 0;
				mixer.greenPercentLabel3.setText("T " + mixer.greenPercentValue3 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4
						+ mixer.blueValue5) != 0)
					mixer.bluePercentValue3 = Math
							.round(100 * ((float) mixer.blueValue3) / ((float) mixer.blueValue0 + mixer.blueValue1
									+ mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5));
				else
					mixer.bluePercentValue3 = 0;
				mixer.bluePercentLabel3.setText("T " + mixer.bluePercentValue3 + " % ");

				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4
						+ mixer.redValue5) != 0)
					mixer.redPercentValue4 = Math
							.round(100 * ((float) mixer.redValue4) / ((float) mixer.redValue0 + mixer.redValue1
									+ mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5));
				else
					mixer.redPercentValue4 = 0;
				mixer.redPercentLabel4.setText("T " + mixer.redPercentValue4 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4
						+ mixer.greenValue5) != 0)
					mixer.greenPercentValue4 = Math
							.round(100 * ((float) mixer.greenValue4) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5));
				else
					mixer.greenPercentValue4 = 0;
				mixer.greenPercentLabel4.setText("T " + mixer.greenPercentValue4 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4
						+ mixer.blueValue5) != 0)
					mixer.bluePercentValue4 = Math
							.round(100 * ((float) mixer.blueValue4) / ((float) mixer.blueValue0 + mixer.blueValue1
									+ mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5));
				else
					mixer.bluePercentValue4 = 0;
				mixer.bluePercentLabel4.setText("T " + mixer.bluePercentValue4 + " % ");

				// Index 5 gets a share only in this branch. Example: red values 0, 0, 0, 0, 0 and
				// 5 give 100 * 5 / 5 = 100 for index 5 and 0 for the others.
				if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4
						+ mixer.redValue5) != 0)
					mixer.redPercentValue5 = Math
							.round(100 * ((float) mixer.redValue5) / ((float) mixer.redValue0 + mixer.redValue1
									+ mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5));
				else
					mixer.redPercentValue5 = 0;
				mixer.redPercentLabel5.setText("T " + mixer.redPercentValue5 + " % ");
				if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4
						+ mixer.greenValue5) != 0)
					mixer.greenPercentValue5 = Math
							.round(100 * ((float) mixer.greenValue5) / ((float) mixer.greenValue0 + mixer.greenValue1
									+ mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5));
				else
					mixer.greenPercentValue5 = 0;
				mixer.greenPercentLabel5.setText("T " + mixer.greenPercentValue5 + " % ");
				if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4
						+ mixer.blueValue5) != 0)
					mixer.bluePercentValue5 = Math
							.round(100 * ((float) mixer.blueValue5) / ((float) mixer.blueValue0 + mixer.blueValue1
									+ mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5));
				else
					mixer.bluePercentValue5 = 0;
				mixer.bluePercentLabel5.setText("T " + mixer.bluePercentValue5 + " % ");

				// Определяем максимальное значение яркости
				int lumMax = mixer.lumValue0;
				// Five comparisons reduce six luminance values to their largest. lumMax is
				// recalculated on every release, so it drops when the largest slider is lowered.
				if (mixer.lumValue1 > lumMax)
					lumMax = mixer.lumValue1;
				if (mixer.lumValue2 > lumMax)
					lumMax = mixer.lumValue2;
				if (mixer.lumValue3 > lumMax)
					lumMax = mixer.lumValue3;
				if (mixer.lumValue4 > lumMax)
					lumMax = mixer.lumValue4;
				if (mixer.lumValue5 > lumMax)
					lumMax = mixer.lumValue5;
				// Example with six channels: luminance 10, 10, 10, 10, 10 and 50 give lumMax 50
				// and sum 100. Indexes 0 to 4 get 50 * 10 / 100 = 5 each and index 5 gets 25,
				// totalling 50.
				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4
						+ mixer.lumValue5) != 0)
					mixer.lumPercentValue0 = Math.round((float) lumMax * (mixer.lumValue0) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4 + mixer.lumValue5));
				else
					mixer.lumPercentValue0 = 0;
				mixer.lumPercentLabel0.setText("L " + mixer.lumPercentValue0 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4
						+ mixer.lumValue5) != 0)
					mixer.lumPercentValue1 = Math.round((float) lumMax * (mixer.lumValue1) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4 + mixer.lumValue5));
				else
					mixer.lumPercentValue1 = 0;
				mixer.lumPercentLabel1.setText("L " + mixer.lumPercentValue1 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4
						+ mixer.lumValue5) != 0)
					mixer.lumPercentValue2 = Math.round((float) lumMax * (mixer.lumValue2) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4 + mixer.lumValue5));
				else
					mixer.lumPercentValue2 = 0;
				mixer.lumPercentLabel2.setText("L " + mixer.lumPercentValue2 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4
						+ mixer.lumValue5) != 0)
					mixer.lumPercentValue3 = Math.round((float) lumMax * (mixer.lumValue3) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4 + mixer.lumValue5));
				else
					mixer.lumPercentValue3 = 0;
				mixer.lumPercentLabel3.setText("L " + mixer.lumPercentValue3 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4
						+ mixer.lumValue5) != 0)
					mixer.lumPercentValue4 = Math.round((float) lumMax * (mixer.lumValue4) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4 + mixer.lumValue5));
				else
					mixer.lumPercentValue4 = 0;
				mixer.lumPercentLabel4.setText("L " + mixer.lumPercentValue4 + " %");

				if ((mixer.lumValue0 + mixer.lumValue1 + mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4
						+ mixer.lumValue5) != 0)
					mixer.lumPercentValue5 = Math.round((float) lumMax * (mixer.lumValue5) / ((float) mixer.lumValue0 + mixer.lumValue1
							+ mixer.lumValue2 + mixer.lumValue3 + mixer.lumValue4 + mixer.lumValue5));
				else
					mixer.lumPercentValue5 = 0;
				// After this branch the method returns with no result; the panel's fields and
				// labels are the only outputs of an event.
				mixer.lumPercentLabel5.setText("L " + mixer.lumPercentValue5 + " %");
			}
		}
	}
}
