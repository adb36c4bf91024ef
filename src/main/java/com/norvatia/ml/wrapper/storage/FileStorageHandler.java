/*
 * Moves a model's zipped folder between the local model folder and a per-user store on disk.
 * persistModel uploads the local zip after a build, and fetchModel restores it before use. Both go
 * through copy, which overwrites the target and turns a missing source or an I/O error into
 * MLException.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the platform's model store, kept on local disk: each model's model.zip is copied to
 * and from <ml.storage.dir>/<user id>/<model id>/ (default folder "storage").
 */
public class FileStorageHandler {

	private static final FileStorageHandler INSTANCE = new FileStorageHandler();

	public static FileStorageHandler getImplementation() {
		return INSTANCE;
	}

	/**
	 * For model id m this is <ml.models.dir>/m/model.zip, beside the model folder that FileUtils
	 * zips.
	 */
	private static Path localZip(String modelId) {
		return Path.of(MLFiles.getModelModelFolderPath(modelId) + ".zip");
	}

	private static Path storedZip(String modelId, String zuid) {
		return Path.of(System.getProperty("ml.storage.dir", "storage"), zuid, modelId, FileUtils.Filename.MODEL_DIR.getName() + ".zip");
	}

	public void persistModel(String modelId, String zuid) throws MLException {
		copy(localZip(modelId), storedZip(modelId, zuid));
	}

	public void fetchModel(String modelId, String zuid) throws MLException {
		copy(storedZip(modelId, zuid), localZip(modelId));
	}

	private static void copy(Path from, Path to) throws MLException {
		if (!Files.exists(from)) {
			throw new MLException(StatusCode.BAD_REQUEST, "model not found: " + from, null);
		}
		try {
			// The path is made absolute first, so a relative target such as a bare file name still
			// has a parent to create.
			Files.createDirectories(to.toAbsolutePath().getParent());
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "cannot copy " + from + " to " + to, e);
		}
	}
}
