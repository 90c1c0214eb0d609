/*
 * Immutable set of three measurements (area, maximum diameter and scale), each paired with a unit
 * string supplied by the caller. Nothing here converts between units.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

/**
 * The measurements of a naevus, each with its unit.
 */
public class ImageAnalyserDimensions {

	private final double area;

	private final String areaUnit;

	private final double maxDiameter;

	private final String maxDiameterUnit;

	/**
	 * The same six values are stored as columns of the Analysis entity.
	 */
	private final double scale;

	private final String scaleUnit;

	public ImageAnalyserDimensions(double area, String areaUnit, double maxDiameter, String maxDiameterUnit, double scale, String scaleUnit) {

		this.area = area;
		this.areaUnit = areaUnit;
		this.maxDiameter = maxDiameter;
		this.maxDiameterUnit = maxDiameterUnit;
		this.scale = scale;
		this.scaleUnit = scaleUnit;

	}

	public double getArea() {

		return area;

	}

	public String getAreaUnit() {

		return areaUnit;

	}

	public double getMaxDiameter() {

		return maxDiameter;

	}

	public String getMaxDiameterUnit() {

		return maxDiameterUnit;

	}

	public double getScale() {

		return scale;

	}

	public String getScaleUnit() {

		return scaleUnit;

	}

}
