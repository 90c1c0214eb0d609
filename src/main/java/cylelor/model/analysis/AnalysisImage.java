/*
 * JPA entity for one mask of an analysis, readable through Imageable by its id, image type and
 * file.
 */
package cylelor.model.analysis;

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

/**
 * A mask image of an analysis, such as the edge of the naevus.
 */
@Entity
public class AnalysisImage implements Imageable {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * The owning side of Analysis.analysisImages: this field, not that list, writes the link.
	 */
	@ManyToOne
	private Analysis analysis;

	/**
	 * Stored by constant name, so renaming an AnalysisImageKey or ImageType constant leaves
	 * existing rows unmatched.
	 */
	@Enumerated(EnumType.STRING)
	private AnalysisImageKey analysisImageKey;

	@Enumerated(EnumType.STRING)
	private ImageType imageType;

	/**
	 * CubeFile is embedded, so its fields become columns of this table, while the bytes stay in
	 * the cube file directory.
	 */
	@Embedded
	private CubeFile file;

	private int width;

	private int height;

	@Override
	public Long getId() {
		return id;
	}

	public void setAnalysis(Analysis analysis) {
		this.analysis = analysis;
	}

	public AnalysisImageKey getAnalysisImageKey() {
		return analysisImageKey;
	}

	public void setAnalysisImageKey(AnalysisImageKey analysisImageKey) {
		this.analysisImageKey = analysisImageKey;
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

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}
