/*
 * Spring Data repository for analysis images; the finder name is parsed into a query on the
 * analysis property.
 */
package cylelor.repository.analysis;

import cylelor.model.analysis.Analysis;
import cylelor.model.analysis.AnalysisImage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AnalysisImageRepository extends JpaRepository<AnalysisImage, Long> {

	List<AnalysisImage> findAllByAnalysis(Analysis analysis);

}
