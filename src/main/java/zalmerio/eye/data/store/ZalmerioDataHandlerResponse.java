/*
 * What a data handler answers.
 */
package zalmerio.eye.data.store;

public class ZalmerioDataHandlerResponse {
}
