/*
 * Integration tests of the alignment service in the full Spring context. Two disc images 30 pixels
 * apart are aligned, and the tests check the computed shift, the cases that return null,
 * recomputation on a repeated call, and the production shortcut that returns the stored row. Each
 * test runs in a transaction that is rolled back, so stored rows don't reach other tests.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import static cylelor.logic.service.analyse.impl.orange.imagelib.ImageAnalyserServiceTest.ANALYSER_ID;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import cylelor.TestImages;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.analysis.AnalysisImage;
import cylelor.model.analysis.ImageAlignment;
import cylelor.model.patientimage.PatientImage;
import cylelor.repository.analysis.ImageAlignmentRepository;

import java.util.UUID;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class ImageAlignmentServiceTest {

	@Autowired
	private ImageAlignmentService imageAlignmentService;

	@Autowired
	private ImageAlignmentRepository imageAlignmentRepository;

	@Autowired
	private CubeFileService cubeFileService;

	@Autowired
	private EntityManager entityManager;

	@Autowired
	private ConfigurableEnvironment environment;

	@Test
	void alignsTwoImagesAndStoresTheAlignment() throws Exception {
		// The same disc moved 30 pixels to the right, so the expected alignment is tx 30, ty 0 and
		// scale 1.
		PatientImage image = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(80, 80, 30));
		PatientImage moved = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(110, 80, 30));

		ImageAlignment alignment = imageAlignmentService.getImageAlignment(image, moved, ANALYSER_ID);

		assertThat(alignment.getTx()).isCloseTo(30, within(0.5));
		assertThat(alignment.getTy()).isCloseTo(0, within(0.5));
		assertThat(alignment.getScale()).isCloseTo(1, within(0.01));
		assertThat(alignment.getVersion()).contains("stand-in");
		// Exactly one row is stored for this ordered pair, and it is the returned object, because
		// both share one persistence context.
		assertThat(imageAlignmentRepository.findAllByLeftPatientImageAndRightPatientImage(image, moved)).containsExactly(alignment);
	}

	@Test
	void returnsNullOrTheStoredRowWhereItShould() throws Exception {
		PatientImage image = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(80, 80, 30));
		PatientImage moved = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(110, 80, 30));

		// An unknown analyser id gives null, and so does a fresh AnalysisImage as the right image,
		// because it is not a patient image.
		assertThat(imageAlignmentService.getImageAlignment(image, moved, UUID.randomUUID())).isNull();
		assertThat(imageAlignmentService.getImageAlignment(image, new AnalysisImage(), ANALYSER_ID)).isNull();

		ImageAlignment alignment = imageAlignmentService.getImageAlignment(image, moved, ANALYSER_ID);
		// Corrupts the shift so the next call shows whether the alignment was computed again.
		alignment.setTx(-1);
		// A repeated call computes again and updates the same row
		assertThat(imageAlignmentService.getImageAlignment(image, moved, ANALYSER_ID)).isSameAs(alignment);
		assertThat(alignment.getTx()).isCloseTo(30, within(0.5));

		alignment.setTx(-1);
		// Switching this shared environment to production changes the service's behaviour. The
		// finally block empties the profiles again so later tests that reuse the cached context
		// don't run as production.
		environment.setActiveProfiles("production");
		try {
			// Under "production" the stored row of the current version is returned without a new run
			assertThat(imageAlignmentService.getImageAlignment(image, moved, ANALYSER_ID).getTx()).isEqualTo(-1);
		} finally {
			environment.setActiveProfiles();
		}
		// Neither the recomputation nor the production call added a second row.
		assertThat(imageAlignmentRepository.findAllByLeftPatientImageAndRightPatientImage(image, moved)).hasSize(1);
	}

}
