/*
 * Read view of a stored image's id, file and format that works for any image entity.
 */
package cylelor.repository.image;

import cylelor.model.image.CubeFile;
import cylelor.model.image.ImageType;

/**
 * An image stored as a cube file, such as a patient image or an analysis image.
 */
public interface Imageable {

	Long getId();

	CubeFile getFile();

	ImageType getImageType();

}
