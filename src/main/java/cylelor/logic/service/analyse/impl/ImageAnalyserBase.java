/*
 * Base for analysers that each work on a single image. A subclass supplies its id, name, version,
 * description, test flag and kind through the abstract getters, and does its own work in
 * afterInit.
 */
package cylelor.logic.service.analyse.impl;

import cylelor.logic.service.analyse.ImageAnalyserType;
import cylelor.repository.image.Imageable;

import java.io.InputStream;
import java.util.UUID;

/**
 * An analyser of one image: init hands it the image and its stream, then afterInit reads them.
 */
public abstract class ImageAnalyserBase {

	private Imageable image;

	private InputStream inputStream;

	public void init(Imageable image, InputStream inputStream) throws Exception {

		// Both fields are stored before afterInit runs, so the subclass can read them through the
		// getters inside it. If afterInit throws, they stay set.
		this.image = image;
		this.inputStream = inputStream;

		// Nothing here closes the stream.
		afterInit();

	}

	public Imageable getImage() {

		return image;

	}

	public InputStream getInputStream() {

		return inputStream;

	}

	public abstract UUID getId();

	public abstract String getName();

	public abstract String getVersion();

	public abstract String getDescription();

	public abstract boolean isTestImplementation();

	public abstract ImageAnalyserType getType();

	public abstract void afterInit() throws Exception;

}
