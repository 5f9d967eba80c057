/*
 * Builds the tree model for a file-browse view, reusing a cached FileBrowseModel and its
 * FileBrowseHandler across requests when the account and filter still match. init must run before
 * buildModel: it sets the cache key, picks the path-to-root mode from the view builder, and
 * settles the filter that the handler is built with. A request then either expands a node chosen
 * earlier (selectedId), opens a base directory (optionally nested under its ancestors), or lists
 * the handler's root directories. Every node created is recorded id to path in the model's visited
 * map, which is how a later selectedId finds its directory. Paths holding a "{" pattern are
 * browsed from their nearest concrete parent directory and recorded as selected "multi_" entries.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.util.transform.DataFlowConfigurationTransformer;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.view.tree.SlidingTreeViewRepresentation;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.FileBrowseHandler;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.enums.FilesSortingType;

/**
 * Request-scoped executer; its state is filled by setters and init, then read by buildModel and
 * the helpers it calls.
 */
public class FileBrowseViewExecuter extends ViewBEExecuter {
	/**
	 * Read once per instance from properties, 1000 when unset, and copied into maxFilesToShow as
	 * the default cap.
	 */
	protected int MAX_FILES_TO_SHOW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("middleware.files.browse.maxFilesToShow", 1000);
	/**
	 * The property value is upper-cased before valueOf, so "time" matches TIME; a name that
	 * matches no constant makes valueOf throw when the executer is constructed.
	 */
	protected FilesSortingType MAX_FILES_TO_SHOW_SORTING_TYPE = FilesSortingType.valueOf(Configuration.getInstance().getPropertiesManager().getProperty("middleware.files.browse.maxFilesToShowSortingType", FilesSortingType.TIME.toString()).toUpperCase());
	
	
	protected FileBrowseHandler handler = null;
	/**
	 * Ids of the entries the requested path resolved to; the set is created lazily by
	 * addSelectedId.
	 */
	protected Set<String> selectedIds;
	protected FileBrowseParams fileBrowseParams = null;
	/**
	 * Id of a node sent in an earlier response; when set, buildModel expands that node through the
	 * visited map instead of building a fresh tree.
	 */
	protected String selectedId;
	protected FileFilter fileFilter = null;
	protected boolean lazy = true;
	protected boolean buildPathToRoot = false;
	/**
	 * Becomes true once setBuildPathToRoot is called, so init keeps that explicit choice instead
	 * of deriving it from the view builder.
	 */
	protected boolean buildToPathInit = false;
	protected boolean isDirectoryOnly = false;
	/**
	 * A value of zero or below turns off the cap in buildNodeChilds.
	 */
	protected int maxFilesToShow = MAX_FILES_TO_SHOW;
	/**
	 * Set while expanding a selected node; getBaseDir returns it ahead of the base dir in the
	 * params.
	 */
	protected String tmpBaseDir = null;
	protected boolean isEditable = false;
	/**
	 * Names the data flow that updateFileFilter runs fileFilterConfig through.
	 */
	protected String transformerId;
	protected JsonNode fileFilterConfig;


	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("File browse",AuditActionType.VIEW,AuditActionContext.ADD_DATA);
	}
	
	@Override
	public void init(BERequest request) throws Exception {
		// super.init comes first because cacheKey and the view builder read below are set up
		// there.
		super.init(request);
		// A lazy view caches its model between requests under the key of its mode, unless a key
		// was already set.
		if (isLazy() && cacheKey == null) {
			cacheKey = isDirectoryOnly() ? "DirectoryBrowse" : "FileBrowse";
		}
		if (!buildToPathInit && getViewBuilder() != null) {
			buildPathToRoot = (getViewBuilder() instanceof SlidingTreeViewRepresentation);
		}

		updateFileFilter();
		// Only when the view is editable and the property is on does the current filter get
		// wrapped by one built for this user context.
		if (isEditable() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.fileContent.getFile.enabled", false)) {
			fileFilter = ResourcesSecurityManager.createFileContentFileFilter(fileFilter, getUserContext());
		}
	}
	
	/**
	 * The account is passed on only when non-empty, so an empty account id leaves the handler's
	 * own setting untouched.
	 */
	protected void updateSysFilesRendererHelper(FileBrowseHandler handler) throws Exception {
		if (this.getAccountId() != null && this.getAccountId().length() > 0) {
			handler.setAccountId(this.getAccountId());
		}
	}
		
	@Override
	protected Object buildModel() throws Exception {
		FileBrowseModel fbModel = (FileBrowseModel) model;
		if (fbModel == null) {
			fbModel = createFileBrowseModel();
			setModel(fbModel);
		} else {
			// Clearing the stored tree of a reused model lets buildFileBrowseModel take its
			// rebuild branch.
			fbModel.setModel(null);
		}

		handler = fbModel.getHandler();
		String fileFilterConfigText = null;
		if (fileFilterConfig != null) {
			fileFilterConfigText = fileFilterConfig.toString();
		}
		// a cached handler built for another account or filter cannot be reused
		if (handler != null && StringUtil.isEmpty(this.getSelectedId())) {
			if (!handler.isEquals(this.getAccountId(), fileFilter, fileFilterConfigText)) {
				handler = null;
				fbModel = createFileBrowseModel();
				setModel(fbModel);
			}
		}
		if (handler == null) {
			handler = new FileBrowseHandler(getUserContext(), fileFilter);
			handler.setDirectoryOnly(this.isDirectoryOnly());
			if (fileFilterConfigText != null) {
				handler.setFileFilterConfig(fileFilterConfigText);
			}
			updateSysFilesRendererHelper(handler);
			fbModel.setHandler(handler);
		}
		
		if (handler == null) {
			throw new IllegalArgumentException("No system browse was created");
		}
		// The filter is set even on a reused handler, so it works with this request's filter
		// object.
		if (fileFilter != null){
			handler.setFileFilter(fileFilter);
		}
		
		return buildFileBrowseModel(fbModel);
	}

	/**
	 * Does nothing without a config or a transformerId; the transformer's output is parsed from
	 * its toString as JSON text, and a null output keeps the original config.
	 */
	private void updateFileFilter() throws Exception {
		if (fileFilterConfig == null) {
			return;
		}
		if (StringUtil.isNotEmpty(transformerId)) {

			Object transformed = DataFlowConfigurationTransformer.builder().dataFlowId(transformerId).input(fileFilterConfig).build().transformData();
			if (transformed != null) {
				ObjectMapper mapper = new ObjectMapper();
				fileFilterConfig = mapper.readTree(transformed.toString());
			}
		}
	}

	protected FileBrowseModel createFileBrowseModel() {
		FileBrowseModel model = new FileBrowseModel();
		model.setParams(this.getFileBrowseParams());
		return model;
	}

	/**
	 * Returns null when the selectedId is not in the visited map, or when there is no selectedId
	 * and the model already holds a tree. Example: selectedId "n7" mapped to "/var/log" sets
	 * tmpBaseDir to "/var/log" and returns a tree of that directory with its children.
	 */
	protected Object buildFileBrowseModel(FileBrowseModel fbModel) throws Exception {
		if (this.getSelectedId() != null && this.getSelectedId().length() > 0) {
			if (fbModel.getParams() != null) {
				// The cached params replace this request's, so getAccountId and getBaseDir match
				// the session that issued the id.
				this.setFileBrowseParams(fbModel.getParams());
			}
			String path = fbModel.getVisitedDir().get(this.getSelectedId());
			if (path != null) {
				tmpBaseDir = path;
				TreeDataModel treeModel = createTreeDataModel();
				buildFileBrowsePath(fbModel, treeModel, path,this.isBuildPathToRoot());
				return treeModel;
			}
		} else if (fbModel.getModel() == null) {
			TreeDataModel treeModel = createTreeDataModel();
			if (this.getBaseDir() != null && this.getBaseDir().length() > 0) {
				String baseDir = this.getBaseDir();
				buildFileBrowsePath(fbModel, treeModel,baseDir,this.isBuildPathToRoot());
			} else {
				initFileBrowseRoots(fbModel, treeModel);
			}
			return treeModel;
		}
		return null;
	}

	protected TreeDataModel createTreeDataModel() {
		return new TreeDataModel();
	}

	/**
	 * Applies the updateFileInfo hook before building the node; a null info yields null, which
	 * every caller skips.
	 */
	protected TreeNodeDataModel createTreeNode(FileBrowseModel fbModel, FileInfo info) {
		if (info != null) {
			info = updateFileInfo(info);
			TreeNodeDataModel node = new TreeNodeDataModel();
			node.setData(info);
			if (!info.isALeafNode()) {
				node.setNodes(null);
			}
			if (fbModel != null && fbModel.getVisitedDir() != null) {
				// This registration is what lets a later request expand the node by its id alone.
				fbModel.getVisitedDir().put(info.getId(), info.getPath());
			}
			return node;
		}
		return null;
	}

	/**
	 * Hook for subclasses to adjust each entry; returns it unchanged here.
	 */
	protected FileInfo updateFileInfo(FileInfo info) {
		return info;
	}

	protected void initFileBrowseRoots(FileBrowseModel fbModel, TreeDataModel treeModel) throws Exception {
		initRootDirs(fbModel);
		if (fbModel.rootDirs != null) {
			// Children are added under the roots when there is a single root or when path-to-root
			// mode is off; with three roots in path-to-root mode only the three root nodes are
			// added.
			boolean addChilds = ((fbModel.rootDirs.size() == 1) || (!this.isBuildPathToRoot()));
			for (String rootFile : fbModel.rootDirs) {
				TreeNodeDataModel node = createTreeNode(fbModel, handler.createDirectoryInfo(rootFile));
				if (node != null) {
					treeModel.addNode(node);
					HashMap fileTypes = new HashMap();
					List<FileInfo> filesInfoList = handler.getFileList(rootFile, fileTypes);
					if (filesInfoList != null && addChilds) {
						filesInfoList = updateFilesInfoList(fbModel,filesInfoList);
						for (FileInfo info : filesInfoList) {
							TreeNodeDataModel child = createTreeNode(fbModel, info);
							if (child != null) {
								node.addNode(child);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Converts the path to its basic info only to get its id; a null info adds nothing.
	 */
	protected void addPathToSelectedIds(String path) {
		FileInfo info = handler.convertFileBasic(new File(path));
		if (info != null) {
			String id = info.getId();
			// paths holding a "{" pattern are selected as multi-file entries
			int index = path.indexOf("{");
			// A "{" at position 0 does not count; "/logs/app{1-3}.log" gets "multi_" before its
			// id, and an id that already has the prefix keeps a single one.
			if (index > 0) {
				if (!id.startsWith("multi_")) {
					id = "multi_" + id;
				}
			}
			addSelectedId(id);
		}
	}

	protected void addSelectedId(String id) {
		if (selectedIds == null) {
			selectedIds = new HashSet<String>();
		}
		selectedIds.add(id);
	}

	/**
	 * verifyPath may swap a pattern or file path for its parent directory, so the node and its
	 * children are built for the returned path.
	 */
	protected void buildFileBrowsePath(FileBrowseModel fbModel, TreeDataModel treeModel, String path, boolean buildPathToRoot) throws Exception {		
		path = verifyPath(fbModel, path);
		TreeNodeDataModel node = createTreeNode(fbModel, createDiretoryInfo(fbModel, path));
		if (buildPathToRoot && node != null) {
			buildNodesToRoot(fbModel, treeModel, node, path);
		} else {
			if (node != null){
				treeModel.addNode(node);
			}
		}
		if (node != null){
			buildNodeChilds(fbModel, treeModel, node, path);
		}
	}

	/**
	 * Example: 1500 entries with a cap of 1000 and TIME sorting are sorted by time, cut to the
	 * first 1000, and the node's count set to 1500 so the total is still reported. With another
	 * sorting type the list is cut in the order the handler returned it.
	 */
	protected void buildNodeChilds(FileBrowseModel fbModel, TreeDataModel treeModel, TreeNodeDataModel node, String path) throws Exception {
		HashMap fileTypes = new HashMap();
		List<FileInfo> filesInfoList = getFilesList(fbModel, path, fileTypes);
		if (filesInfoList != null) {
			int size = filesInfoList.size();
			boolean limitMaxFiles = false;
			if (this.getMaxFilesToShow() > 0 && size > this.getMaxFilesToShow()) {
				FilesInfoComparator comp = new FilesInfoComparator();
				if (MAX_FILES_TO_SHOW_SORTING_TYPE == FilesSortingType.TIME){
					comp.setSortByTime(true);
					Collections.sort(filesInfoList,comp);
				}
				filesInfoList = filesInfoList.subList(0, this.getMaxFilesToShow());
				limitMaxFiles = true;
			}
			for (FileInfo info : filesInfoList) {
				TreeNodeDataModel child = createTreeNode(fbModel, info);
				if (child != null) {
					node.addNode(child);
				}
			}
			if (limitMaxFiles) {
				node.setNodesCount(size);
			}
		}
	}

	/**
	 * Ancestors are nested in array order, each under the one before, starting from a top-level
	 * node; the browsed node goes under the last ancestor, or at top level when the array is
	 * empty.
	 */
	protected void buildNodesToRoot(FileBrowseModel fbModel, TreeDataModel treeModel, TreeNodeDataModel node, String path) throws Exception {
		FileInfo[] filesToRoot = createDiretoriesToRoot(fbModel, path);
		if (filesToRoot != null) {
			TreeNodeDataModel parentNode = null;
			for (FileInfo info : filesToRoot) {
				TreeNodeDataModel n = createTreeNode(fbModel, info);

				if (parentNode == null) {
					treeModel.addNode(n);
				} else {
					parentNode.addNode(n);
					parentNode.setNodesCount(-1);
				}
				parentNode = n;
			}
			if (parentNode != null) {
				parentNode.addNode(node);
				parentNode.setNodesCount(-1);
			} else {
				treeModel.addNode(node);
			}
		}
	}

	/**
	 * A path already in the visited-info map is only marked selected. Otherwise, for
	 * "/logs/app{1-3}.log" the loop takes the text before "{" plus a placeholder name,
	 * "/logs/apptest", and moves to its parent "/logs"; the first pass marks the original path
	 * selected, and the result is the first parent without a "{". That path must pass the
	 * handler's check or an IllegalArgumentException is thrown.
	 */
	protected String verifyPath(FileBrowseModel fbModel, String path) throws Exception {
		FileInfo info = (FileInfo) fbModel.getVisitedPathToInfo().get(path);
		if (info != null) {
			this.addPathToSelectedIds(path);
			return path;
		}
		String result = path;
		try {
			// walk up from a "{" pattern to the nearest concrete directory
			int index = path.lastIndexOf("{");
			boolean found = false;
			if (index > 0) {
				int dirIndex = path.lastIndexOf("/");
				int dirIndex1 = path.lastIndexOf("\\");
				if (dirIndex == -1 || dirIndex1 > dirIndex) {
					dirIndex = dirIndex1;
				}
				if (dirIndex == -1) {
					dirIndex = 0;
				}
				// A "{" before the last separator sits in a directory part, so the loop starts
				// from the full path and climbs one level at a time.
				if (index < dirIndex) {
					index = path.length();
				}
			}
			while (index >= 0) {
				String tmpPath = path.substring(0, index) + "test";
				File f = handler.getFileFromPath(tmpPath);
				path = f.getParent();
				path = (handler.updatePath(path));
				index = path.lastIndexOf("{");
				if (!found) {
					this.addPathToSelectedIds(result);	
					found = true;
				}
				result = path;
			}

			if (!handler.verifyPath(path, true)) {
				throw new IllegalArgumentException("Path cannot be browsed: " + path);
			}

			// A plain path without any "{" is itself marked selected.
			if (index == -1 && !found) {
				this.addPathToSelectedIds(path);
			}
			path = result;
		} catch (MiddlewareNotDirectoryException e) {
			// When the handler reports a non-directory and files are allowed, the path is taken as
			// a file: it is marked selected and its parent directory is browsed instead.
			if (!this.isDirectoryOnly()) {
				try {
					File f = handler.getFileFromPath(path);
					if (f != null) {
						this.addPathToSelectedIds(path);
						path = f.getParent();
						path = (handler.updatePath(path));
					}
				} catch (Exception e1) {
				}
			}
		}
		return path;
	}

	/**
	 * Prefers info cached in the model for this path over asking the handler again.
	 */
	protected FileInfo createDiretoryInfo(FileBrowseModel fbModel, String path) throws Exception {
		FileInfo info = (FileInfo) fbModel.getVisitedPathToInfo().get(path);
		if (info != null) {
			return info;
		}
		return handler.createDirectoryInfo(path);
	}

	protected FileInfo[] createDiretoriesToRoot(FileBrowseModel fbModel, String path) throws Exception {
		return handler.createDirectoriesToRoot(path);
	}

	/**
	 * Both routes end in createFilesList, so subclasses can override either the cached-info
	 * overload or the listing itself.
	 */
	protected List<FileInfo> getFilesList(FileBrowseModel fbModel, String path, HashMap fileTypes) throws Exception {
		FileInfo info = (FileInfo) fbModel.getVisitedPathToInfo().get(path);
		if (info != null) {
			return getFilesList(fbModel, info, fileTypes);
		}
		return createFilesList(fbModel, path, fileTypes);
	}

	protected List<FileInfo> createFilesList(FileBrowseModel fbModel, String path, HashMap fileTypes) throws Exception {
		List<FileInfo> result = handler.getFileList(path, fileTypes);
		if (result != null) {
			result = updateFilesInfoList(fbModel, result);
		}
		return result;
	}
	
	protected List<FileInfo> getFilesList(FileBrowseModel fbModel, FileInfo info, HashMap fileTypes) throws Exception {
		return createFilesList(fbModel, info.getPath(), fileTypes);
	}

	/**
	 * Hook for subclasses to filter or reorder listings; returns the list unchanged here.
	 */
	protected List<FileInfo> updateFilesInfoList(FileBrowseModel fbModel, List<FileInfo> filesInfoList) {
		return filesInfoList;
	}

	/**
	 * Roots depend on the selectedId and are stored on the model for initFileBrowseRoots to read.
	 */
	private void initRootDirs(FileBrowseModel fbModel) throws Exception {
		fbModel.rootDirs = handler.getRootDirs(getSelectedId());
	}

	@Override
	protected boolean isValidLoadedModel(Object model) {
		// A node expansion always accepts the cached model, since its visited map is required.
		if (this.getSelectedId() != null && this.getSelectedId().length() > 0) {
			return true;
		}
		if (model instanceof FileBrowseModel) {
			FileBrowseModel fbModel = (FileBrowseModel) model;
			FileBrowseParams loadParams = fbModel.getParams();
			// Otherwise the params must be the same object or equal; null against non-null params
			// rejects the cached model.
			if (this.fileBrowseParams == loadParams) {
				return true;
			} else if (this.fileBrowseParams != null && loadParams != null) {
				return this.fileBrowseParams.equals(loadParams);
			}
		}
		return false;
	}

	public String getAccountId() {
		return fileBrowseParams != null ? fileBrowseParams.getAccountId() : null;
	}

	/**
	 * Environment variables are substituted, then everything from the first "?" past position 0 is
	 * cut, so "/logs/app?x=1" becomes "/logs/app".
	 */
	public String getBaseDir() {
		if (tmpBaseDir != null) {
			return this.tmpBaseDir;
		}
		String result = fileBrowseParams != null ? fileBrowseParams.getBaseDir() : null;
		if (result != null) {
			result = ZalmerioUtil.replaceWithEnvVariables(result);
		}
		if (result != null && result.length() > 0) {
			int index = result.indexOf("?");
			if (index > 0) {
				result = result.substring(0, index);
			}
		}
		return result;
	}

	private static String toSafeString(Object obj) {
		return obj == null ? null : obj.toString().trim();
	}

	public FileBrowseParams getFileBrowseParams() {
		return fileBrowseParams;
	}

	public void setFileBrowseParams(FileBrowseParams fileBrowseParams) {
		this.fileBrowseParams = fileBrowseParams;
	}

	@Override
	public Set<String> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(Set<String> selectedIds) {
		this.selectedIds = selectedIds;
	}

	public String getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	public boolean isBuildPathToRoot() {
		return buildPathToRoot;
	}

	public void setBuildPathToRoot(boolean buildPathToRoot) {
		this.buildPathToRoot = buildPathToRoot;
		buildToPathInit = true;
	}

	public boolean isDirectoryOnly() {
		return isDirectoryOnly;
	}

	public void setDirectoryOnly(boolean isDirectoryOnly) {
		this.isDirectoryOnly = isDirectoryOnly;
	}

	public int getMaxFilesToShow() {
		return maxFilesToShow;
	}

	public void setMaxFilesToShow(int maxFilesToShow) {
		this.maxFilesToShow = maxFilesToShow;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public String getTransformerId() {
		return transformerId;
	}

	public void setTransformerId(String transformerId) {
		this.transformerId = transformerId;
	}

	public JsonNode getFileFilterConfig() {
		return fileFilterConfig;
	}

	public void setFileFilterConfig(JsonNode fileFilterConfig) {
		this.fileFilterConfig = fileFilterConfig;
	}
}
