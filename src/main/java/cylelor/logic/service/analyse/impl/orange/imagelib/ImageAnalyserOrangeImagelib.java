/*
 * Scores images and aligns image pairs by delegating to an Imagelib client. afterInit decodes the
 * input image once into ARGB and keeps its RGBA bytes and size, which every request then sends.
 * Edge mask, dimensions and ABCD score are cached in fields. A full analysis fills all three in
 * one call, while each protected getter requests only its own part when it is still empty. Because
 * this cached state belongs to one image, the prototype scope matters: each bean lookup yields a
 * fresh instance.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.ImageAnalyserType;
import cylelor.logic.service.analyse.impl.ImageAnalyserBase;
import cylelor.logic.service.analyse.impl.orange.imagelib.worker.ImagelibClient;
import cylelor.logic.service.analyse.impl.orange.imagelib.worker.ImagelibRequest;
import cylelor.logic.service.analyse.impl.orange.imagelib.worker.ImagelibResponse;
import cylelor.repository.image.Imageable;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ImageAnalyserOrangeImagelib extends ImageAnalyserBase implements ImageAnalyserDataProvider, ImageAlignmentDataProvider {

	/**
	 * Cached when the version query throws, so that failure is not retried. A missing client
	 * returns it without caching.
	 */
	private static final String VERSION_UNKNOWN = "Analyser version unknown or not running";
	
	@Autowired
	private BeanFactory beanFactory;

	@Autowired
	private ImagelibClient imagelibClient;

	private String version;

	/**
	 * Four bytes per pixel in R, G, B, A order, so a 2x3 image gives 24 bytes.
	 */
	private byte[] in_image;
	private int width;
	private int height;

	private ImageAnalyserData analyseData;

	private BufferedImage edgeImage;
	private ImageAnalyserDimensions analyseDimensions;
	private ImageAnalyserABCDScore abcdScore;
	
	@Override
	public void afterInit() throws Exception {
		
		// ImageIO.read returns null for an undecodable stream, which makes checkAlpha throw. The
		// conversion guarantees four bands for the byte layout.
		BufferedImage bi = checkAlpha(ImageIO.read(getInputStream()));
		this.height = bi.getHeight();
		this.width = bi.getWidth();
		
		this.in_image = convertImageToRGBA8(bi);
		
	}

	@Override
	public UUID getId() {

		return UUID.fromString("0ea4543d-76c3-44a8-a14e-486d553fb5f2");

	}

	@Override
	public String getName() {
		
		return "Examplesoft ABCD-Scoring";
				
	}
	
	@Override
	public String getVersion() {
		
		// The version is fetched lazily once and then reused for this instance.
		if (version == null) {
			
			if (imagelibClient == null) {
				
				return VERSION_UNKNOWN;
				
			}
			
			try {
				
				version = imagelibClient.getVersion();
				
			} catch (RuntimeException e) {
				
				version = VERSION_UNKNOWN;
				
			}
			
		}
		
		return version;
		
	}

	@Override
	public String getDescription() {
		
		return "Examplesoft ABCD-Scoring algorithm - test version";
				
	}

	@Override
	public boolean isTestImplementation() {
		
		return true;
		
	}
	
	@Override
	public ImageAnalyserType getType() {

		return ImageAnalyserType.DERMA_ABCD_SCORER;
		
	}

	@Override
	public ImageAnalyserData getAnalyseResults() throws Exception {

		if (analyseData == null) {
			
			analyseData = beanFactory.getBean(ImageAnalyserDataOrangeImagelib.class, this);

			// One request yields edge mask, dimensions and ABCD score together. A non-zero error
			// code throws before any of them are set.
			final ImagelibResponse response =
					imagelibClient.call(getCrashKey(), ImagelibRequest.fullAnalysis(getInputImage(), width, height));

			if (response.errorCode != 0) {

				throw new IllegalStateException("Imagelib full analysis failed with error code " + response.errorCode);

			}

			setEdgeImage(response.edgeMask);
			setAnalyseDimensions(response.analysisBasic);
			setABCDScoreResult(response.abcdMask, response.colorMask, response.abcdScore);

		}
		
		return analyseData;

	}
	
	@Override
	public ImageAlignmentData getAlignment(Imageable image, InputStream inputStream) throws Exception {
		
		BufferedImage bi = checkAlpha(ImageIO.read(inputStream));
		byte[] in_image2 = convertImageToRGBA8(bi);
		
		// The request key joins this image's id and the other image's id with "|". The second
		// image is sent with its own size, which may differ from the first.
		ImagelibResponse response = imagelibClient.call(getCrashKey() + "|" + image.getId(), ImagelibRequest.alignNaevi(in_image, width, height, in_image2, bi.getWidth(), bi.getHeight()));
		
		if (response.errorCode == 0) {
			
			ImagelibResponse.AffineTransformResult out_transform = response.affineTransform;
			
			// Rounded half-even to 8 decimal places, e.g. 1.23456789012 becomes 1.23456789.
			double angle = roundDouble(out_transform.angle, 8);
			double scale = roundDouble(out_transform.scale, 8);
			double tx = roundDouble(out_transform.tx, 8);
			double ty = roundDouble(out_transform.ty, 8);
			
			return beanFactory.getBean(ImageAlignmentDataOrangeImagelib.class, this, angle, scale, tx, ty);
			
		}
		
		// A non-zero error code gives null, which the caller logs as having no result.
		return null;
		
	}

	protected BufferedImage getEdgeImage() {

		if (edgeImage == null) {

			ImagelibResponse response =
					imagelibClient.call(getCrashKey(), ImagelibRequest.segmentNaevus(getInputImage(), getWidth(), getHeight()));
			
			setEdgeImage(response.edgeMask);

		}

		return edgeImage;

	}

	protected ImageAnalyserDimensions getDimensions() {

		if (analyseDimensions == null) {

			final ImagelibResponse response =
					imagelibClient.call(getCrashKey(), ImagelibRequest.basicAnalysis(getInputImage(), getWidth(), getHeight()));

			// On a non-zero error code the field stays null, so this returns null and a later call
			// sends the request again.
			if (response.errorCode == 0) {

				setAnalyseDimensions(response.analysisBasic);

			}

		}

		return analyseDimensions;

	}

	protected ImageAnalyserABCDScore getABCDScore() {

		if (abcdScore == null) {

			final ImagelibResponse response =
					imagelibClient.call(getCrashKey(), ImagelibRequest.abcdScore(getInputImage(), getWidth(), getHeight()));

			if (response.errorCode == 0) {

				setABCDScoreResult(response.abcdMask, response.colorMask, response.abcdScore);

			}

		}

		return abcdScore;

	}

	private String getCrashKey() {

		return String.valueOf(getImage().getId());

	}

	private byte[] getInputImage() {

		return in_image;

	}

	private int getWidth() {

		return width;

	}

	private int getHeight() {

		return height;

	}
	
	// Returns the image unchanged if it is already ARGB, otherwise an ARGB copy of it
	private BufferedImage checkAlpha(BufferedImage bufferedImage) {
		
		if (bufferedImage.getType() == BufferedImage.TYPE_INT_ARGB) {
			
			return bufferedImage;
			
		}
		
		BufferedImage bi = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		// getRGB returns each pixel in default ARGB form, converting any source type and supplying
		// opaque alpha (255) where the source has none.
		for (int y = 0; y < bufferedImage.getHeight(); y++) {

			for (int x = 0; x < bufferedImage.getWidth(); x++) {

				int argb = bufferedImage.getRGB(x, y);

				bi.setRGB(x, y, argb);

			}

		}

		return bi;
		
	}

	private byte[] convertImageToRGBA8(BufferedImage bi) {

		// A TYPE_INT_ARGB raster has four bands, so tmp holds width*height*4 samples from 0 to
		// 255. Narrowing stores, for example, 200 as -56.
		final int[] tmp = bi.getRaster().getPixels(0, 0, bi.getWidth(), bi.getHeight(), (int[]) null);
		final byte[] out = new byte[tmp.length];

		for (int i = 0; i < tmp.length; i++) {

			out[i] = (byte) tmp[i];

		}

		return out;

	}

	/**
	 * Reverses the narrowing (-56 back to 200). The mask must supply width*height*4 samples for
	 * the first image's size, because the raster is built from this instance's width and height.
	 */
	private BufferedImage convertResultToImage(byte[] result) {

		final int[] output = new int[result.length];

		for (int i = 0; i < result.length; i++) {

			output[i] = Byte.toUnsignedInt(result[i]);

		}

		final BufferedImage bi = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
		final WritableRaster raster = bi.getRaster();

		raster.setPixels(0, 0, this.width, this.height, output);

		return bi;

	}

	private double roundDouble(double in, int scale) {

		// new BigDecimal(double) takes the exact binary value, so rounding applies to that exact
		// value, not to its decimal printout.
		return new BigDecimal(in).setScale(scale, RoundingMode.HALF_EVEN).doubleValue();

	}
	
	private void setEdgeImage(byte[] edge_mask) {

		this.edgeImage = convertResultToImage(edge_mask);

	}

	private void setAnalyseDimensions(ImagelibResponse.AnalysisBasicResult out_analysis) {

		// Area is labelled square millimetres; maximum diameter and scale are labelled
		// millimetres.
		this.analyseDimensions = new ImageAnalyserDimensions(out_analysis.area, "mm<sup>2</sup>", out_analysis.max_diameter, "mm", out_analysis.scale, "mm");

	}

	private void setABCDScoreResult(byte[] abcd_mask, byte[] color_mask, ImagelibResponse.AbcdScoreResult out_score) {

		this.abcdScore = new ImageAnalyserABCDScore(convertResultToImage(abcd_mask), convertResultToImage(color_mask),
				out_score.a, out_score.b, out_score.c, out_score.d, out_score.total, out_score.red, out_score.black,
				out_score.white, out_score.light_brown, out_score.dark_brown, out_score.blue_gray, out_score.pig_net,
				out_score.dots, out_score.globules, out_score.streaks, out_score.homogeneous_area);

	}

}
