/*
 * Integration tests of the image analyser service with the real native analyser. A disc image is
 * analysed, stored with three masks and found again. A second analyser is added through a spy on
 * ImageAnalyserManagement, and a blank image makes the analyser fail. The tests also check
 * listings by image and by group against stored versions. Every test runs in a rolled-back
 * transaction.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.withinPercentage;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doReturn;

import cylelor.TestImages;
import cylelor.logic.service.analyse.ImageAnalyserManagement;
import cylelor.logic.service.analyse.ImageAnalysisFailedException;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.analysis.Analysis;
import cylelor.model.analysis.AnalysisImage;
import cylelor.model.analysis.AnalysisImageKey;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.repository.analysis.AnalysisRepository;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class ImageAnalyserServiceTest {

	/**
	 * Id of the analyser under test; the other tests in this package use it through a static
	 * import.
	 */
	static final UUID ANALYSER_ID = UUID.fromString("0ea4543d-76c3-44a8-a14e-486d553fb5f2");

	@Autowired
	private ImageAnalyserService imageAnalyserService;

	@Autowired
	private AnalysisRepository analysisRepository;

	@Autowired
	private CubeFileService cubeFileService;

	@Autowired
	private EntityManager entityManager;

	@Autowired
	private AutowireCapableBeanFactory beanFactory;

	/**
	 * A spy keeps the real bean but lets a test stub single methods; Spring resets it after each
	 * test, so a stub lasts only for that test.
	 */
	@SpyBean
	private ImageAnalyserManagement imageAnalyserManagement;

	@Test
	void analysesAnImageAndStoresTheAnalysisWithItsMasks() throws Exception {
		PatientImage image = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(100, 80, 30));

		List<Analysis> analyses = imageAnalyserService.getOrCreateImageAnalyses(image);

		assertThat(analyses).hasSize(1);
		Analysis analysis = analyses.get(0);
		assertThat(analysis.getImplementation()).isEqualTo(ANALYSER_ID);
		assertThat(analysis.getVersion()).contains("stand-in");
		// A disc of radius 30 pixels at 0.05 mm a pixel
		assertThat(analysis.getArea()).isCloseTo(Math.PI * 1.5 * 1.5, withinPercentage(5));
		// A radius of 1.5 mm gives an area of about 7.07 square mm and a largest diameter of 3.0
		// mm. The 5 percent tolerance allows for the jagged edge of the drawn disc.
		assertThat(analysis.getMaxDiameter()).isCloseTo(3.0, withinPercentage(5));
		// The disc is drawn in one colour, so exactly one colour class and a C score of 1 are
		// expected.
		assertThat(analysis.getColors()).containsExactly("DARK_BROWN");
		assertThat(analysis.getC_Score()).isEqualTo(1);
		assertThat(analysis.isHomogeneousArea()).isTrue();
		assertThat(analysis.getAnalysisImages()).extracting(AnalysisImage::getAnalysisImageKey)
				.containsExactlyInAnyOrder(AnalysisImageKey.EDGE, AnalysisImageKey.ABCD_MASK, AnalysisImageKey.COLOR_MASK);
		for (AnalysisImage analysisImage : analysis.getAnalysisImages()) {
			// Each mask is read back through CubeFileService and has the 200 pixel width of the
			// source image.
			BufferedImage mask = ImageIO.read(cubeFileService.getFile(analysisImage.getFile()));
			assertThat(mask.getWidth()).isEqualTo(200);
		}

		// The stored analysis of the current version is found, the analyser doesn't run again
		Analysis again = imageAnalyserService.getOrCreateImageAnalyses(image).get(0);
		assertThat(again).isSameAs(analysis);
		assertThat(again.getCreatedAt()).isEqualTo(analysis.getCreatedAt());

		// Flushing writes the analysis and its images. Clearing the context then makes the next
		// find load them from the database instead of returning the cached object.
		entityManager.flush();
		entityManager.clear();
		Analysis stored = analysisRepository.findById(analysis.getId()).get();
		// The relations and the creation time are left out because reloaded entities and
		// timestamps may not compare equal field by field.
		assertThat(stored).usingRecursiveComparison().ignoringFields("patientImage", "createdAt", "analysisImages").isEqualTo(analysis);
		assertThat(stored.getAnalysisImages()).hasSize(3);

		// A new analyser version updates the row and its images in place
		stored.setVersion("an older version");
		// The changed version makes the stored row outdated, so the analyser runs again and the
		// same managed row is returned, still with three images rather than six.
		assertThat(imageAnalyserService.getOrCreateImageAnalyses(image).get(0)).isSameAs(stored);
		assertThat(stored.getAnalysisImages()).hasSize(3);
	}

	@Test
	void everyAnalyserReadsTheWholeImage() throws Exception {
		UUID secondId = UUID.randomUUID();
		// Anonymous subclass that differs only in its id, so both analysers should give the same
		// results.
		ImageAnalyserOrangeImagelib second = new ImageAnalyserOrangeImagelib() {
			@Override
			public UUID getId() {
				return secondId;
			}
		};
		// The subclass is created with new, so the bean factory has to fill its injected fields.
		beanFactory.autowireBean(second);
		// For this test only, the spy returns the real analyser and then the second one.
		doReturn(List.of(beanFactory.getBean(ImageAnalyserOrangeImagelib.class), second))
				.when(imageAnalyserManagement).getActiveImageAnalyseDataProviders();
		PatientImage image = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(100, 80, 30));

		List<Analysis> analyses = imageAnalyserService.getOrCreateImageAnalyses(image);

		assertThat(analyses).extracting(Analysis::getImplementation).containsExactly(ANALYSER_ID, secondId);
		// Equal areas show that the second analyser also got the whole image.
		assertThat(analyses.get(1).getArea()).isEqualTo(analyses.get(0).getArea());
	}

	@Test
	void aFailingAnalyserEndsInImageAnalysisFailedException() throws Exception {
		// Radius 0 leaves no disc, and the native analyser rejects the image with error code 1.
		PatientImage blank = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(100, 80, 0));

		ImageAnalysisFailedException e = assertThrows(ImageAnalysisFailedException.class,
				() -> imageAnalyserService.getOrCreateImageAnalyses(blank));

		// There is one suppressed exception for the one active analyser, and its cause carries the
		// native error code.
		assertThat(e.getSuppressed()).hasSize(1);
		assertThat(e.getSuppressed()[0].getCause()).hasMessageContaining("error code 1");
		// A failed analysis leaves no row behind.
		assertThat(analysisRepository.findAllByPatientImage(blank)).isEmpty();
	}

	@Test
	void listsTheCurrentAnalysesOfAnImageAndTheAnalysesOfAGroup() throws Exception {
		ImageGroup group = new ImageGroup();
		entityManager.persist(group);
		PatientImage image = TestImages.store(entityManager, cubeFileService, group, TestImages.disc(100, 80, 30));
		PatientImage deleted = TestImages.store(entityManager, cubeFileService, group, TestImages.disc(100, 80, 30));
		deleted.setDeleted(true);
		Analysis older = storeAnalysis(image, "an older version");
		storeAnalysis(deleted, "an older version");

		// Only analyses of the current version count for an image, so the older one is hidden.
		assertThat(imageAnalyserService.getImageAnalyses(image)).isEmpty();
		// The group listing includes older versions but leaves out the analysis of the deleted
		// image.
		assertThat(imageAnalyserService.getImageAnalyses(group)).containsExactly(older);

		Analysis current = imageAnalyserService.getOrCreateImageAnalyses(image).get(0);
		assertThat(imageAnalyserService.getImageAnalyses(image)).containsExactly(current);
	}

	/**
	 * Saves a bare analysis of the given version without running any analyser.
	 */
	private Analysis storeAnalysis(PatientImage image, String version) {
		Analysis analysis = new Analysis();
		analysis.setPatientImage(image);
		analysis.setImplementation(ANALYSER_ID);
		analysis.setVersion(version);
		return analysisRepository.save(analysis);
	}

}
