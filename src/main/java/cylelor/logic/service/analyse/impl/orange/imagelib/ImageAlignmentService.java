/*
 * Computes or reuses an alignment (angle, scale and x/y translation) between two patient images,
 * using the active alignment provider whose id matches the requested one. Under the "production"
 * profile, a stored alignment is returned when its implementation and version both match the
 * provider. Otherwise, both image files are opened and the provider is initialised with the first
 * image before it aligns the second. The result is then written into a repository row for that
 * image pair and implementation. Failures are logged and give null rather than an exception.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.ImageAnalyserManagement;
import cylelor.logic.service.analyse.impl.ImageAnalyserBase;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.analysis.ImageAlignment;
import cylelor.model.patientimage.PatientImage;
import cylelor.repository.analysis.ImageAlignmentRepository;
import cylelor.repository.image.Imageable;

import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class ImageAlignmentService {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private ImageAnalyserManagement imageAnalyserManagement;
	
	@Autowired
	private CubeFileService cubeFileService;
	
	@Autowired
	private ImageAlignmentRepository imageAlignmentRepository;
	
	@Autowired
	private Environment env;
	
	/**
	 * Returns null if either image is not a PatientImage, if no active provider has the requested
	 * id, or if computing the alignment fails. Only the first provider with a matching id is used.
	 */
	public ImageAlignment getImageAlignment(Imageable image, Imageable otherImage, UUID analyser) {
		
		if (image instanceof PatientImage && otherImage instanceof PatientImage) {
			
			for (ImageAlignmentDataProvider imageAnalyser : imageAnalyserManagement.getActiveImageAlignmentDataProviders()) {
				
				if (imageAnalyser.getId().equals(analyser)) {
					
					// Outside the production profile, every call recomputes and saves again. A
					// stored row with the same implementation but a different version is skipped
					// here, so a provider version change forces a recompute.
					if (env.acceptsProfiles("production")) {
						
						for (ImageAlignment align : imageAlignmentRepository.findAllByLeftPatientImageAndRightPatientImage((PatientImage)image, (PatientImage)otherImage)) {

							if (align.getImplementation().equals(imageAnalyser.getId()) && align.getVersion().equals(imageAnalyser.getVersion())) {
								
								return align;
								
							}
							
						}
						
					}
					
					// Static overload resolution picks the private method, because imageAnalyser
					// is an ImageAlignmentDataProvider rather than a UUID.
					ImageAlignmentData data = getImageAlignment(image, otherImage, imageAnalyser);

					if (data == null) {

						return null;

					}
					
					return convertToImageAlignment((PatientImage)image, (PatientImage)otherImage, data);
					
				}
				
			}
		}
		
		return null;
		
	}
	
	/**
	 * The nested try-with-resources blocks close both streams even when the provider throws. The
	 * inner catch logs failures with the provider name. The outer catch covers opening or closing
	 * the files. In every failure case the method falls through to null.
	 */
	private ImageAlignmentData getImageAlignment(Imageable image, Imageable otherImage, ImageAlignmentDataProvider analyser) {
		
		try (InputStream stream = cubeFileService.getInputStream(image.getFile())) {

			try (InputStream otherStream = cubeFileService.getInputStream(otherImage.getFile())) {
				
				try {
					
					// The provider must receive the first image before getAlignment, which
					// compares the second image against it.
					analyser.init(image, stream);
					ImageAlignmentData data = analyser.getAlignment(otherImage, otherStream);
	
					if (data == null) {
						
						logger.warn("ImageAnalyser '" + analyser.getName() + "' with no result!");
						
					} else {
						
						return data;
						
					}
	
				} catch (Throwable t) {
					
					logger.error("ImageAnalyser '" + analyser.getName() + "' failed", t);
					
				}
				
			}
		
		} catch (Throwable t) {
			
			logger.error("", t);
			
		}
		
		return null;
		
	}
	
	/**
	 * The lookup matches on implementation only, ignoring version, so a recompute after a version
	 * change overwrites the first matching row instead of adding another.
	 */
	private ImageAlignment convertToImageAlignment(PatientImage leftPatientImage, PatientImage rightPatientImage, ImageAlignmentData data) {
		
		// Id and version come from the analyser carried inside the result data.
		ImageAnalyserBase analyser = data.getAnalyser();
		
		ImageAlignment alignment = null;
		
		for (ImageAlignment align : imageAlignmentRepository.findAllByLeftPatientImageAndRightPatientImage(leftPatientImage, rightPatientImage)) {
			
			if (align.getImplementation().equals(analyser.getId())) {
				
				alignment = align;
				
				break;
				
			}
			
		}
		
		if (alignment == null) {
			
			alignment = new ImageAlignment();

			alignment.setLeftPatientImage(leftPatientImage);
			alignment.setRightPatientImage(rightPatientImage);
			alignment.setImplementation(analyser.getId());
			
		}

		alignment.setVersion(analyser.getVersion());
		// The timestamp is reset on every save, so it records the latest computation, not when the
		// row was first created.
		alignment.setCreatedAt(new Date());

		alignment.setAngle(data.getAngle());
		alignment.setTx(data.getTx());
		alignment.setTy(data.getTy());
		alignment.setScale(data.getScale());
		
		// Flushes immediately so the row is written before the entity is returned.
		imageAlignmentRepository.saveAndFlush(alignment);
		
		return alignment;
		
	}
	
}
