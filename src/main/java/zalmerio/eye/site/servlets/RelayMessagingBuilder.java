/*
 * Lombok-built helper that wraps an incoming servlet request and handles the relay wire format.
 * That format is an int check code and then, only when the code is 1, a serialized ZalmeRioMessage
 * followed by its attached files. getRequestMessage decodes that format for "send" requests, and
 * toWire encodes a message the same way for forwarding. prepareMessage runs a two-step exchange: a
 * "send" call creates a handler and stores it in HttpCommunicationManager under messageId, and a
 * later "receive" call with the same id writes that handler's response and removes it.
 */
package zalmerio.eye.site.servlets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Builder;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.http.HttpCommunicationManager;
import zalmerio.common.messaging.util.MessageFileUtil;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

@Builder
public class RelayMessagingBuilder {
    /**
     * Deserialization accepts classes in zalmerio packages and their subpackages, plus classes of
     * the java.base module. It rejects every other class.
     */
    private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config
            .createFilter("zalmerio.**;java.base/*;!*");

    protected HttpServletRequest request;

    public ZalmeRioMessage getRequestMessage() {
        String messageId = request.getParameter("messageId");
        String action = request.getParameter("action");
        // The check ignores case. A missing action or any action other than send returns null
        // without reading the body.
        if (action == null || !action.equalsIgnoreCase("send"))
            return null;
        String compressTrafficStr = request.getParameter("compressTraffic");
        boolean compressTraffic = compressTrafficStr == null ? true : !compressTrafficStr.trim().equals("false");
        ZalmeRioMessage requestMessage = null;
        ZalmeRioMessage responseMessage = null;
        HttpCommunicationManager mgr = HttpCommunicationManager.getInstance();

        try {
            ObjectInputStream ois = new ObjectInputStream(request.getInputStream());
            ois.setObjectInputFilter(REQUEST_FILTER);
            // A check code of 1 means a message follows. Any other code leaves the result null.
            int checkCode = ois.readInt();
            if (checkCode == 1) {
                requestMessage = (ZalmeRioMessage) ois.readObject();
                MessageFileUtil.readFiles(ois, requestMessage);
            }
            ois.close();

        } catch (Throwable e) {
            ErrorModel.log.error("Failed to read request message from client " + request.getRemoteAddr(), e);
        }
        return requestMessage;
    }

    protected void prepareMessage(HttpServletRequest request, HttpServletResponse response) {

        try {
            final int OK_CODE = 0;
            final int ERROR_CODE = 1;
            response.setHeader("Content-Type", "application/octet-stream");
            String messageId = request.getParameter("messageId");
            String action = request.getParameter("action");
            String compressTrafficStr = request.getParameter("compressTraffic");
            // Compression is on unless the trimmed parameter equals "false" exactly. For example,
            // "False" still compresses because the comparison is case-sensitive.
            boolean compressTraffic = compressTrafficStr == null ? true : !compressTrafficStr.trim().equals("false");
            ZalmeRioMessage requestMessage = null;
            ZalmeRioMessage responseMessage = null;
            HttpCommunicationManager mgr = HttpCommunicationManager.getInstance();
            ObjectOutputStream os = null;
            try {
                if (compressTraffic) {
                    // The object stream is layered over gzip, so the client must decompress before
                    // reading the objects.
                    GZIPOutputStream gzos = new GZIPOutputStream(response.getOutputStream());
                    os = new ObjectOutputStream(gzos);
                } else {
                    os = new ObjectOutputStream(response.getOutputStream());
                }
            } catch (Throwable e) {
                ErrorModel.log.error("Failed to create response message from client " + request.getRemoteAddr(), e);
            }
            // Unlike getRequestMessage, this comparison is case-sensitive.
            if (action != null && action.equals("send")) {
                try {
                    ObjectInputStream ois = new ObjectInputStream(request.getInputStream());
                    ois.setObjectInputFilter(REQUEST_FILTER);
                    int checkCode = ois.readInt();
                    if (checkCode == 1) {
                        requestMessage = (ZalmeRioMessage) ois.readObject();
                        MessageFileUtil.readFiles(ois, requestMessage);
                    }
                    ois.close();

                } catch (Throwable e) {
                    ErrorModel.log.error("Failed to read request message from client " + request.getRemoteAddr(), e);
                }
                if (requestMessage != null) {
                    MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance()
                            .createMessageHandler(requestMessage);
                    if (handler != null) {
                        try {
                            handler.messageArrived(requestMessage);
                            // The handler is stored under messageId so a later receive call with
                            // the same id can fetch its response.
                            mgr.addHandler(messageId, handler);
                        } catch (Throwable e) {

                            // Even when messageArrived fails, the handler is stored with an error
                            // response, so the matching receive still gets an answer.
                            ZalmeRioMessage message = new ZalmeRioMessage();
                            message.setProperty("error", "Handler failed to prepare the response");
                            handler.setResponse(message);
                            mgr.addHandler(messageId, handler);
                        }
                    }
                }
            }
            if (action != null && action.equals("receive")) {
                MessageConsumerHandler handler = mgr.getHandler(messageId);
                if (handler != null) {
                    responseMessage = handler.getResponse();
                } else {
                    // An unknown messageId produces a message carrying an error property instead
                    // of an exception.
                    responseMessage = new ZalmeRioMessage();
                    responseMessage.setProperty("error", "Handler is null for message id: " + messageId);

                }
                try {
                    // Written as code 0, then the message and its files, in the same order the
                    // request side reads them.
                    os.writeInt(OK_CODE);
                    os.writeObject(responseMessage);
                    MessageFileUtil.writeFiles(os, responseMessage);

                } catch (Throwable e) {
                    ErrorModel.log.error("Failed to write response message from client " + request.getRemoteAddr(), e);
                } finally {
                    // Removed in finally, so each messageId is answered once even if writing
                    // fails.
                    mgr.removeHandler(messageId);
                }
            }
            os.flush();
            os.close();
        } catch (Throwable e) {
            ErrorModel.log.error("Failed to run message api " + request.getRemoteAddr(), e);
        }
    }

    /**
     * Writes 0 alone for a null message, or 1 followed by the object and its files for any other
     * message. The stream is closed before toByteArray so all buffered bytes are included.
     */
    public static byte[] toWire(ZalmeRioMessage msg) throws IOException {
        final var baos = new ByteArrayOutputStream();
        try (var objOut = new ObjectOutputStream(baos)) {
            if (msg == null) {
                objOut.writeInt(0);
            } else {
                objOut.writeInt(1);
                objOut.writeObject(msg);
                MessageFileUtil.writeFiles(objOut, msg);
            }
            objOut.flush();
        }
        return baos.toByteArray();
    }
}
