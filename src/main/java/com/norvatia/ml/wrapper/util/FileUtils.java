/*
 * File helpers for model folders. Filename fixes the names inside a model folder, zipFolder packs
 * a folder into one archive, and unzipFolder unpacks it back, so a model folder can travel as a
 * single zip.
 */
package com.norvatia.ml.wrapper.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	public enum Filename {
		MODEL_DIR("model"), MAPMODEL("mapmodel.kryo"), VOCABMAP("vocabmap.kryo");

		private final String name;

		Filename(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * False for null as well as for a path that does not exist.
	 */
	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Writes every file below the source folder into the zip, named relative to that folder.
	 */
	public static void zipFolder(String sourceFolder, String zipPath) throws IOException {
		Path source = Path.of(sourceFolder);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Path.of(zipPath)));
				Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names always use '/', so archives unpack alike on any platform; only
				// regular files get entries, so empty folders are dropped.
				zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}

	public static void unzipFolder(String zipPath, String destFolder) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(zipPath)))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				Path target = Path.of(destFolder, entry.getName());
				Files.createDirectories(target.getParent());
				// Copies the current entry's bytes up to its end; parent folders are made first
				// because zipFolder writes file entries only.
				Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
