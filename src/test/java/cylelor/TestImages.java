/*
 * Test helpers that draw a synthetic lesion image and persist it as a PNG patient image, whose
 * file is written by CubeFileService.
 */
package cylelor;

import cylelor.logic.service.image.CubeFileService;
import cylelor.model.image.ImageType;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;

/**
 * Draws the test images and stores them as patient images.
 */
public final class TestImages {

	private TestImages() {
	}

	/** A 200x160 image of skin with a dark brown disc of radius r around (x, y); radius 0 leaves it blank. */
	public static BufferedImage disc(int x, int y, int r) {
		BufferedImage image = new BufferedImage(200, 160, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(225, 180, 160));
		// Fills the whole 200 by 160 canvas with the skin colour first, so every pixel is opaque
		// before the disc is drawn.
		g.fillRect(0, 0, 200, 160);
		g.setColor(new Color(90, 55, 30));
		// The bounding box is centred on (x, y); for disc(100, 80, 30) it spans x 70 to 130 and y
		// 50 to 110.
		g.fillOval(x - r, y - r, 2 * r, 2 * r);
		g.dispose();
		return image;
	}

	/** Stores the image as a PNG patient image of the group, which may be null. */
	public static PatientImage store(EntityManager entityManager, CubeFileService cubeFileService, ImageGroup group, BufferedImage image)
			throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes the image to PNG bytes in memory, which become the stored file and match the PNG
		// type set below.
		ImageIO.write(image, "png", png);
		PatientImage patientImage = new PatientImage();
		patientImage.setImageGroup(group);
		patientImage.setWidth(image.getWidth());
		patientImage.setHeight(image.getHeight());
		patientImage.setImageType(ImageType.PNG);
		patientImage.setFile(cubeFileService.createNewCubeFile(png.toByteArray(), "image/png"));
		// Persists through the caller's entity manager, so the caller needs an active transaction,
		// which the transactional tests provide.
		entityManager.persist(patientImage);
		return patientImage;
	}

}
