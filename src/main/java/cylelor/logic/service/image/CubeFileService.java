/*
 * Stores image bytes as files named by a random UUID under the configured directory. The CubeFile
 * carries only the name and MIME type, and getFile rebuilds the path from the current directory
 * setting on every call.
 */
package cylelor.logic.service.image;

import cylelor.CylelorConfiguration;
import cylelor.model.image.CubeFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the files of images, each under a name of its own in the cube file directory.
 */
@Service
public class CubeFileService {

	@Autowired
	private CylelorConfiguration configuration;

	public CubeFile createNewCubeFile(byte[] data, String mimeType) throws IOException {

		// A new random name every time, so creating twice from the same bytes gives two separate
		// files.
		CubeFile cubeFile = new CubeFile(UUID.randomUUID().toString(), mimeType);

		// Creates the directory if needed; if it already exists, this does nothing.
		Files.createDirectories(getFile(cubeFile).getParentFile().toPath());

		updateCubeFile(cubeFile, data, mimeType);

		return cubeFile;

	}

	public void updateCubeFile(CubeFile cubeFile, byte[] data, String mimeType) throws IOException {

		// Files.write replaces any existing content. The MIME type changes only after the write
		// succeeds.
		Files.write(getFile(cubeFile).toPath(), data);

		cubeFile.setMimeType(mimeType);

	}

	public InputStream getInputStream(CubeFile cubeFile) throws IOException {

		// The caller must close the returned stream.
		return Files.newInputStream(getFile(cubeFile).toPath());

	}

	public File getFile(CubeFile cubeFile) {

		// With a null directory setting, the name resolves against the working directory.
		return new File(configuration.getCubeFileDirectory(), cubeFile.getFileName());

	}

}
