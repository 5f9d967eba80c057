/*
 * Verifies a form-backed request. It checks the form path and submitted values, then loads the
 * form from that path. The subclass's result object is filled from the form and values, and the
 * subclass then judges it. Callers set path, values and the on-save flag before verifyData runs.
 * Subclasses supply getResultObject and verifyResult. A save whose values mark the item "disabled"
 * skips verification and reports success.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import java.util.Map;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.VerifyBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

public abstract class VerifyFormBEExecuter extends VerifyBEExecuter {

	protected String path = null;
	protected Map<String, Object> values = null;
	protected boolean isOnSave;

	public VerifyFormBEExecuter() {
		super();
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
	}

	@Override
	protected boolean verifyData() throws Exception {

		// A null or empty path fails here, before any form is loaded or any value is read.
		if (this.path == null || this.path.length() == 0)
			throw new IllegalArgumentException("No form was supplied");
		else if (isOnSave && isOnSave && getValues().get("enabled") != null && getValues().get("enabled").toString().equals("disabled"))
				return true;

		Form form = getForm();

		// A null form from getForm falls through to the final throw, which has the same message as
		// a missing path.
		if (form != null) {
			try{
				return verifyFormData(form, getValues());
			}
			catch(Exception e) {
				// a failure without a message on a disabled account is reported as such
				if ((e.getMessage() == null || e.getMessage().length() == 0)
						&& getValues().get("enabled") != null && getValues().get("enabled").toString().equals("disabled"))
					throw new Exception("Verification failed - account is disabled");
				throw e;
			}
		}
		throw new IllegalArgumentException("No form was supplied");
	}

	protected Form getForm() throws Exception {
		return loadFile(this.path, Form.class, isResourcePath);
	}

	protected boolean verifyFormData(Form form, Map<String, Object> values) throws Exception {
		// The subclass supplies the object to check; a null result is rejected rather than treated
		// as passing.
		Object result = getResultObject();

		if (result != null) {
			// Submitted values are written into the result before plugin handling and
			// verifyResult, so the final check sees the user's data.
			FormUtil.updateFormValues(form, values, result);
			FormUtil.handlePlugin(result, values);
			return verifyResult(result);
		} else
			throw new IllegalArgumentException("No data was supplied");
	}

	protected abstract boolean verifyResult(Object result) throws Exception;

	protected abstract Object getResultObject();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public boolean isOnSave() {
		return isOnSave;
	}

	public void setOnSave(boolean onSave) {
		isOnSave = onSave;
	}
}
