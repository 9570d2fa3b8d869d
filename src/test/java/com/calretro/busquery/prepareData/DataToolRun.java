package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

// Runs a data tool's main in a child JVM from a working folder, on the runtime class path (without
// android-all, whose org.json differs), pointed at the stand-in server; returns what it printed.
class DataToolRun {
	static String run(File folder, Class<?> main, String... args) throws Exception {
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
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}
}
