package com.zlabs.ml.wrapper.util;

import com.zlabs.ml.wrapper.exception.MLException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement for the ML library (not served): file helpers.
 */
public class FileUtils {

	/**
	 * Writes every file under folder into a zip at zipPath, with paths relative to folder.
	 */
	public static void zipFolder(String folder, String zipPath) throws MLException {
		Path root = Paths.get(folder);
		try (Stream<Path> walk = Files.walk(root); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new MLException("Cannot zip " + folder + " into " + zipPath, e);
		}
	}
}
