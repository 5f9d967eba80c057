/*
 * Builds a config whose file and directory rule sets have no include rules and OR logic; every
 * other setting keeps its default.
 */
package zalmerio.eye.util.files.traversal;

import java.util.List;

public class TraversalUtil {

    public static TraversalConfig buildALL() {
        return new TraversalConfig()
                .setFileRules(buildAllRuleSet())
                .setDirectoryRules(buildAllRuleSet());
    }

    public static TraversalConfig.RuleSet buildAllRuleSet() {
        // List.of() is immutable, so include rules must be added by replacing the list, not
        // through getInclude().add.
        return new TraversalConfig.RuleSet().setInclude(List.of()).setLogic(TraversalConfig.LogicType.OR);
    }

}
