package unnamed;

import java.awt.color.ColorSpace;

/**
 * Names the colour space family of a java.awt.color.ColorSpace type, for the image details.
 */
public class ColorSpaceNames {

	/** Returns the family name of a ColorSpace.TYPE_* value, for example "RGB" for TYPE_RGB. */
	public String nameOf(int type) {
		switch (type) {
		case ColorSpace.TYPE_XYZ: return "XYZ";
		case ColorSpace.TYPE_Lab: return "Lab";
		case ColorSpace.TYPE_Luv: return "Luv";
		case ColorSpace.TYPE_YCbCr: return "YCbCr";
		case ColorSpace.TYPE_Yxy: return "Yxy";
		case ColorSpace.TYPE_RGB: return "RGB";
		case ColorSpace.TYPE_GRAY: return "GRAY";
		case ColorSpace.TYPE_HSV: return "HSV";
		case ColorSpace.TYPE_HLS: return "HLS";
		case ColorSpace.TYPE_CMYK: return "CMYK";
		case ColorSpace.TYPE_CMY: return "CMY";
		default:
			// TYPE_2CLR (12) to TYPE_FCLR (25) are generic spaces of 2 to 15 components.
			if (type >= ColorSpace.TYPE_2CLR && type <= ColorSpace.TYPE_FCLR) {
				// For example, TYPE_5CLR (15) gives 15 - 12 + 2 = 5, that is "5CLR".
				return (type - ColorSpace.TYPE_2CLR + 2) + "CLR";
			}
			// Any value outside the ColorSpace types, negative ones included, ends here.
			return "unknown";
		}
	}

	/** The same as nameOf. */
	public String getName(int type) {
		// Delegates to nameOf, so both methods always give the same name.
		return nameOf(type);
	}
}
