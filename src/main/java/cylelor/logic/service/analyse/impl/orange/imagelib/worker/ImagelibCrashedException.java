package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

/** The native code has died or hung on the given input; {@link ImagelibClient} remembers the key of that input and won't run it again. */
public class ImagelibCrashedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Used without a cause when the key is already known to crash the worker.
     */
    public ImagelibCrashedException(String message) {
        super(message);
    }

    public ImagelibCrashedException(String message, Throwable cause) {
        super(message, cause);
    }
}
