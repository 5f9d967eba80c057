/*
 * Access to what an account points at; verify checks that the account's settings reach it, and
 * getLastErrorMessage tells why the last check failed.
 */
package zalmerio.eye.media;

public interface Media {

	public boolean verify(Account account, boolean debugMode);

	public String getLastErrorMessage();
}
