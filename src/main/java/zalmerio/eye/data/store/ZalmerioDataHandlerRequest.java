/*
 * What a data handler is asked to do after a commit.
 */
package zalmerio.eye.data.store;

public class ZalmerioDataHandlerRequest {
}
