/*
 * JPA entity for a stored alignment between two patient images. It records the producing analyser
 * implementation, its version, a creation date and the four transform values.
 */
package cylelor.model.analysis;

import cylelor.model.patientimage.PatientImage;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The transform from the left patient image's naevus to the right one's.
 */
@Entity
public class ImageAlignment {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Both sides are plain many-to-one links with no uniqueness constraint here, so the same pair
	 * can be stored in both orders as separate rows.
	 */
	@ManyToOne
	private PatientImage leftPatientImage;

	@ManyToOne
	private PatientImage rightPatientImage;

	// 16 bytes, as a fixed-length binary(255) would pad it and fail comparisons
	@Column(length = 16)
	private UUID implementation;

	private String version;

	/**
	 * Nothing here fills this in; whoever creates the entity must set it.
	 */
	private Date createdAt;

	/**
	 * angle, scale, tx and ty are kept exactly as given, with no unit stored for them, unlike the
	 * measurements on Analysis.
	 */
	private double angle;

	private double scale;

	private double tx;

	private double ty;

	public void setLeftPatientImage(PatientImage leftPatientImage) {
		this.leftPatientImage = leftPatientImage;
	}

	public void setRightPatientImage(PatientImage rightPatientImage) {
		this.rightPatientImage = rightPatientImage;
	}

	public UUID getImplementation() {
		return implementation;
	}

	public void setImplementation(UUID implementation) {
		this.implementation = implementation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getTx() {
		return tx;
	}

	public void setTx(double tx) {
		this.tx = tx;
	}

	public double getTy() {
		return ty;
	}

	public void setTy(double ty) {
		this.ty = ty;
	}

}
