/*
 * An asset whose settings can be checked against what they point at (a node, a plugin's source).
 */
package zalmerio.core.assets.services.actions.impl.verify;

public interface Verifiable {

	public VerifyResponse verify(VerifyRequest request) throws Exception;

	public boolean isVerifiable();
}
