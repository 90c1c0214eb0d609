/*
 * Read view of an alignment result: rotation angle, scale and shift tx, ty, plus the analyser that
 * produced it.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.impl.ImageAnalyserBase;

public interface ImageAlignmentData {

	ImageAnalyserBase getAnalyser();

	double getAngle();

	double getScale();

	double getTx();

	double getTy();

}
