/*
 * Holds the cube file directory and, under cylelor.imagelib, the worker's start and call timeouts
 * and JVM options. Other beans read these through the getters.
 */
package cylelor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The settings under the prefix "cylelor" of application.properties.
 */
@Configuration
@ConfigurationProperties(prefix = "cylelor")
public class CylelorConfiguration {

	/** Where CubeFileService keeps the files of images. */
	private String cubeFileDirectory;

	/**
	 * This field has a getter but no setter, so Spring binds cylelor.imagelib.* into this
	 * pre-created instance, which is therefore never null.
	 */
	private ImagelibWorker imagelib = new ImagelibWorker();

	public String getCubeFileDirectory() {
		return cubeFileDirectory;
	}

	public void setCubeFileDirectory(String cubeFileDirectory) {
		this.cubeFileDirectory = cubeFileDirectory;
	}

	public ImagelibWorker getImagelib() {
		return imagelib;
	}

	/** The worker JVM that runs the native Imagelib. */
	public static class ImagelibWorker {

		/**
		 * Both timeouts stay 0 when their property is unset, as for any int field.
		 */
		private int startTimeoutSeconds;

		private int callTimeoutSeconds;

		/** Options for the worker's command line, such as -Xmx256m. */
		private List<String> workerJvmArgs = new ArrayList<>();

		public int getStartTimeoutSeconds() {
			return startTimeoutSeconds;
		}

		public void setStartTimeoutSeconds(int startTimeoutSeconds) {
			this.startTimeoutSeconds = startTimeoutSeconds;
		}

		public int getCallTimeoutSeconds() {
			return callTimeoutSeconds;
		}

		public void setCallTimeoutSeconds(int callTimeoutSeconds) {
			this.callTimeoutSeconds = callTimeoutSeconds;
		}

		/**
		 * Returns the live list, so changes made through it alter the configuration.
		 */
		public List<String> getWorkerJvmArgs() {
			return workerJvmArgs;
		}

		public void setWorkerJvmArgs(List<String> workerJvmArgs) {
			this.workerJvmArgs = workerJvmArgs;
		}

	}

}
