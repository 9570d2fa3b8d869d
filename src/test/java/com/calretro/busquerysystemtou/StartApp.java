package com.calretro.busquerysystemtou;

import com.calretro.stubserver.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric, with the stand-in server in-process: mvn -q test-compile exec:java */
public class StartApp {
	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		StubServer.ensureStarted();
		Result r = new JUnitCore().run(AppScreen.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.toString());
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
