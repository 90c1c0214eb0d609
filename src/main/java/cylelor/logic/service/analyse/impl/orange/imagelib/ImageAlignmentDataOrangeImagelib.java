/*
 * Immutable alignment result. All five values are fixed by the constructor and returned as given,
 * and the concrete analyser is exposed through its ImageAnalyserBase supertype.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.impl.ImageAnalyserBase;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ImageAlignmentDataOrangeImagelib implements ImageAlignmentData {

	/**
	 * Keeps the producing analyser, so a caller can read its id and version from the result.
	 */
	private final ImageAnalyserOrangeImagelib analyser;

	private final double angle;

	private final double scale;

	private final double tx;

	private final double ty;

	/**
	 * The parameter order is angle, scale, tx, ty, which differs from the native struct's order,
	 * so values must be passed by name rather than by position.
	 */
	public ImageAlignmentDataOrangeImagelib(ImageAnalyserOrangeImagelib analyser, double angle, double scale, double tx, double ty) {

		this.analyser = analyser;
		this.angle = angle;
		this.scale = scale;
		this.tx = tx;
		this.ty = ty;

	}

	@Override
	public ImageAnalyserBase getAnalyser() {

		return analyser;

	}

	@Override
	public double getAngle() {

		return angle;

	}

	@Override
	public double getScale() {

		return scale;

	}

	@Override
	public double getTx() {

		return tx;

	}

	@Override
	public double getTy() {

		return ty;

	}

}
