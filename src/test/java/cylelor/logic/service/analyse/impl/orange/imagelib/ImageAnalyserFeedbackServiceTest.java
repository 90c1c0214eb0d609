/*
 * Integration tests of the analyser feedback mail. GreenMail runs an in-process SMTP server that
 * the service sends to, and the tests read back the sender, recipient, subject, HTML body and
 * attachment names. One test signs in an employee and analyses a disc. The other runs with no
 * session and a blank image that can't be analysed, then stops the server to check that sending
 * fails.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import static cylelor.logic.service.analyse.impl.orange.imagelib.ImageAnalyserServiceTest.ANALYSER_ID;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import cylelor.TestImages;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.employee.Employee;
import cylelor.model.patientimage.PatientImage;
import cylelor.model.settings.OperatingSite;

import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class ImageAnalyserFeedbackServiceTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	@Autowired
	private ImageAnalyserFeedbackService imageAnalyserFeedbackService;

	@Autowired
	private CubeFileService cubeFileService;

	@Autowired
	private EntityManager entityManager;

	/**
	 * Filled by collectParts; JUnit creates a new instance for each test method, so the list and
	 * the body start empty in every test.
	 */
	private final List<String> attachments = new ArrayList<>();

	private String html;

	@AfterEach
	void logout() {
		// The security context is held per thread, so without this the signed-in employee would
		// carry over to the next test on that thread.
		SecurityContextHolder.clearContext();
	}

	@Test
	void mailsTheFeedbackWithTheAnalysisAndItsImages() throws Exception {
		OperatingSite site = new OperatingSite();
		site.setName("Praxis Nord");
		Employee employee = new Employee();
		employee.setName("Dr. Weber");
		employee.setOperatingSite(site);
		// The employee object itself is the principal, which is what SecurityService looks for;
		// the credentials are null.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(employee, null));
		PatientImage image = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(100, 80, 30));

		imageAnalyserFeedbackService.sendImageAnalyserFeedback("Rand zu weit", image, ANALYSER_ID);

		MimeMessage mail = receivedMail();
		assertThat(((InternetAddress) mail.getFrom()[0]).getPersonal()).isEqualTo("Imagelib Feedback");
		assertThat(mail.getAllRecipients()).extracting(Object::toString).containsExactly("feedback@mailer.example");
		assertThat(mail.getSubject()).isEqualTo("Feedback zur Imagelib");
		assertThat(html).contains("Rand zu weit", "Dr. Weber", "Praxis Nord", "stand-in", "DARK_BROWN");
		// The original image is named by its generated id, and the three analysis masks by their
		// key names.
		assertThat(attachments).containsExactlyInAnyOrder(image.getId() + ".png", "EDGE.png", "ABCD_MASK.png", "COLOR_MASK.png");
	}

	@Test
	void mailsWithoutSessionOrAnalysisAndFailsWithoutServer() throws Exception {
		// Radius 0 leaves the image blank, so the analysis fails and the mail reports that no
		// analysis exists.
		PatientImage blank = TestImages.store(entityManager, cubeFileService, null, TestImages.disc(100, 80, 0));

		imageAnalyserFeedbackService.sendImageAnalyserFeedback("Kein Naevus gefunden", blank, ANALYSER_ID);

		receivedMail();
		assertThat(html).contains("Kein Naevus gefunden", "Keine Analyse");
		// Without an analysis, only the original image is attached.
		assertThat(attachments).containsExactly(blank.getId() + ".png");

		// With the server stopped, sending must throw rather than fail silently.
		greenMail.stop();
		assertThrows(Exception.class, () -> imageAnalyserFeedbackService.sendImageAnalyserFeedback("Nachricht", blank, ANALYSER_ID));
	}

	private MimeMessage receivedMail() throws Exception {
		// Exactly one mail must have arrived during this test.
		assertThat(greenMail.getReceivedMessages()).hasSize(1);
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		collectParts(mail);
		return mail;
	}

	private void collectParts(Part part) throws Exception {
		// Walks multipart content recursively, because the HTML part can sit in a nested multipart
		// beside the attachments. Leaves with a file name count as attachments, a text/html leaf
		// becomes the body, and other leaves are ignored.
		if (part.getContent() instanceof Multipart) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				collectParts(bodyPart);
			}
		} else if (part.getFileName() != null) {
			attachments.add(part.getFileName());
		} else if (part.isMimeType("text/html")) {
			html = (String) part.getContent();
		}
	}

}
