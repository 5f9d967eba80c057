/*
 * Builds time-prepared data wrappers, choosing between the columnar subclass and the plain wrapper
 * according to one process-wide flag. The flag is a volatile static, so a change made by
 * useColumnar or reset is seen by threads that call create afterwards, while wrappers already
 * built keep their type. The overloads that take metadata delegate to the matching no-arg or sized
 * create, then set the log id, type and created time on the result.
 */
package zalmerio.eye.data.common.prepared.types;

import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;

public final class TimePreparedDataWrapperFactory {

    /**
     * Starts true, so columnar wrappers are built unless useColumnar(false) has been called; reset
     * restores this starting value.
     */
    private static volatile boolean columnarEnabled = true;

    private TimePreparedDataWrapperFactory() {
    }

    public static void useColumnar(boolean columnar) {
        columnarEnabled = columnar;
    }

    public static void reset() {
        columnarEnabled = true;
    }

    public static boolean isColumnarEnabled() {
        return columnarEnabled;
    }

    public static TimePreparedDataWrapper<SimpleLogDataStreamResult> create() {
        return columnarEnabled
                ? new ColumnarTimePreparedDataWrapper()
                : new TimePreparedDataWrapper<>();
    }

    /**
     * expectedSlots only reaches the columnar constructor; when the flag is off it is ignored and
     * a default plain wrapper is built.
     */
    public static TimePreparedDataWrapper<SimpleLogDataStreamResult> create(int expectedSlots) {
        return columnarEnabled
                ? new ColumnarTimePreparedDataWrapper(expectedSlots)
                : new TimePreparedDataWrapper<>();
    }

    public static TimePreparedDataWrapper<SimpleLogDataStreamResult> create(String logId, String type, long createdTime) {
        TimePreparedDataWrapper<SimpleLogDataStreamResult> w = create();
        w.setLogId(logId);
        w.setType(type);
        w.setCreatedTime(createdTime);
        return w;
    }

    public static TimePreparedDataWrapper<SimpleLogDataStreamResult> create(String logId, String type, long createdTime, int expectedSlots) {
        TimePreparedDataWrapper<SimpleLogDataStreamResult> w = create(expectedSlots);
        w.setLogId(logId);
        w.setType(type);
        w.setCreatedTime(createdTime);
        return w;
    }

}
