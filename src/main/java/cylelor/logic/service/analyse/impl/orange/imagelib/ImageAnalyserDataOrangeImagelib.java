/*
 * Thin adapter that holds only the analyser and forwards every getter to it.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.impl.ImageAnalyserBase;

import java.awt.image.BufferedImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The results of one analyser, read from its cached Imagelib results.
 */
@Component
@Scope("prototype")
public class ImageAnalyserDataOrangeImagelib implements ImageAnalyserData {

	/**
	 * The only state. Nothing is copied at construction, so each getter returns whatever the
	 * analyser holds at the moment of the call.
	 */
	private final ImageAnalyserOrangeImagelib analyser;

	public ImageAnalyserDataOrangeImagelib(ImageAnalyserOrangeImagelib analyser) {

		this.analyser = analyser;

	}

	@Override
	public ImageAnalyserBase getAnalyser() {

		// Returns the concrete analyser typed as its ImageAnalyserBase supertype.
		return analyser;

	}

	@Override
	public BufferedImage getEdgeImage() {

		return analyser.getEdgeImage();

	}

	@Override
	public ImageAnalyserDimensions getDimensions() {

		return analyser.getDimensions();

	}

	@Override
	public ImageAnalyserABCDScore getABCDScore() {

		return analyser.getABCDScore();

	}

}
