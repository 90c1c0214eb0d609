/*
 * Contract for alignment analysers: like ImageAnalyserDataProvider, but instead of results for its
 * own image it returns an alignment for a second image.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.repository.image.Imageable;

import java.io.InputStream;
import java.util.UUID;

/**
 * An analyser that aligns a second image against the one it was given in init.
 */
public interface ImageAlignmentDataProvider {

	void init(Imageable image, InputStream inputStream) throws Exception;

	UUID getId();

	String getName();

	String getVersion();

	/**
	 * Call only after init; the image and stream passed here belong to the second image.
	 */
	ImageAlignmentData getAlignment(Imageable image, InputStream inputStream) throws Exception;

}
