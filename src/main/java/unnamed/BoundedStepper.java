package unnamed;

/**
 * Shifts the second component of a converted colour by step * limit and keeps
 * it within [0, limit].
 */
public class BoundedStepper {

    /**
     * With limit 1 and step 0.1, a second component of 0.95 becomes 1.05 and is clamped to 1.
     */
    public static double[] advanceClamped(double[] rgbIn, double step, double limit) {
        double[] hcy = ColorSpaceMatrices.rgbToHcy(rgbIn);
        hcy[1] = clampToRange(hcy[1] + step * limit, limit);
        double[] rgb = HcyColorConverter.hcyToRgb(hcy, limit);

        hcy = null;
        return rgb;
    }

    /**
     * Values above the ceiling become the ceiling and negative values become 0.
     */
    private static double clampToRange(double lightness, double ceiling) {
        return lightness > ceiling
                ? ceiling
                : lightness < 0.0 ? 0.0 : lightness;
    }
}
