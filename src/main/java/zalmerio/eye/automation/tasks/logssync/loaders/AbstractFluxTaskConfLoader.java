/*
 * Empty abstract base for the loaders that fill a task's sync configuration.
 */
package zalmerio.eye.automation.tasks.logssync.loaders;

public abstract  class AbstractFluxTaskConfLoader implements FluxTaskConfLoader {

}
