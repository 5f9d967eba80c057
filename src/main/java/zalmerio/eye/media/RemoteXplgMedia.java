/*
 * Media for a remote node in the cluster. The file list is fetched by sending a FileListRequest
 * message to the node whose id equals the account id, and account verification is handed to
 * RemoteApiHelper. The other overrides return fixed values: connect and close return false, file
 * arrays are empty, getType and getHomeDir return null, and isConnected returns true.
 */
package zalmerio.eye.media;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.messaging.producers.browse.FileListRequestMessageProducer;
import zalmerio.eye.remote.RemoteApiHelper;

public class RemoteXplgMedia extends AbstractRemoteMedia {
    private static final Logger log = Logger.getLogger(RemoteXplgMedia.class);
    /**
     * Held only for getId and setId.
     */
    protected String id = null;
    @Override
    public String getType() {
        return null;
    }

    @Override
    public boolean connect(Account account) {
        return false;
    }

    @Override
    public XFileInfo[] getFileList(String source) {
        return new XFileInfo[0];
    }

    @Override
    public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public JobStatus getJobStatus() {
        return null;
    }

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public boolean isConnected() {
        // getList opens and closes its own connection on every call, so no connection state is
        // kept between calls.
        return true;
    }

    @Override
    public int getFileType(String unixStylePath) {
        return 0;
    }

    @Override
    public XFileInfo[] getList(FileListRequest request) {
        try {
            // The account's id doubles as the cluster node id; an unknown or disabled node yields
            // an empty array.
            XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(account.getId());
            if (node != null && node.isEnabled()) {
                ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
                if (comm != null) {
                    comm.connect();
                    ZalmeRioMessage result;
                    try {
                    FileListRequestMessageProducer handler = new FileListRequestMessageProducer();
                    ZalmeRioMessage message = handler.getMessageRequest();
                    message.setData(request);
                    ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
                    // The request is sent and the reply is then read on the same executer, so the
                    // two calls must stay in this order.
                    executer.sendMessage(message);
                    result=executer.receiveMessage();
                    } finally {
                        comm.close();
                    }
                    if (result.getData() != null) {
                        // The reply data is cast to XFileInfo[]. A null payload falls through to
                        // an empty array.
                        return (XFileInfo[]) result.getData();
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a failed cast, is logged with its exception and returns
            // an empty array, which callers cannot tell apart from an empty listing.
            log.error("Failed to get File List", e);
        }
        return new XFileInfo[0];
    }

    @Override
    public int getFileType(String unixStylePath, HashMap fileTypes) {
        return 0;
    }

    @Override
    public String getHomeDir() {
        return null;
    }

    @Override
    public File createFile(String pathname, XFileInfo xfileInfo) {
        return null;
    }

    @Override
    public boolean verify(Account account, boolean debugMode) {
        try {
            // An account of another type fails the cast, and that exception, like any other thrown
            // here, results in false.
            return RemoteApiHelper.verifyRemote((RemoteXplgAccount) account,true);
        } catch (Exception e) {
            log.error("Failed to verify remote account", e);
        }
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id=id;
    }
}
