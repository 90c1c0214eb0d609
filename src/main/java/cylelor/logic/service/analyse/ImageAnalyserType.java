/*
 * The kinds an analyser reports from getType; only the ABCD scorer kind exists.
 */
package cylelor.logic.service.analyse;

public enum ImageAnalyserType {

	DERMA_ABCD_SCORER

}
