/*
 * Loads the platform C library through JNA once, when the class is first used, and exposes only
 * its fflush.
 */
package cylelor.utils.nativeaccess;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * Access to the C library, through JNA only.
 */
public final class NativeHelper {

	private interface CLibrary extends Library {

		int fflush(Pointer stream);

	}

	private static final CLibrary C_LIBRARY = Native.load(Platform.C_LIBRARY_NAME, CLibrary.class);

	private NativeHelper() {
		// utility class
	}

	/** Flushes every output stream of the C library, so native output reaches the log now. */
	public static void flushOutputStream() {

		// Passing a null stream makes fflush flush every open output stream, so no stream handle
		// is needed.
		C_LIBRARY.fflush(null);

	}

}
