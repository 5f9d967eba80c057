/*
 * Message "syncLogsDirectory": a node that syncs a directory of this node sends the directory's
 * request (with what it knows of the files); this node walks the directory and answers all the
 * file results (with their bytes) and errors of the walk.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.ArrayList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class SyncLogsDirectoryConsumerHandler extends ZalmerioMessageConsumerHandler {

	public static final String HANDLER_KEY = "syncLogsDirectory";

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "executeTask"))
			return;
		try {
			SynclogsDiretoryRequest request = (SynclogsDiretoryRequest) message.getData();
			SyncLogsDirectoryRunner runner = new SyncLogsDirectoryRunner();
			runner.setRequest(request);
			if (!runner.init()) {
				responseMessage.setError("No directory to sync in the request");
				return;
			}
			SyncLogsDirectoryRunnerResult result = runner.getResult();
			Thread walk = new Thread(runner, "sync-logs-remote-" + runner.getDirectoryRunnerKey());
			walk.setDaemon(true);
			walk.start();
			ArrayList<SyncLogsFileResult> results = new ArrayList<SyncLogsFileResult>();
			while (!result.isDone()) {
				SyncLogsFileResult fileResult = result.poll(1000L);
				if (fileResult != null)
					results.add(fileResult);
			}
			walk.join();
			ArrayList<Object> response = new ArrayList<Object>();
			response.add(results);
			response.add(new ArrayList<String>(result.getErrors()));
			responseMessage.setData(response);
		} catch (Exception e) {
			log.error("Failed to sync directory for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to sync directory for message " + getErrorProperties(message), e);
		}
	}
}
