package com.calretro.stubserver;

/** Stand-in server: one endpoint of an outside server; registered in Handlers.registerAll. */
public interface Handler {
	Response handle(Request request) throws Exception;
}
