/*
 * Embedded in the row of an image entity such as PatientImage. TestImages gets one from
 * CubeFileService and sets it on a new patient image.
 */
package cylelor.model.image;

import javax.persistence.Embeddable;

/**
 * The stored file of an image: its name in the cube file directory and its MIME type.
 */
@Embeddable
public class CubeFile {

	private String fileName;

	private String mimeType;

	/**
	 * JPA uses the no-argument constructor to build the embedded value when it loads a row.
	 */
	protected CubeFile() {
	}

	public CubeFile(String fileName, String mimeType) {
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

}
