/*
 * Unchecked exception for a failed analysis, with or without a cause; being unchecked, it rolls
 * back a surrounding TransactionTemplate.
 */
package cylelor.logic.service.analyse;

public class ImageAnalysisFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImageAnalysisFailedException(String message) {
		super(message);
	}

	public ImageAnalysisFailedException(String message, Throwable cause) {
		super(message, cause);
	}

}
