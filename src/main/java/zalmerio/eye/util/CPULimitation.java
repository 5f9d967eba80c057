/*
 * A limit on the share of the CPU a piece of work may take. The first-time actions only declare
 * one: their limits (firstTimeActions.*.cpuLimit) are handed to the startup wizard as numbers.
 */
package zalmerio.eye.util;

public class CPULimitation {
}
