/*
 * A part of the node that the site management keeps up: init at start, maintenance on its
 * schedule, checkForChanged to reload changed settings.
 */
package zalmerio.eye;

public interface SiteManagementModule {
	String getName();

	void init();

	void maintenance();

	void checkForChanged();
}
