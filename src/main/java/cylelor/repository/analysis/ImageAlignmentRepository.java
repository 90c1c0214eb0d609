/*
 * Spring Data repository for alignments; the derived finder matches both images in their given
 * order, so swapping left and right selects other rows.
 */
package cylelor.repository.analysis;

import cylelor.model.analysis.ImageAlignment;
import cylelor.model.patientimage.PatientImage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ImageAlignmentRepository extends JpaRepository<ImageAlignment, Long> {

	List<ImageAlignment> findAllByLeftPatientImageAndRightPatientImage(PatientImage leftPatientImage, PatientImage rightPatientImage);

}
