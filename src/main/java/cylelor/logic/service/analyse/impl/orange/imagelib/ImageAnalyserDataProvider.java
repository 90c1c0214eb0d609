/*
 * Contract for naevus analysers: first init with one image and its stream, then ask for the
 * results.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.repository.image.Imageable;

import java.io.InputStream;
import java.util.UUID;

/**
 * An analyser that measures and scores the naevus of one image.
 */
public interface ImageAnalyserDataProvider {

	void init(Imageable image, InputStream inputStream) throws Exception;

	UUID getId();

	String getName();

	String getVersion();

	/**
	 * Valid only after init has been called.
	 */
	ImageAnalyserData getAnalyseResults() throws Exception;

}
