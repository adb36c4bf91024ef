package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;

/**
 * Folders from system properties: ml.models.dir (default "models") holds one folder per model id,
 * ml.resources.dir (default "resources") holds the stopword lists and the word vectors.
 */
public class MLFiles {

	public static String getModelFolderPath(String modelId) {
		return System.getProperty("ml.models.dir", "models") + File.separator + modelId;
	}

	public static String getModelModelFolderPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName();
	}

	public static String getResourceDirPath() {
		return System.getProperty("ml.resources.dir", "resources");
	}
}
