/*
 * Answers what the node received in a REST call: method, path, query, headers and the body as
 * read (null without one).
 */
package zalmerio.middleware.bl.test;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class IncomingRestBEExecuter extends BEExecuter
{
	private final Object body;

	public IncomingRestBEExecuter(Object body)
	{
		this.body = body;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		Map<String, Object> incoming = new LinkedHashMap<>();
		// Without a servlet request only the body is answered, so the map then holds just "body".
		HttpServletRequest httpRequest = request == null ? null : request.getRequest();
		if (httpRequest != null)
		{
			incoming.put("method", httpRequest.getMethod());
			incoming.put("path", httpRequest.getRequestURI());
			incoming.put("query", httpRequest.getQueryString());
			Map<String, String> headers = new LinkedHashMap<>();
			for (String name : Collections.list(httpRequest.getHeaderNames()))
			{
				// All values of a header are joined into one string, e.g. two Accept headers "a"
				// and "b" give "a, b".
				headers.put(name, String.join(", ", Collections.list(httpRequest.getHeaders(name))));
			}
			incoming.put("headers", headers);
		}
		// Put even when null, so the answer always has a "body" key, placed after the request
		// fields.
		incoming.put("body", body);
		// The whole map, headers included, is logged at info before it is returned.
		log.info("Incoming REST call: " + incoming);
		return incoming;
	}
}
