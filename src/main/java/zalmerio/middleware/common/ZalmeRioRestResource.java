/*
 * Base of the REST resources: builds the BERequest of a call (the user the @Secured filter set on
 * the request, the label, the permissions), runs an executer with it, writes the executer's audit
 * message and answers its result as JSON. Wrong or missing arguments answer 400, a missing
 * resource 404 and any other failure 500, each with a ZalmeRioResponse.
 */
package zalmerio.middleware.common;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.rest.resources.filters.SecuredRequestFilter;

public abstract class ZalmeRioRestResource
{
	protected static Logger log = Logger.getLogger(ZalmeRioRestResource.class);

	/** Level of the audit records of REST calls. */
	public static final int AUDIT_LEVEL = 10;

	protected BERequest createRequest(HttpServletRequest request, String label, List<String> permissions)
	{
		UserContext userContext = request == null ? null : (UserContext) request.getAttribute(SecuredRequestFilter.USER_CONTEXT_PROPERTY);
		return new BERequest(request, userContext, label, permissions);
	}

	protected Response proccessRequest(BEExecuter executer, BERequest request)
	{
		try
		{
			executer.init(request);
			Object result = executer.execute();
			if (executer.isAuditEvent())
			{
				AuditMessage message = executer.getAuditMessage();
				if (message != null && message != BEExecuter.NO_AUDIT)
				{
					AuditManager.getInstance().write(AUDIT_LEVEL, request.getUserContext(), String.valueOf(message.getActionType()), request.getLabel(),
							String.valueOf(message.getActionContext()), message.getText());
				}
			}
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}
		catch (MiddlewareMissingResourceException e)
		{
			log.info("Call " + request.getLabel() + " found nothing: " + e.getMessage());
			return error(Response.Status.NOT_FOUND, e);
		}
		catch (MiddlewareException | IllegalArgumentException e)
		{
			log.info("Call " + request.getLabel() + " refused: " + e.getMessage());
			return error(Response.Status.BAD_REQUEST, e);
		}
		catch (Exception e)
		{
			log.error("Call " + request.getLabel() + " failed", e);
			return error(Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	private Response error(Response.Status status, Exception e)
	{
		return Response.status(status).type(MediaType.APPLICATION_JSON).entity(new ZalmeRioResponse(status.getStatusCode(), e.getMessage())).build();
	}

	protected ViewRepresentation getViewRepresentation(String viewType, String confModelName)
	{
		return ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest(confModelName));
	}
}
