/*
 * Renders a FreeMarker template, loaded from the classpath relative to a given class, with a data
 * map into a string.
 */
package cylelor.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FreeMarkerTemplateHelper {

	/**
	 * Renders a template found beside the given class; basePackagePath is relative to the class'
	 * package, so "" is that package itself.
	 */
	public String renderToString(Map<String, Object> data, Class<?> clazz, String templateName, String basePackagePath) throws Exception {

		// A new configuration on every call, so nothing is cached between renders and the template
		// is loaded again each time.
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_31);
		configuration.setClassForTemplateLoading(clazz, basePackagePath);
		configuration.setDefaultEncoding("UTF-8");

		Template template = configuration.getTemplate(templateName);

		StringWriter writer = new StringWriter();
		// Processing errors, such as an undefined variable in the template, reach the caller as
		// exceptions through the throws clause.
		template.process(data, writer);

		return writer.toString();

	}

}
