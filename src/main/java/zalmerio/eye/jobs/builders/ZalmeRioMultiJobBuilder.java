/*
 * Base of the builders that make a group job, or the list of jobs of one.
 */
package zalmerio.eye.jobs.builders;

public abstract class ZalmeRioMultiJobBuilder extends ZalmeRioJobBuilder {
}
