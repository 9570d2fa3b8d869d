package com.calretro.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in server: one request as a handler sees it (host without port, path, decoded query/form parameters). */
public class Request {
	/** host in lower case; path and query raw (not decoded), as the client sent them */
	public final String method, host, path, query;
	/** Header names in lower case. */
	public final Map<String, String> headers;
	public final byte[] body;
	/** Query parameters, plus the body's for a form post; the first value of each name. */
	public final Map<String, String> params = new LinkedHashMap<>();

	Request(String method, String host, String path, String query, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.query = query;
		this.headers = headers;
		this.body = body;
		parse(query);
		if (String.valueOf(headers.get("content-type")).startsWith("application/x-www-form-urlencoded")) {
			parse(bodyText());
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	public String header(String name) {
		return headers.get(name.toLowerCase());
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** The path's segments, e.g. "/cms/api/route/300/estimate" gives ["cms","api","route","300","estimate"]. */
	public String[] segments() {
		return path.replaceAll("^/+", "").split("/");
	}

	private void parse(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
