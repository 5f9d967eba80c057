/*
 * Holds a form definition as a serializable, cloneable view object: header, display name,
 * sections, configuration and optional prefs. Fields are reached only through the sections.
 * getAllFormFields flattens them into a map keyed by field id. A later field whose id was already
 * seen is attached to the first one as an alias instead of being added. updateAllFieldValues uses
 * that map to push submitted values into the fields, and through the aliases into every copy of
 * the same id.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class Form implements Serializable, ZalmerioView, Cloneable{

	private static final long serialVersionUID = -7520908012847952846L;
	
	protected FormHeader header;
	protected String displayName;
	/**
	 * Null prefs are left out of the JSON rather than written as null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected Map<String, Object> prefs;
	protected FormSection[] sections = null;
	protected FormConfiguration formConfig;



	public FormConfiguration getFormConfig() {
		return formConfig;
	}

	public void setFormConfig(FormConfiguration formConfig) {
		this.formConfig = formConfig;
	}

	public FormSection[] getSections() {
		return sections;
	}

	public void setSections(FormSection[] sections) {
		this.sections = sections;
	}

	public FormHeader getHeader() {
		return header;
	}

	public void setHeader(FormHeader header) {
		this.header = header;
	}
	
	/**
	 * Kept out of JSON so the computed map is not serialized as a property. Example: sections
	 * holding fields a, b and a give a map with a and b, and the second a becomes an alias of the
	 * first. Setting a later therefore sets both. Each call attaches aliases to the same field
	 * objects again.
	 */
	@JsonIgnore
	public Map<String, FormField> getAllFormFields(){
		Map<String, FormField> map = new HashMap<String, FormField>();

		if (this.sections != null) {
			for  ( FormSection section : this.sections) {
				FormField[] fields = section.getAllFields();
				if (fields != null) {
					for (FormField field : fields) {
						String fieldId = field.getId();
						FormField formField = map.get(fieldId);
						if (formField == null) {
							map.put(field.getId(), field);
						} else {
							formField.addAliasField(field);
						}
					}
				}
			}
		}
		
		return map;
	}
	
	
	public void updateAllFieldValues(Map<String, Object> map){
		Map<String, FormField> fieldsMap = getAllFormFields();
		
		// getAllFormFields always returns a map, so in practice this only stops on a null input
		// map.
		if (fieldsMap == null || map == null)
			return;
		// Keys with no matching field id are ignored.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			FormField field = fieldsMap.get(entry.getKey());
			if (field != null && !field.isAlwaysUseDefault()) // fields marked always-use-default keep their default value
				field.setValue(entry.getValue());
		}
	}


	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone is shallow. The copy then gets its own sections array and cloned section
		// objects, while header, formConfig and prefs stay shared with this form.
		Form form = (Form)super.clone();
		form.sections = sections.clone();
		for(int i = 0; i < sections.length; i++)
			form.sections[i] = (FormSection)sections[i].clone();
		return form;
	}

	public Map<String, Object> getPrefs() {
		return prefs;
	}

	public void setPrefs(Map<String, Object> prefs) {
		this.prefs = prefs;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Each section updates itself; nothing happens when the form has no sections.
	 */
	public void updateVisibilty(){
		if(this.sections != null)
			for(FormSection section : this.sections)
				section.updateVisibility();
	}
}
