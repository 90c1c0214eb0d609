/*
 * JPA entity for a staff member with a name and a many-to-one link to their operating site.
 * SecurityService returns it when an Employee is the authentication principal.
 */
package cylelor.model.employee;

import cylelor.model.settings.OperatingSite;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Employee {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private OperatingSite operatingSite;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OperatingSite getOperatingSite() {
		return operatingSite;
	}

	public void setOperatingSite(OperatingSite operatingSite) {
		this.operatingSite = operatingSite;
	}

}
