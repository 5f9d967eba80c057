/*
 * The node message endpoint, served at /logeye/message/*: every request (action=send or
 * action=receive, by messageId) runs RelayMessagingBuilder's message handling.
 */
package zalmerio.eye.site.servlets;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MessageServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MessageServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		RelayMessagingBuilder.builder().request(request).build().prepareMessage(request, response);
	}
}
