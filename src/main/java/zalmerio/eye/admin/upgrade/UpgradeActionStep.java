/*
 * An upgrade step that has a name and runs as a plain Runnable.
 */
package zalmerio.eye.admin.upgrade;

public interface UpgradeActionStep extends Runnable {

	public abstract String name();
	
	/**
	 * By default the version pair is ignored and the step just runs. Steps that depend on versions
	 * override this method.
	 */
	default public void upgrade(String fromVer,String toVer) {
		run();
	}
	
	
}
