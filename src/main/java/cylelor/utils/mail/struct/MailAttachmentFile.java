/*
 * Immutable link between a file on disk and the name it gets in a mail; MailHelper attaches the
 * file's content under that name.
 */
package cylelor.utils.mail.struct;

import java.io.File;

public class MailAttachmentFile {

	private final File file;

	/** The name the attachment has in the mail. */
	private final String filename;

	public MailAttachmentFile(File file, String filename) {
		this.file = file;
		this.filename = filename;
	}

	public File getFile() {
		return file;
	}

	public String getFilename() {
		return filename;
	}

}
