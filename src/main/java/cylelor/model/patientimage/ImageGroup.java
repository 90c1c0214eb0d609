/*
 * Entity with only a generated id, which patient images reference to form a group.
 */
package cylelor.model.patientimage;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class ImageGroup {

	@Id
	@GeneratedValue
	private Long id;

	public Long getId() {
		return id;
	}

}
