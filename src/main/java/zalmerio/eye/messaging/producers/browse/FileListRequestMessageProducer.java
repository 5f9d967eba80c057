/*
 * Sends the request held in req as a message with handler key "fileListRequest" and turns the
 * response into an XFileInfo array. The response may carry raw File objects, which are converted
 * and written back as the response data. It may instead carry an already built XFileInfo array,
 * which is taken as is. With no data, an error in the response is passed to updateError. Callers
 * set req before the request is built and read the result through getFileInfos.
 */
package zalmerio.eye.messaging.producers.browse;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Stream;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/**
 * create a file request to the server and creates XFileInfo[] from a filelist response
 */
public class FileListRequestMessageProducer extends ZalmerioMessageProducerHandler {

    protected XFileInfo[] fileInfos;
    protected FileListRequest req;

    @Override
    protected ZalmeRioMessage getRequest() {
        final ZalmeRioMessage message = new ZalmeRioMessage();
        message.setHandlerKey("fileListRequest");
        message.setData(req);
        return message;
    }

    @Override
    protected void responseArrived(ZalmeRioMessage response) {

        if (response.getData() != null) {

            if (response.getData() instanceof File[]) {

                Stream<File> files = Arrays.stream((File[]) response.getData());
                fileInfos = files.map(file -> {
                    XFileInfo fileInfo = new XFileInfo();

                    // A File with an empty name, such as a file system root, has no useful parent,
                    // so its whole path becomes the name and the directory is empty.
                    if (file.getName().isEmpty()) {
                        fileInfo.setDirectory("");
                        String path = file.getPath();
                        fileInfo.setName(path);
                    } else {
                        fileInfo.setDirectory(file.getParent());
                        fileInfo.setName(file.getName());
                    }

                    fileInfo.setIsDirectory(file.isDirectory());
                    fileInfo.setLastUpdate(file.lastModified());
                    fileInfo.setSize(file.length());

                    return fileInfo;

                }).toArray(XFileInfo[]::new);
                response.setData(fileInfos);
            } else {
                fileInfos = (XFileInfo[]) response.getData();
            }

        } else if (response.containsError()) {

            updateError(response);
        }
    }

    public XFileInfo[] getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(XFileInfo[] fileInfos) {
        this.fileInfos = fileInfos;
    }

    public FileListRequest getReq() {
        return req;
    }

    public void setReq(FileListRequest req) {
        this.req = req;
    }

}
