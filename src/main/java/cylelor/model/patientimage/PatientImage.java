/*
 * JPA entity for one patient photo: its group, a deleted flag, pixel size, format and the embedded
 * file. It implements Imageable, so code shared by all images can read its id, file and type.
 */
package cylelor.model.patientimage;

import cylelor.model.image.CubeFile;
import cylelor.model.image.ImageType;
import cylelor.repository.image.Imageable;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class PatientImage implements Imageable {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private ImageGroup imageGroup;

	/**
	 * Soft delete flag; the analyser tests expect analyses of deleted images to be left out of
	 * group listings.
	 */
	private boolean deleted;

	private int width;

	private int height;

	/**
	 * Stored as the constant name rather than the ordinal, so reordering ImageType doesn't change
	 * what stored rows mean.
	 */
	@Enumerated(EnumType.STRING)
	private ImageType imageType;

	@Embedded
	private CubeFile file;

	@Override
	public Long getId() {
		return id;
	}

	public void setImageGroup(ImageGroup imageGroup) {
		this.imageGroup = imageGroup;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public ImageType getImageType() {
		return imageType;
	}

	public void setImageType(ImageType imageType) {
		this.imageType = imageType;
	}

	@Override
	public CubeFile getFile() {
		return file;
	}

	public void setFile(CubeFile file) {
		this.file = file;
	}

}
