/*
 * Boots the full Spring application from the command line and stores every given image file as a
 * patient image of one new image group. It then drives the analysis, alignment and feedback
 * services against those images. Each step is a job handed to run, which executes it in its own
 * transaction and prints one result line or one FAILED line, so an exception inside one job does
 * not stop the later ones. Storing comes first, because every later job reads the shared list of
 * stored images.
 */
import cylelor.CylelorApplication;
import cylelor.logic.service.analyse.impl.orange.imagelib.ImageAlignmentService;
import cylelor.logic.service.analyse.impl.orange.imagelib.ImageAnalyserFeedbackService;
import cylelor.logic.service.analyse.impl.orange.imagelib.ImageAnalyserService;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.analysis.Analysis;
import cylelor.model.analysis.AnalysisImage;
import cylelor.model.analysis.ImageAlignment;
import cylelor.model.employee.Employee;
import cylelor.model.image.ImageType;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.model.settings.OperatingSite;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The README's try: it does the part of the application's web layer, which is not in this
 * project, and runs every job on the image files given, each inside a transaction.
 */
public class ImagelibExample {

	/**
	 * Fixed analyser id, passed unchanged to both the alignment and the feedback jobs.
	 */
	private static final UUID ANALYSER_ID = UUID.fromString("0ea4543d-76c3-44a8-a14e-486d553fb5f2");

	/**
	 * Set once in main from the context's transaction manager and read by run, so run must not be
	 * called before that assignment.
	 */
	private static TransactionTemplate transaction;

	public static void main(String[] args) throws Exception {

		// At least two files are needed because the alignment jobs pair the first image with each
		// later one. With fewer, the program exits with status 2 before Spring starts.
		if (args.length < 2) {
			System.err.println("usage: ImagelibExample IMAGE IMAGE [IMAGE...]");
			System.exit(2);
		}

		// Try-with-resources closes the context after the last job. The extra argument hides
		// startup logging below warn.
		try (ConfigurableApplicationContext context = SpringApplication.run(CylelorApplication.class, "--logging.level.root=warn")) {

			transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
			EntityManager entityManager = context.getBean(EntityManager.class);
			CubeFileService cubeFileService = context.getBean(CubeFileService.class);
			ImageAnalyserService imageAnalyserService = context.getBean(ImageAnalyserService.class);
			ImageAlignmentService imageAlignmentService = context.getBean(ImageAlignmentService.class);
			ImageAnalyserFeedbackService imageAnalyserFeedbackService = context.getBean(ImageAnalyserFeedbackService.class);

			// The group and all its images are created in one job, so a failure on any file rolls
			// back the whole group. Cube files already written to disk are not removed by that
			// rollback.
			ImageGroup group = new ImageGroup();
			List<PatientImage> images = new ArrayList<>();
			run("store images", () -> {
				entityManager.persist(group);
				for (String file : args) {
					images.add(store(entityManager, cubeFileService, group, Files.readAllBytes(Path.of(file))));
				}
				return images.size() + " patient images of image group " + group.getId();
			});

			// Each image gets its own job, and all of them run before the two getImageAnalyses
			// lookups below.
			for (PatientImage image : images) {
				run("getOrCreateImageAnalyses(image " + image.getId() + ")", () -> describe(imageAnalyserService.getOrCreateImageAnalyses(image)));
			}
			run("getImageAnalyses(image " + images.get(0).getId() + ")", () -> describe(imageAnalyserService.getImageAnalyses(images.get(0))));
			run("getImageAnalyses(image group " + group.getId() + ")", () -> describe(imageAnalyserService.getImageAnalyses(group)));

			// subList(1, size) skips the first image, so with three files the pairs are position 0
			// with 1, then 0 with 2.
			for (PatientImage other : images.subList(1, images.size())) {
				run("getImageAlignment(image " + images.get(0).getId() + ", image " + other.getId() + ")", () -> {
					ImageAlignment alignment = imageAlignmentService.getImageAlignment(images.get(0), other, ANALYSER_ID);
					// A null alignment is printed as text instead of failing the job. Angle and
					// shifts get two decimals, scale gets four.
					return alignment == null ? "no alignment" : String.format("angle %.2f, scale %.4f, tx %.2f, ty %.2f",
							alignment.getAngle(), alignment.getScale(), alignment.getTx(), alignment.getTy());
				});
			}

			OperatingSite site = new OperatingSite();
			site.setName("Example site");
			Employee employee = new Employee();
			employee.setName("Example employee");
			employee.setOperatingSite(site);
			// The in-memory employee, never persisted here, becomes this thread's authenticated
			// principal with null credentials and stays set for the feedback job.
			SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(employee, null));
			run("sendImageAnalyserFeedback(image " + images.get(0).getId() + ")", () -> {
				imageAnalyserFeedbackService.sendImageAnalyserFeedback("Feedback from the example", images.get(0), ANALYSER_ID);
				return "mail sent";
			});

		}

	}

	/** Runs the job in a transaction and prints its result, or its error. */
	private static void run(String job, Callable<String> call) {
		try {
			System.out.println(job + ": " + transaction.execute(status -> {
				try {
					return call.call();
				} catch (Exception e) {
					// Checked exceptions are wrapped in a plain RuntimeException because the
					// callback cannot throw them, and TransactionTemplate rolls back on runtime
					// exceptions.
					throw new RuntimeException(e);
				}
			}));
		} catch (RuntimeException e) {
			// Only a wrapper of exactly RuntimeException is unwrapped. An IOException from the job
			// prints as itself, and a subclass such as ImageAnalysisFailedException prints
			// unchanged.
			Throwable error = e.getCause() != null && e.getClass() == RuntimeException.class ? e.getCause() : e;
			// Suppressed exceptions are appended, shown as [] when there are none.
			System.out.println(job + ": FAILED: " + error + Arrays.toString(error.getSuppressed()));
		}
	}

	/** Stores the file as a patient image of the group, with the size and type read from it. */
	private static PatientImage store(EntityManager entityManager, CubeFileService cubeFileService, ImageGroup group, byte[] data)
			throws Exception {
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			// next() throws NoSuchElementException when no installed reader recognises the bytes,
			// which fails the whole storing job.
			ImageReader reader = ImageIO.getImageReaders(input).next();
			reader.setInput(input);
			// The reader's format name drives both the MIME type and the image type. A name of png
			// gives image/png and ImageType.valueOf("PNG"), which throws IllegalArgumentException
			// if no such constant exists.
			String format = reader.getFormatName().toLowerCase();
			PatientImage image = new PatientImage();
			image.setImageGroup(group);
			image.setWidth(reader.getWidth(0));
			image.setHeight(reader.getHeight(0));
			image.setImageType(ImageType.valueOf(format.toUpperCase()));
			image.setFile(cubeFileService.createNewCubeFile(data, "image/" + format));
			entityManager.persist(image);
			return image;
		}
	}

	private static String describe(List<Analysis> analyses) {
		// Starts with the count and adds one line per analysis, so an empty list yields just "0
		// analyses".
		StringBuilder text = new StringBuilder(analyses.size() + " analyses");
		for (Analysis analysis : analyses) {
			text.append(String.format("%n  analysis %d of image %d, version %s: area %.2f mm2, max diameter %.2f mm,"
					+ " A %d B %d C %d D %d total %.1f, colours %s, pig net %b, dots %b, globules %b, streaks %b, homogeneous %b, images",
					analysis.getId(), analysis.getPatientImage().getId(), analysis.getVersion(), analysis.getArea(),
					analysis.getMaxDiameter(), analysis.getA_Score(), analysis.getB_Score(), analysis.getC_Score(), analysis.getD_Score(),
					analysis.getTotalScore(), Arrays.toString(analysis.getColors()), analysis.isPigNet(), analysis.isDots(),
					analysis.isGlobules(), analysis.isStreaks(), analysis.isHomogeneousArea()));
			// Mask keys follow the word images, space separated, for example "images EDGE
			// ABCD_MASK COLOR_MASK".
			for (AnalysisImage analysisImage : analysis.getAnalysisImages()) {
				text.append(" ").append(analysisImage.getAnalysisImageKey());
			}
		}
		return text.toString();
	}

}
