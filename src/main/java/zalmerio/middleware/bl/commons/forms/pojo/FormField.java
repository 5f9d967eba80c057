/*
 * Describes one form field: its id, current value, display and behavior flags, and a list of alias
 * fields that share its id. Setting a value passes it to every alias, so all occurrences of one id
 * in a form hold the same value. Form builds the alias list when it merges fields by id. Most
 * members are plain properties; hideIfEmpty and showIfPropertyIsOn are bound explicitly to those
 * JSON names.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;

public class FormField extends UIPrefs implements Serializable, Cloneable {
	private static final long serialVersionUID = 6232704581959867111L;

	protected String id = null;
	protected Object value = null;

	protected String fieldName = null;
	protected String clazz;
	protected boolean hideIfEmpty;
	protected boolean extraData;
	protected boolean constValue = false;
	protected boolean encryptField = false;

	protected Object actions;
	protected String showIfPropertyIsOn = null;
	/**
	 * Other fields with the same id, filled by addAliasField. It stays null until the first alias
	 * is added.
	 */
	protected List<FormField> aliasFields;
	/**
	 * When true, Form.updateAllFieldValues leaves value untouched.
	 */
	protected boolean alwaysUseDefault;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
		// Propagation is recursive: an alias that has aliases of its own passes the value on. With
		// a null or empty list only this field changes.
		if(CollectionUtils.isNotEmpty(aliasFields))
			for(FormField field : aliasFields)
				field.setValue(value);
	}

	@JsonProperty("hideIfEmpty")
	public boolean isHideIfEmpty() {
		return hideIfEmpty;
	}
	@JsonProperty("hideIfEmpty")
	public void setHideIfEmpty(boolean hideIfEmpty) {
		this.hideIfEmpty = hideIfEmpty;
	}
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy: the clone shares value, actions and the aliasFields list with this field.
		return super.clone();
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public boolean isExtraData() {
		return extraData;
	}
	public void setExtraData(boolean extraData) {
		this.extraData = extraData;
	}
	public String getClazz() {
		return clazz;
	}
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	public boolean isConstValue() {
		return constValue;
	}
	public void setConstValue(boolean constValue) {
		this.constValue = constValue;
	}
	public boolean isEncryptField() {
		return encryptField;
	}
	public void setEncryptField(boolean encryptField) {
		this.encryptField = encryptField;
	}

	public Object getActions() {
		return actions;
	}

	public void setActions(Object actions) {
		this.actions = actions;
	}

	@JsonProperty("showIfPropertyIsOn")
	public String getShowIfPropertyIsOn() {
		return showIfPropertyIsOn;
	}

	@JsonProperty("showIfPropertyIsOn")
	public void setShowIfPropertyIsOn(String showIfPropertyIsOn) {
		this.showIfPropertyIsOn = showIfPropertyIsOn;
	}

	public boolean isAlwaysUseDefault() {
		return alwaysUseDefault;
	}

	public void setAlwaysUseDefault(boolean alwaysUseDefault) {
		this.alwaysUseDefault = alwaysUseDefault;
	}

	/**
	 * The list is created on first use. Duplicates are not checked, so adding the same field twice
	 * stores it twice and it is set twice per setValue.
	 */
	public void addAliasField(FormField field){
		if(aliasFields == null)
			aliasFields = new ArrayList<FormField>();
		aliasFields.add(field);
	}
}
