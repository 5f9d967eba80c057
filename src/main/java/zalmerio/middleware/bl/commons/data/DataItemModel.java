/*
 * Adds nothing to PlainModel; it is the element type read from JSON files.
 */
package zalmerio.middleware.bl.commons.data;

import zalmerio.middleware.bl.commons.PlainModel;

public class DataItemModel extends PlainModel {

}
