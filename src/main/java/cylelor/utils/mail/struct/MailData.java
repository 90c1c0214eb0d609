/*
 * Mutable description of one mail that callers fill in and MailHelper reads: sender, subject,
 * recipients, body with its type, and attachments.
 */
package cylelor.utils.mail.struct;

import java.util.ArrayList;
import java.util.List;

public class MailData {

	public enum MAIL_BODY_TYPE {
		TEXT,
		HTML
	}

	private MailAddress from;

	private String subject;

	/**
	 * Recipients and attachments start empty and can only be added to. The getters return the live
	 * lists, so changing those lists changes this mail.
	 */
	private final List<MailAddress> to = new ArrayList<>();

	/**
	 * Plain text unless a caller sets HTML.
	 */
	private MAIL_BODY_TYPE bodyType = MAIL_BODY_TYPE.TEXT;

	private String body;

	private final List<MailAttachmentFile> attachments = new ArrayList<>();

	public MailAddress getFrom() {
		return from;
	}

	public void setFrom(MailAddress from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List<MailAddress> getTO() {
		return to;
	}

	public void addTO(MailAddress address) {
		to.add(address);
	}

	public MAIL_BODY_TYPE getBodyType() {
		return bodyType;
	}

	public void setBodyType(MAIL_BODY_TYPE bodyType) {
		this.bodyType = bodyType;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<MailAttachmentFile> getAttachments() {
		return attachments;
	}

	public void addAttachment(MailAttachmentFile attachment) {
		attachments.add(attachment);
	}

}
