/*
 * Carries the settings of one UI action, namely its key, display name, type, visibility and
 * selection flags, allowed roles and extra parameters, as a Jackson-mapped bean built on UIPrefs.
 * Jackson picks the concrete class from the JSON type property, sending actionGroup to ActionGroup
 * and everything else to Action itself. Null wrapper fields are left out of the output, while
 * primitive flags are always written. Equality extends the parent's check with a fixed subset of
 * the fields, and the hash code is computed from that same subset.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/**
 * The type id is read from the object's own type property rather than an added wrapper; an unknown
 * or missing id falls back to defaultImpl, so plain action JSON still maps to Action.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME, 
    include = JsonTypeInfo.As.EXISTING_PROPERTY, 
    property = "type",
    defaultImpl = Action.class
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ActionGroup.class, name = "actionGroup")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Action extends UIPrefs  {

    private static final long serialVersionUID = 3316296090433887975L;

	private String actionKey;
	private boolean isAdd;
	// Boolean wrappers here and below stay null when the JSON omits them, so NON_NULL drops them
	// again on output, keeping unset distinct from false.
	protected Boolean doubleCheck;
	
	protected Boolean allowMultiSelection;
	protected Boolean allowNoTypeSelection;
	protected Boolean inAdminModeOnly;
	//action param
	private String actionType;
	// Primitive flags such as this default to false and are always serialized.
	private boolean showAlways;
	private String displayName;
	private PermissionRole[] roles;
	private boolean showInSecurityOnly;
	private List<String> nodeTypesInAction;
	protected boolean hideIfDisabled;
	protected String isVisibleFieldName;
	protected String sourceType;
	protected String url;
	protected AdditionalParams additionalParams;

	public Action() {
		super();
	}

	public String getActionKey() {
		return actionKey;
	}

	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}


	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public List<String> getNodeTypesInAction() {
		return nodeTypesInAction;
	}

	public void setNodeTypesInAction(List<String> nodeTypesInAction) {
		this.nodeTypesInAction = nodeTypesInAction;
	}


	public Boolean getDoubleCheck() {
		return doubleCheck;
	}

	public void setDoubleCheck(Boolean doubleCheck) {
		this.doubleCheck = doubleCheck;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	// Naming the property isAdd keeps that key in JSON; otherwise bean rules would derive add from
	// the isAdd getter.
	@JsonProperty(value = "isAdd")
	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((actionKey == null) ? 0 : actionKey.hashCode());
		result = prime * result + ((actionType == null) ? 0 : actionType.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((doubleCheck == null) ? 0 : doubleCheck.hashCode());
		result = prime * result + (isAdd ? 1231 : 1237);
		result = prime * result + ((nodeTypesInAction == null) ? 0 : nodeTypesInAction.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Action other = (Action) obj;
		if (actionKey == null) {
			if (other.actionKey != null)
				return false;
		} else if (!actionKey.equals(other.actionKey))
			return false;
		if (actionType == null) {
			if (other.actionType != null)
				return false;
		} else if (!actionType.equals(other.actionType))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (doubleCheck == null) {
			if (other.doubleCheck != null)
				return false;
		} else if (!doubleCheck.equals(other.doubleCheck))
			return false;
		if (isAdd != other.isAdd)
			return false;
		if (nodeTypesInAction == null) {
			if (other.nodeTypesInAction != null)
				return false;
		} else if (!nodeTypesInAction.equals(other.nodeTypesInAction))
			return false;
		return true;
	}

	// Always reports action; setType below discards its argument, so this value never changes on
	// an Action instance.
	public String getType() {
		return "action";
	}

	public void setType(String type) {
	}

	/**
	 * @return the allowMultiSelection
	 */
	public Boolean getAllowMultiSelection() {
		return allowMultiSelection;
	}

	/**
	 * @param allowMultiSelection the allowMultiSelection to set
	 */
	public void setAllowMultiSelection(Boolean allowMultiSelection) {
		this.allowMultiSelection = allowMultiSelection;
	}

	public Boolean getAllowNoTypeSelection() {
		return allowNoTypeSelection;
	}

	public void setAllowNoTypeSelection(Boolean allowNoTypeSelection) {
		this.allowNoTypeSelection = allowNoTypeSelection;
	}

	public PermissionRole[] getRoles() {
		return roles;
	}

	public void setRoles(PermissionRole[] roles) {
		this.roles = roles;
	}

	public Boolean getInAdminModeOnly() {
			return inAdminModeOnly;
	}

	public void setInAdminModeOnly(Boolean inAdminModeOnly) {
		this.inAdminModeOnly = inAdminModeOnly;
	}

	// Annotating both getter and setter pins one JSON name for reading and writing.
	@JsonProperty(value = "showInSecurityOnly")
	public boolean isShowInSecurityOnly() {
		return showInSecurityOnly;
	}

	@JsonProperty(value = "showInSecurityOnly")
	public void setShowInSecurityOnly(boolean showInSecurityOnly) {
		this.showInSecurityOnly = showInSecurityOnly;
	}


	@JsonProperty(value = "showAlways")
	public boolean isShowAlways() {
		return showAlways;
	}

	@JsonProperty(value = "showAlways")
	public void setShowAlways(boolean showAlways) {
		this.showAlways = showAlways;
	}

	@JsonProperty(value = "hideIfDisabled")
	public boolean isHideIfDisabled() {
		return hideIfDisabled;
	}

	@JsonProperty(value = "hideIfDisabled")
	public void setHideIfDisabled(boolean hideIfDisabled) {
		this.hideIfDisabled = hideIfDisabled;
	}

	public String getIsVisibleFieldName() {
		return isVisibleFieldName;
	}

	public void setIsVisibleFieldName(String isVisibleFieldName) {
		this.isVisibleFieldName = isVisibleFieldName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public AdditionalParams getAdditionalParams() {
		return additionalParams;
	}
	public void setAdditionalParams(AdditionalParams additionalParams) {
		this.additionalParams = additionalParams;
	}


	// Free-form extras carried with the action; its type field is independent of the Action's own
	// type.
	public static class AdditionalParams {
		private String type;
		private boolean shouldSaveAlert;
		private String viewType;

		/**
		 * The public no-argument constructor lets Jackson create the object before calling the
		 * setters.
		 */
		public AdditionalParams() {}
		public void setType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public boolean isShouldSaveAlert() {
			return shouldSaveAlert;
		}

		public void setShouldSaveAlert(boolean shouldSaveAlert) {
			this.shouldSaveAlert = shouldSaveAlert;
		}

		public String getViewType() {
			return viewType;
		}

		public void setViewType(String viewType) {
			this.viewType = viewType;
		}
	}
}
