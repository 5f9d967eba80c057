/*
 * Work done for one store after its data is committed; the store calls process with what was
 * committed.
 */
package zalmerio.eye.data.store;

public abstract class ZalmerioDataHandler {
	public abstract ZalmerioDataHandlerResponse process(ZalmerioDataHandlerRequest request);
}
