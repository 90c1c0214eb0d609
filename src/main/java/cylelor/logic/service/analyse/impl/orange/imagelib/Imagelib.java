/*
 * Loads the native library once per instance and forwards each call unchanged, leaving the caller
 * to check the return code. JNA copies pixel data from Java byte arrays to native memory before
 * each call and back afterwards, so mask arrays come back filled in. Result structures are passed
 * by reference and read back automatically once the call returns.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * The JNA binding of the native library imagelib (libimagelib.so, found through jna.library.path).
 * Images and masks are RGBA, 4 bytes a pixel, row by row. Every call but build_number returns 0 on
 * success and an error code otherwise. Loaded only inside the worker JVM, so it needs nothing but
 * JNA.
 */
public class Imagelib {

	/**
	 * JNA binds each method to the native function with the same name, so renaming a method here
	 * breaks the lookup.
	 */
	private interface NativeImagelib extends Library {

		String build_number();

		/**
		 * edgeMask receives the segmentation. Like the image, it needs width*height*4 bytes, for
		 * example 1,228,800 for a 640x480 image.
		 */
		int dermaSegmentNaevus(byte[] image, byte[] edgeMask, int width, int height);

		int dermaGetBasicAnalysis(byte[] image, byte[] edgeMask, int width, int height, Analysis_basic outAnalysis);

		int dermaGetAbcdScore(byte[] image, byte[] abcdMask, byte[] colorMask, int width, int height, Abcd_score outScore);

		int dermaGetFullAnalysis(byte[] image, byte[] edgeMask, byte[] abcdMask, byte[] colorMask, int width, int height,
				Analysis_basic outAnalysis, Abcd_score outScore);

		int dermaAlignNaevi(byte[] image1, int width1, int height1, byte[] image2, int width2, int height2, Affine_transform outTransform);

	}

	/**
	 * The FieldOrder list, not the Java declaration order, sets the memory layout, and it must
	 * match the native struct field by field.
	 */
	@FieldOrder({ "area", "max_diameter", "scale" })
	public static class Analysis_basic extends Structure {

		public double area;
		public double max_diameter;
		public double scale;

	}

	/**
	 * total is a four-byte float, unlike the doubles in the other structs.
	 */
	@FieldOrder({ "a", "b", "c", "d", "total", "red", "black", "white", "light_brown", "dark_brown", "blue_gray", "pig_net", "dots",
			"globules", "streaks", "homogeneous_area" })
	public static class Abcd_score extends Structure {

		public int a;
		public int b;
		public int c;
		public int d;
		public float total;

		// Each flag is a native int
		public boolean red;
		public boolean black;
		public boolean white;
		public boolean light_brown;
		public boolean dark_brown;
		public boolean blue_gray;

		public boolean pig_net;
		public boolean dots;
		public boolean globules;
		public boolean streaks;

		public boolean homogeneous_area;

	}

	/**
	 * The native order here is angle, tx, ty, scale, which differs from the
	 * ImageAlignmentDataOrangeImagelib constructor order (angle, scale, tx, ty), so copy the
	 * fields by name.
	 */
	@FieldOrder({ "angle", "tx", "ty", "scale" })
	public static class Affine_transform extends Structure {

		public double angle;
		public double tx;
		public double ty;
		public double scale;

	}

	/**
	 * Native.load throws UnsatisfiedLinkError when the library cannot be found, so constructing an
	 * Imagelib fails at once rather than on the first call.
	 */
	private final NativeImagelib lib = Native.load("imagelib", NativeImagelib.class);

	/**
	 * JNA converts the returned C string into a Java String.
	 */
	public String build_number() {

		return lib.build_number();

	}

	public int dermaSegmentNaevus(byte[] image, byte[] edgeMask, int width, int height) {

		return lib.dermaSegmentNaevus(image, edgeMask, width, height);

	}

	public int dermaGetBasicAnalysis(byte[] image, byte[] edgeMask, int width, int height, Analysis_basic outAnalysis) {

		return lib.dermaGetBasicAnalysis(image, edgeMask, width, height, outAnalysis);

	}

	public int dermaGetAbcdScore(byte[] image, byte[] abcdMask, byte[] colorMask, int width, int height, Abcd_score outScore) {

		return lib.dermaGetAbcdScore(image, abcdMask, colorMask, width, height, outScore);

	}

	public int dermaGetFullAnalysis(byte[] image, byte[] edgeMask, byte[] abcdMask, byte[] colorMask, int width, int height,
			Analysis_basic outAnalysis, Abcd_score outScore) {

		return lib.dermaGetFullAnalysis(image, edgeMask, abcdMask, colorMask, width, height, outAnalysis, outScore);

	}

	/**
	 * The two images may differ in size, and each array must match its own width and height.
	 */
	public int dermaAlignNaevi(byte[] image1, int width1, int height1, byte[] image2, int width2, int height2, Affine_transform outTransform) {

		return lib.dermaAlignNaevi(image1, width1, height1, image2, width2, height2, outTransform);

	}

}
