/*
 * Work listed among the node's running processes, which can be asked to stop.
 */
package zalmerio.eye.system;

public interface ZalmeRioSystemProcess {
	void stop();
}
