/*
 * Fetches a file listing from a node by sending a FileListRequest through the messaging API.
 */
package zalmerio.eye.media.api;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.messaging.producers.browse.FileListRequestMessageProducer;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.api.APIMessagingUtil;

public class FileSystemAPIHelper {
    /**
     * The request goes both on the message and on the handler. nodePath is passed as given, with
     * no URI conversion, and handler errors become a RuntimeException.
     */
    public static XFileInfo[] getFiles(FileListRequest req,  UserContext userContext, String nodePath){
        FileListRequestMessageProducer handler = new FileListRequestMessageProducer();
        ZalmeRioMessage message = handler.getMessageRequest();
        message.setData(req);
        handler.setReq(req);

        APIMessagingUtil.runApi(userContext, nodePath, handler);

        if(handler.hasError()) {
            throw new RuntimeException(handler.getError(),handler.getCause());
        }
        return handler.getFileInfos();
    }

}
