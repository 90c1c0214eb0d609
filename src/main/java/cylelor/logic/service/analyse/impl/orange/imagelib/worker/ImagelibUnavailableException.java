package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

/** The worker process couldn't be started or reached; the input isn't marked as crashing. */
public class ImagelibUnavailableException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;

    /**
     * Also thrown after shutdown, and when a class location can't be put on the classpath.
     */
    public ImagelibUnavailableException(String message) {
        super(message);
    }

    public ImagelibUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
