/*
 * Base of the back-end executers that the REST resources run: init gives it the call (user,
 * label, permissions), execute runs executeProcess with the session model cache around it, and
 * the resource then writes the audit message (unless NO_AUDIT or audit is turned off) and
 * returns the result. A view builder, when set, turns the executer's model into the view of its
 * type.
 */
package zalmerio.middleware.bl.commons.core;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.tree.TreeView;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public abstract class BEExecuter
{
	protected static Logger log = Logger.getLogger(BEExecuter.class);

	/** The audit message of an executer whose calls are not audited. */
	public static final AuditMessage NO_AUDIT = new AuditMessage(null, null, null);

	private static final String CACHE_ATTRIBUTE_PREFIX = "zalmerio.executerCache.";

	protected BERequest request;
	protected boolean auditEvent = true;
	protected ViewRepresentation viewBuilder;
	/** True when the files this executer loads are plugin resources, not conf/resources/ files. */
	protected boolean isResourcePath = false;
	/** Key of the model kept in the user's session between calls; none when null. */
	protected String cacheKey;
	protected Object model;
	protected boolean error = false;

	public void init(BERequest request) throws Exception
	{
		this.request = request;
	}

	public boolean isInitialized()
	{
		return request != null;
	}

	/**
	 * Loads the cached model (when valid) before executeProcess and keeps the model after it.
	 */
	public Object execute() throws Exception
	{
		if (cacheKey != null)
		{
			Object cached = getCachedData(cacheKey);
			if (cached != null && isValidLoadedModel(cached))
			{
				model = cached;
			}
		}
		Object result = executeProcess();
		if (cacheKey != null && model != null)
		{
			HttpSession session = getSession();
			if (session != null)
				session.setAttribute(CACHE_ATTRIBUTE_PREFIX + cacheKey, model);
		}
		return result;
	}

	protected abstract Object executeProcess() throws Exception;

	/**
	 * By default a call is audited by its label.
	 */
	public AuditMessage getAuditMessage() throws AuditException
	{
		return new AuditMessage(request == null ? getClass().getSimpleName() : request.getLabel(), AuditActionType.GENERAL, null);
	}

	public boolean isAuditEvent()
	{
		return auditEvent;
	}

	public void setAuditEvent(boolean auditEvent)
	{
		this.auditEvent = auditEvent;
	}

	public UserContext getUserContext()
	{
		return request == null ? null : request.getUserContext();
	}

	public ViewRepresentation getViewBuilder()
	{
		return viewBuilder;
	}

	public void setViewBuilder(ViewRepresentation viewBuilder)
	{
		this.viewBuilder = viewBuilder;
	}

	/**
	 * The view of the model by the view builder; the model itself when there is no builder.
	 */
	protected Object buildViewModel(Object model) throws Exception
	{
		if (viewBuilder == null)
			return model;
		Object view = viewBuilder.buildView(getModelByView(viewBuilder.getViewType(), model));
		// a tree model has no place for the selected ids: the view gets them from the executer
		if (view instanceof TreeView && ((TreeView) view).getSelectedIds() == null)
			((TreeView) view).setSelectedIds(getSelectedIds());
		return view;
	}

	protected Object getModelByView(ViewType viewType, Object model)
	{
		return model;
	}

	protected boolean isError()
	{
		return error;
	}

	protected Set<String> getSelectedIds() throws Exception
	{
		return null;
	}

	public void setCacheKey(String cacheKey)
	{
		this.cacheKey = cacheKey;
	}

	public void setModel(Object model)
	{
		this.model = model;
	}

	protected boolean isValidLoadedModel(Object model)
	{
		return true;
	}

	/**
	 * The object kept under the key in the user's session, or null.
	 */
	protected Object getCachedData(String key)
	{
		HttpSession session = getSession();
		return session == null ? null : session.getAttribute(CACHE_ATTRIBUTE_PREFIX + key);
	}

	private HttpSession getSession()
	{
		if (request == null || request.getRequest() == null)
			return null;
		try
		{
			return request.getRequest().getSession(true);
		}
		catch (IllegalStateException e)
		{
			log.debug("No session for the executer cache", e);
			return null;
		}
	}

	public void setResourcePath(boolean isResourcePath)
	{
		this.isResourcePath = isResourcePath;
	}

	/**
	 * Reads a JSON file: a path under conf/resources/ of the home folder, or, as a resource path,
	 * a plugin's file (a file path, else a class path resource).
	 */
	protected <T> T loadFile(String path, Class<T> clazz, boolean isResourcePath) throws Exception
	{
		if (!isResourcePath)
		{
			return ModelConfigurationManager.getInstance().loadResource(path, clazz);
		}
		File file = new File(path);
		if (file.isFile())
		{
			return ModelConfigurationManager.getMapper().readValue(file, clazz);
		}
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path))
		{
			if (in == null)
				throw new MiddlewareMissingResourceException("Resource " + path + " was not found");
			return ModelConfigurationManager.getMapper().readValue(in, clazz);
		}
	}

	protected zalmerio.core.assets.services.actions.AssetsActionsAPI<zalmerio.common.assets.Asset<?>> createAssetAPI()
	{
		return new zalmerio.core.assets.services.actions.AssetsActionsAPI<zalmerio.common.assets.Asset<?>>();
	}

	protected <T> List<T> convert(List<? extends T> list, T witness)
	{
		return list == null ? null : new ArrayList<T>(list);
	}
}
