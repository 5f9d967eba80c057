/*
 * Plain data holder for one upgrade: its id, source and target versions, description and list of
 * step actions, with Lombok-generated accessors and toString.
 */
package zalmerio.eye.admin.upgrade.pojo;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class UpgradeActionsJson {
    public String upgradeId;
    public String versionFrom;
    public String versionTo;
    public String description;
    public List<StepActionJson> steps;
}
