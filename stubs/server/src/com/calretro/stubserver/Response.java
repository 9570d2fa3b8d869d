package com.calretro.stubserver;

import java.nio.charset.StandardCharsets;

/** Stand-in server: what a handler answers (status, content type, body bytes). */
public class Response {
	public final int status;
	public final String contentType;
	public final byte[] body;

	public Response(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Response text(int status, String text) {
		return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Response json(String json) {
		return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
