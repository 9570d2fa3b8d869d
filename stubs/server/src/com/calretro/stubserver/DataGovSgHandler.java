package com.calretro.stubserver;

/**
 * Stand-in server: data.gov.sg's datastore_search, GET https://data.gov.sg/api/action/datastore_search?resource_id=…:
 * the MRT station names (65c1093b-…, SingaporeMrtHandler) or the bus stops' Chinese names (e597c192-…,
 * SingaporeLtaHandler).
 */
public class DataGovSgHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String resource = String.valueOf(request.param("resource_id"));
		if (resource.startsWith("65c1093b")) {
			return new SingaporeMrtHandler().handle(request);
		}
		if (resource.startsWith("e597c192")) {
			return new SingaporeLtaHandler().handle(request);
		}
		return Response.text(404, "stub server: data.gov.sg resource " + resource + " is not served");
	}
}
