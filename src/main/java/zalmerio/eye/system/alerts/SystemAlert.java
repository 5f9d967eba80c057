/*
 * An alert of the node itself (a failed checksum of a log sync ...): level, key (one kind of
 * alert of one object), policy, template of its message, category, text and extra values for the
 * template (TASK_NAME, ALERT_EMAIL_ADDRESSES ...).
 */
package zalmerio.eye.system.alerts;

import java.util.HashMap;

public class SystemAlert {
	protected int level;
	protected String key;
	protected String policyId;
	protected String templateId;
	protected int type;
	protected String category;
	protected String text;
	protected HashMap<String, Object> extraData;
	protected long time = System.currentTimeMillis();

	public SystemAlert(int level, String key, String policyId, String templateId, int type, String category, String text) {
		this.level = level;
		this.key = key;
		this.policyId = policyId;
		this.templateId = templateId;
		this.type = type;
		this.category = category;
		this.text = text;
	}

	public void setExtraData(HashMap<String, Object> extraData) {
		this.extraData = extraData;
	}

	public HashMap<String, Object> getExtraData() {
		return extraData;
	}

	public String getKey() {
		return key;
	}

	public String getPolicyId() {
		return policyId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}
}
