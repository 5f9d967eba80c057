/*
 * One step of an upgrade actions file: the class of the step and the values Jackson sets on it.
 */
package zalmerio.eye.admin.upgrade.pojo;

import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class StepActionJson {
    public String className;
    public Map<String, Object> values;
}
