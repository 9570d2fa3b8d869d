package com.calretro.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: reads its data set, stubs/data (or -Dstubserver.data=folder), and the app's own
 * assets beside it (src/main/assets, e.g. its Taipei database).
 */
public class Data {
	public static Path file(String name) {
		return Paths.get(System.getProperty("stubserver.data", "stubs/data"), name);
	}

	/** A file of the app's assets, src/main/assets (two folders up from the data set). */
	public static Path asset(String name) {
		return file("../../src/main/assets/" + name).normalize();
	}

	public static String text(String name) throws IOException {
		return new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8);
	}

	/** The rows of a comma-separated file; lines starting with # and blank lines are skipped. */
	public static List<String[]> csv(String name) throws IOException {
		return csv(file(name));
	}

	public static List<String[]> csv(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split(",", -1));
			}
		}
		return rows;
	}

	/** s as a JSON string literal (quoted and escaped). */
	public static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
