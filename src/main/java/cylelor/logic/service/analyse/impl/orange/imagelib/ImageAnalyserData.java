/*
 * Read view of one analyser's results: edge mask, measurements and ABCD score, each tied back to
 * the analyser that produced them.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.impl.ImageAnalyserBase;

import java.awt.image.BufferedImage;

public interface ImageAnalyserData {

	ImageAnalyserBase getAnalyser();

	BufferedImage getEdgeImage();

	ImageAnalyserDimensions getDimensions();

	ImageAnalyserABCDScore getABCDScore();

}
