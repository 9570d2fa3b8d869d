package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// Runs a data tool's main in a child JVM from a working folder, on the runtime class path (without
// android-all, whose org.json differs), pointed at the stand-in server with its timetables' clock at 12:30
// (stubserver.clock: every route of stubs/data runs then, whatever the time of day); returns what it printed.
public class DataToolRun {
	public static String run(File folder, Class<?> main, String... args) throws Exception {
		ArrayList<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.contains("android-all")) {
				classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(entry);
			}
		}
		command.addAll(Arrays.asList("-cp", classPath.toString()));
		for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
				"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
			command.add("-D" + key + "=" + System.getProperty(key));
		}
		command.add(main.getName());
		command.addAll(Arrays.asList(args));
		System.setProperty("stubserver.clock", "12:30");
		try {
			Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(output, 0, process.waitFor());
			return output;
		} finally {
			System.clearProperty("stubserver.clock");
		}
	}

	// Copies the stand-in's city folders (stubs/data/citydb/<name>) into folder/citydb.
	public static void copyCities(File folder, String... names) throws Exception {
		for (String name : names) {
			File city = new File(folder, "citydb/" + name);
			city.mkdirs();
			for (String file : new String[] {"route", "stop", "stoplocation"}) {
				Files.copy(new File("stubs/data/citydb/" + name + "/" + file).toPath(), new File(city, file).toPath());
			}
		}
	}
}
