/*
 * Sends free-text feedback about an image analyser as an HTML mail. The mail gathers the current
 * session's employee and operating site, and the first analysis for the image and analyser, when
 * one can be obtained. These are rendered through a FreeMarker template. The original image and
 * each analysis image are attached as files. Any failure is logged and rethrown wrapped in a
 * checked Exception.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.ImageAnalysisFailedException;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.analysis.Analysis;
import cylelor.model.analysis.AnalysisImage;
import cylelor.model.employee.Employee;
import cylelor.model.settings.OperatingSite;
import cylelor.repository.image.Imageable;
import cylelor.security.SecurityService;
import cylelor.utils.FreeMarkerTemplateHelper;
import cylelor.utils.mail.MailHelper;
import cylelor.utils.mail.struct.MailAddress;
import cylelor.utils.mail.struct.MailAttachmentFile;
import cylelor.utils.mail.struct.MailData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageAnalyserFeedbackService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ImageAnalyserService imageAnalyserService;

	@Autowired
	private CubeFileService cubeFileService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private FreeMarkerTemplateHelper freeMarkerTemplateHelper;

	@Autowired
	private MailHelper mailHelper;

	public void sendImageAnalyserFeedback(String feedback, Imageable image, UUID analyser) throws Exception {

		try {

			// The employee may be null when no user is bound to the session. The site is then null
			// too, so the template receives nulls for both.
			Employee employee = securityService.getUserBySession();
			OperatingSite operatingSite = employee != null ? employee.getOperatingSite() : null;

			Map<String, Object> mapData = new HashMap<>();

			mapData.put("employee", employee);
			mapData.put("site", operatingSite);
			mapData.put("text", feedback);

			Analysis analysis = null;
			try {
				// Getting the analyses may create them. A failed analysis does not stop the mail;
				// it is then sent with a null analysis. Only the first entry of a non-empty list
				// is used.
				List<Analysis> lstAnalysis = imageAnalyserService.getOrCreateImageAnalyses(image, analyser);
				if (!lstAnalysis.isEmpty()) {
					analysis = lstAnalysis.get(0);
				}
			} catch (ImageAnalysisFailedException e) {
				logger.warn("Sending Imagelib feedback without analysis", e);
			}
			mapData.put("analysis", analysis);

			// The template name is resolved relative to this class.
			String sResult = freeMarkerTemplateHelper.renderToString(mapData, getClass(), "feedback_mail.ftl", "");

			MailData mailData = new MailData();

			mailData.setFrom(new MailAddress("Imagelib Feedback", "noreply@mailer.example"));
			mailData.setSubject("Feedback zur Imagelib");

			mailData.addTO(new MailAddress(null, "feedback@mailer.example"));

			mailData.setBodyType(MailData.MAIL_BODY_TYPE.HTML);

			mailData.setBody(sResult);

			// The attachment name is the image id plus an extension derived from the image type,
			// e.g. a PNG image becomes "<id>.png" and an unrecognised type gets ".raw".
			String filename = String.format("%1$s.%2$s", image.getId().toString(), getFilenameExtension(image));
			File file = cubeFileService.getFile(image.getFile());

			mailData.addAttachment(new MailAttachmentFile(file, filename));

			// Each analysis image is named by its analysis image key rather than its id.
			if (analysis != null && analysis.getAnalysisImages() != null) {
				for (AnalysisImage anaImage : analysis.getAnalysisImages()) {
					String anaImageFilename = String.format("%1$s.%2$s", anaImage.getAnalysisImageKey().toString(), getFilenameExtension(anaImage));
					File anaImageFile = cubeFileService.getFile(anaImage.getFile());
					mailData.addAttachment(new MailAttachmentFile(anaImageFile, anaImageFilename));
				}
			}

			mailHelper.sendMail(mailData);

		} catch (Throwable t) {

			logger.error("Error sending Imagelib feedback", t);
			throw new Exception(t);

		}

	}

	private String getFilenameExtension(Imageable image) {
		switch (image.getImageType()) {
		case JPEG:
			return "jpg";
		case PNG:
			return "png";
		case GIF:
			return "gif";
		default:
			return "raw";
		}
	}

}
