/*
 * Looks up, on every call, all beans implementing the analyser interface or the alignment provider
 * interface.
 */
package cylelor.logic.service.analyse;

import cylelor.logic.service.analyse.impl.orange.imagelib.ImageAlignmentDataProvider;
import cylelor.logic.service.analyse.impl.orange.imagelib.ImageAnalyserDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands out the analysers. They are prototypes holding one image each, so every call creates fresh
 * instances, in a new list that the caller may change.
 */
@Service
public class ImageAnalyserManagement {

	@Autowired
	private ListableBeanFactory beanFactory;

	public List<ImageAnalyserDataProvider> getActiveImageAnalyseDataProviders() {

		// getBeansOfType returns a map keyed by bean name. Only its values are copied into the
		// list, which is empty when no matching bean exists.
		return new ArrayList<>(beanFactory.getBeansOfType(ImageAnalyserDataProvider.class).values());

	}

	public List<ImageAlignmentDataProvider> getActiveImageAlignmentDataProviders() {

		return new ArrayList<>(beanFactory.getBeansOfType(ImageAlignmentDataProvider.class).values());

	}

}
