/*
 * Turns a MailData into a MIME message and sends it through Spring's JavaMailSender. Sender,
 * recipients, subject, body and attachments are copied onto a multipart helper in that order.
 */
package cylelor.utils.mail;

import cylelor.utils.mail.struct.MailAddress;
import cylelor.utils.mail.struct.MailAttachmentFile;
import cylelor.utils.mail.struct.MailData;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component
public class MailHelper {

	@Autowired
	private JavaMailSender mailSender;

	public void sendMail(MailData mailData) throws MessagingException, UnsupportedEncodingException {

		MimeMessage message = mailSender.createMimeMessage();
		// Multipart mode is needed for attachments; UTF-8 keeps non-ASCII characters in the
		// subject and body intact.
		MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

		helper.setFrom(toInternetAddress(mailData.getFrom()));
		for (MailAddress to : mailData.getTO()) {
			helper.addTo(toInternetAddress(to));
		}
		helper.setSubject(mailData.getSubject());
		// The default TEXT type sends the body as plain text; only HTML marks it as HTML.
		helper.setText(mailData.getBody(), mailData.getBodyType() == MailData.MAIL_BODY_TYPE.HTML);
		for (MailAttachmentFile attachment : mailData.getAttachments()) {
			helper.addAttachment(attachment.getFilename(), attachment.getFile());
		}

		// Failures surface as Spring's unchecked MailException.
		mailSender.send(message);

	}

	private InternetAddress toInternetAddress(MailAddress mailAddress) throws UnsupportedEncodingException {

		// The display name is encoded as UTF-8; a null name gives an address without a display
		// name.
		return new InternetAddress(mailAddress.getAddress(), mailAddress.getName(), "UTF-8");

	}

}
