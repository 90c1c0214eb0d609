/*
 * Immutable ABCD result: two mask images, four integer part scores, a separate total, six colour
 * flags and five structure flags. All values are fixed by the constructor and returned as stored.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import java.awt.image.BufferedImage;

/**
 * The ABCD score of a naevus with its masks, the colours found in it and its structures.
 */
public class ImageAnalyserABCDScore {

	/**
	 * The same object passed to the constructor, not a copy, so changes to the image show through
	 * this getter.
	 */
	private final BufferedImage abcdScoreImage;

	/**
	 * The colour mask, held by reference like the score mask.
	 */
	private final BufferedImage colorImage;

	/**
	 * Each part score is an int. The total is a separate double and is not computed from the parts
	 * here.
	 */
	private final int scoreA;

	private final int scoreB;

	private final int scoreC;

	private final int scoreD;

	private final double scoreTotal;

	/**
	 * Six colour flags, one for each ABCD_Colors constant, in the same order as that enum.
	 */
	private final boolean red;

	private final boolean black;

	private final boolean white;

	private final boolean lightBrown;

	private final boolean darkBrown;

	private final boolean blueGray;

	/**
	 * Structure flags, independent of the colour flags.
	 */
	private final boolean pigNet;

	private final boolean dots;

	private final boolean globules;

	private final boolean streaks;

	private final boolean homogeneousArea;

	/**
	 * Arguments follow the field order: masks, four scores, total, six colours, then five
	 * structures. With eleven booleans in a row, two swapped flags still compile, so match them by
	 * position carefully.
	 */
	public ImageAnalyserABCDScore(BufferedImage abcdScoreImage, BufferedImage colorImage, int scoreA, int scoreB, int scoreC, int scoreD,
			double scoreTotal, boolean red, boolean black, boolean white, boolean lightBrown, boolean darkBrown, boolean blueGray,
			boolean pigNet, boolean dots, boolean globules, boolean streaks, boolean homogeneousArea) {

		this.abcdScoreImage = abcdScoreImage;
		this.colorImage = colorImage;
		this.scoreA = scoreA;
		this.scoreB = scoreB;
		this.scoreC = scoreC;
		this.scoreD = scoreD;
		this.scoreTotal = scoreTotal;
		this.red = red;
		this.black = black;
		this.white = white;
		this.lightBrown = lightBrown;
		this.darkBrown = darkBrown;
		this.blueGray = blueGray;
		this.pigNet = pigNet;
		this.dots = dots;
		this.globules = globules;
		this.streaks = streaks;
		this.homogeneousArea = homogeneousArea;

	}

	public BufferedImage getABCDScoreImage() {

		return abcdScoreImage;

	}

	public BufferedImage getColorImage() {

		return colorImage;

	}

	public int getScoreA() {

		return scoreA;

	}

	public int getScoreB() {

		return scoreB;

	}

	public int getScoreC() {

		return scoreC;

	}

	public int getScoreD() {

		return scoreD;

	}

	public double getScoreTotal() {

		return scoreTotal;

	}

	public boolean hasRed() {

		return red;

	}

	public boolean hasBlack() {

		return black;

	}

	public boolean hasWhite() {

		return white;

	}

	public boolean hasLightBrown() {

		return lightBrown;

	}

	public boolean hasDarkBrown() {

		return darkBrown;

	}

	public boolean hasBlueGray() {

		return blueGray;

	}

	public boolean hasPigNet() {

		return pigNet;

	}

	public boolean hasDots() {

		return dots;

	}

	public boolean hasGlobules() {

		return globules;

	}

	public boolean hasStreaks() {

		return streaks;

	}

	public boolean hasHomogeneousArea() {

		return homogeneousArea;

	}

}
