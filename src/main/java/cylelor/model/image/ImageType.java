/*
 * Image formats; PatientImage stores the constant's name, so renaming one breaks stored rows.
 */
package cylelor.model.image;

public enum ImageType {

	JPEG,
	PNG,
	GIF

}
