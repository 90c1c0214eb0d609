/*
 * Tests the client that runs native imagelib calls in a separate worker process. The shared client
 * does real analyses. A private client started with TestWorker checks recovery from a crash, a
 * thrown error and a hang, and then its shutdown.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cylelor.CylelorConfiguration;
import cylelor.TestImages;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ImagelibClientTest {

	@Autowired
	private ImagelibClient imagelibClient;

	@Autowired
	private CylelorConfiguration configuration;

	@Test
	void runsTheNativeCallsInTheWorker() {
		assertThat(imagelibClient.getVersion()).contains("stand-in");

		// Raw RGBA bytes, four per pixel, so 128000 for 200 by 160; each mask must come back with
		// the same length.
		byte[] disc = rgba(TestImages.disc(100, 80, 30));
		ImagelibResponse response = imagelibClient.call("disc", ImagelibRequest.fullAnalysis(disc, 200, 160));
		assertThat(response.errorCode).isZero();
		assertThat(response.edgeMask).hasSameSizeAs(disc);
		assertThat(response.abcdMask).hasSameSizeAs(disc);
		assertThat(response.colorMask).hasSameSizeAs(disc);
		assertThat(response.analysisBasic.area).isPositive();
		assertThat(response.abcdScore.dark_brown).isTrue();

		byte[] blank = rgba(TestImages.disc(100, 80, 0));
		// A blank image gives a nonzero error code in the response, not an exception.
		assertThat(imagelibClient.call("blank", ImagelibRequest.fullAnalysis(blank, 200, 160)).errorCode).isNotZero();
	}

	@Test
	void survivesCrashesErrorsAndHangsOfTheWorker() {
		CylelorConfiguration.ImagelibWorker settings = new CylelorConfiguration.ImagelibWorker();
		settings.setStartTimeoutSeconds(configuration.getImagelib().getStartTimeoutSeconds());
		// A two-second call timeout makes the hang case below fail quickly instead of waiting out
		// the worker's one-minute sleep.
		settings.setCallTimeoutSeconds(2);
		ImagelibClient client = new ImagelibClient(TestWorker.class, settings);
		ImagelibRequest crash = ImagelibRequest.segmentNaevus(new byte[4], 1, 1);
		try {
			String firstWorker = client.call(null, ImagelibRequest.version()).version;

			// The first call with this key kills the worker, and the client then remembers the key
			// as crashing.
			assertThrows(ImagelibCrashedException.class, () -> client.call("crashing", crash));
			// A known crash key fails at once, without starting a worker
			ImagelibCrashedException known = assertThrows(ImagelibCrashedException.class, () -> client.call("crashing", crash));
			assertThat(known).hasMessageContaining("before").hasNoCause();

			// The version is the worker's process id, so a different value shows a new worker was
			// started.
			String secondWorker = client.call("other", ImagelibRequest.version()).version;
			assertThat(secondWorker).isNotEqualTo(firstWorker);

			assertThrows(IllegalStateException.class, () -> client.call("throwing", ImagelibRequest.basicAnalysis(new byte[4], 1, 1)));
			// An exception inside the worker doesn't end the process: the same worker answers the
			// next call.
			assertThat(client.call("throwing", ImagelibRequest.version()).version).isEqualTo(secondWorker);

			ImagelibCrashedException hang = assertThrows(ImagelibCrashedException.class,
					() -> client.call("hanging", ImagelibRequest.abcdScore(new byte[4], 1, 1)));
			assertThat(hang).hasMessageContaining("didn't answer");
		} finally {
			// Stops the worker even if an assertion failed, so no process outlives the test.
			client.shutdown();
		}
		assertThrows(ImagelibUnavailableException.class, () -> client.call(null, ImagelibRequest.version()));
	}

	private static byte[] rgba(BufferedImage image) {
		// A TYPE_INT_ARGB raster yields red, green, blue and alpha samples from 0 to 255, and the
		// byte cast keeps their low eight bits.
		int[] samples = image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), (int[]) null);
		byte[] bytes = new byte[samples.length];
		for (int i = 0; i < samples.length; i++) {
			bytes[i] = (byte) samples[i];
		}
		return bytes;
	}

}
