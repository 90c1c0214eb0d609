/*
 * Encodes a BufferedImage with the first ImageIO writer registered for the format name, setting
 * explicit compression quality when that writer supports it.
 */
package cylelor.logic.tools.patientimage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.springframework.stereotype.Component;

@Component
public class ImageEncoder {

	/**
	 * Writes the image in the given format; quality 0-100 sets the compression quality where the
	 * format's writer has one.
	 */
	public void streamImage(BufferedImage image, OutputStream outputStream, String format, int quality) throws IOException {

		// next() throws NoSuchElementException for a format name that no installed writer handles.
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();

		try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputStream)) {

			ImageWriteParam param = writer.getDefaultWriteParam();

			if (param.canWriteCompressed()) {

				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// Quality is scaled to the 0 to 1 range, so 85 becomes 0.85f.
				param.setCompressionQuality(quality / 100f);

			}

			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);

		} finally {

			// The image stream is closed by try-with-resources before this runs, and the writer is
			// disposed even when writing fails.
			writer.dispose();

		}

	}

}
