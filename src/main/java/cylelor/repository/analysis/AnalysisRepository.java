/*
 * Spring Data repository for analyses; the derived finder returns every stored analysis of one
 * patient image, of any version.
 */
package cylelor.repository.analysis;

import cylelor.model.analysis.Analysis;
import cylelor.model.patientimage.PatientImage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AnalysisRepository extends JpaRepository<Analysis, Long> {

	List<Analysis> findAllByPatientImage(PatientImage patientImage);

}
