/*
 * What the consumers of a scanner's thread pool report (runs done and failed).
 */
package zalmerio.eye.admin.wizards.common.scanner;

import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class WizardScannerSorterConsumptionInfo extends ResourceConsumptionInfo {
}
