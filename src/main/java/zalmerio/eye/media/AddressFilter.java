/*
 * Chooses accounts of the address book: an account is listed when isAccepted returns true.
 */
package zalmerio.eye.media;

public interface AddressFilter {

	public boolean isAccepted(Account account);
}
