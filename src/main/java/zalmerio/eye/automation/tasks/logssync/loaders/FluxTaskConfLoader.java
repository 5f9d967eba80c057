/*
 * Contract for strategies that fill a SyncLogsTask's configuration and may fail with I/O errors.
 */
package zalmerio.eye.automation.tasks.logssync.loaders;

import java.io.IOException;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;

public interface FluxTaskConfLoader {

    void load(SyncLogsTask task) throws IOException;
}
