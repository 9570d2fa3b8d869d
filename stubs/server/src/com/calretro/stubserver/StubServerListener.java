package com.calretro.stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Stand-in server: surefire's test listener (pom.xml); starts the stand-in server before the tests run. */
public class StubServerListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		StubServer.ensureStarted();
	}

	@Override
	public void testStarted(Description description) {
		StubServer.ensureStarted();
	}
}
