/*
 * Servlet that relays a request along a chain of accounts named in its path, /id1/id2/.... The
 * first id is looked up in the AddressBook; the remaining ids become the path sent to that
 * account's URL. The request is re-sent through a shared HttpClient, and the upstream status,
 * headers and body are copied back to the caller. For createConnection messages, the caller's
 * credentials are checked locally and then replaced with the node's stored user and password
 * before forwarding.
 */
package zalmerio.eye.site.servlets;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;

public class RelayServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(RelayServlet.class);

    private static final long serialVersionUID = 1502162967655663247L;
    /**
     * Shared by all requests, with a 10-second connect limit; each request also gets a 5-minute
     * overall timeout in relayRequest.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Parsed first so that the handler key can appear in the error logs below.
        final ZalmeRioMessage requestMessage = RelayMessagingBuilder.builder()
                .request(request)
                .build()
                .getRequestMessage();
        String pathInfo = request.getPathInfo();
        // Rejects a missing path or a bare "/", since at least one account id must follow the
        // slash.
        if(pathInfo == null || pathInfo.length() <= 1) {
            log.error("Http Code 400: No path " + pathInfo + " - request: " + (requestMessage == null ? "" : requestMessage.getHandlerKey()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } // need something after initial slash

        String[] accountIds = pathInfo.substring(1).split("/");
        // Example: a path of "//" leaves "/", which splits into an empty array and gets a 400.
        if (accountIds.length == 0) {
            log.error("Http Code 400: No account ids for path " + pathInfo + " - request: " + (requestMessage == null ? "" : requestMessage.getHandlerKey()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String currentAccountId = accountIds[0];
        Account account = AddressBook.getInstance().getAccountById(currentAccountId);
        if (account == null) { // no account for id
            log.error("Http Code 404: no account for id " + currentAccountId + " , path info = " + pathInfo + " - request: " + (requestMessage == null ? "" : requestMessage.getHandlerKey()));
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        CloudMgr cmg = SiteManagment.getInstance().getCloudMgr();
        XplgNode node = cmg.getNodeById(account.getId());

        // Credentials that fail the check get a 404 rather than an authentication error. On
        // success, the caller's user and password in the message map are replaced with those of
        // the node, so the next hop sees the node's credentials.
        if (requestMessage != null && requestMessage.getHandlerKey().equals("createConnection")) {
            if (!checkSecurity(requestMessage)) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Map map = (Map) requestMessage.getData();
            map.put("user", node.getUserName());
            map.put("password", node.getPassword());
        }

        // Example: ids [a, b, c] give "/b/c" and a target of url + "relay/b/c". Ids [a, message,
        // x] give "/message/x", which is sent to url + "message/x" without the relay prefix. A
        // single id gives an empty hop path, so the target is url + "relay".
        String nextHopPath = createNextHopPath(accountIds);
        URL url = CloudUtil.createUrl(account.getId());
        String targetUrl = url + "relay" + nextHopPath;
        if(nextHopPath.startsWith("/message/")) {
            targetUrl = url + nextHopPath.substring(1);
        }

        // The original query string is carried over unchanged.
        if (targetUrl != null && request.getQueryString() != null && !request.getQueryString().isEmpty()) {
            targetUrl += "?" + request.getQueryString();
        }

        if (log.isInfoEnabled()) {
            log.info("Relay Servlet target url = " + targetUrl);
        }
        try {
            relayRequest(request, response, targetUrl, requestMessage);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown.
                Thread.currentThread().interrupt();
            }
            log.error("Http Code 500: Failed to relay request " + targetUrl + " , path info = " + pathInfo + " - request: " + (requestMessage == null ? "" : requestMessage.getHandlerKey()), e);
            // Once the response is committed its status can no longer change, so the failure is
            // rethrown instead.
            if (response.isCommitted()) {
                throw new IOException("Failed to relay request " + targetUrl, e);
            }
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private String createNextHopPath(String[] accountIds) {
        if (accountIds.length <= 1) {
            return "";
        }
        return "/" + String.join("/", Arrays.copyOfRange(accountIds, 1, accountIds.length));
    }

    private void relayRequest(HttpServletRequest request,
                              HttpServletResponse response,
                              String targetUrl,
                              ZalmeRioMessage requestMessage) throws IOException, InterruptedException {

        var requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(targetUrl))
                .timeout(Duration.ofMinutes(5));

        // --- Headers: preserve end-to-end headers, drop hop-by-hop and restricted ones ---
        Collections
            .list(request.getHeaderNames())
            .forEach( headerName -> {
                // Every value of a header name that has several values is copied. Hop-by-hop and
                // restricted names are dropped in both directions.
                if (!isHopByHopHeader(headerName) && !isRestrictedHeader(headerName)) {
                    Collections.list(request.getHeaders(headerName))
                        .forEach(
                            headerValue -> {
                                requestBuilder.header(headerName, headerValue);
                            }
                        );
                }
            });

        // --- Body publisher: GET/DELETE/HEAD without body; otherwise the serialized message or the raw stream ---
        final String method = request.getMethod();
        final HttpRequest.BodyPublisher publisher =
            switch (method) {
                // These methods are sent without a body.
                case "GET", "HEAD", "DELETE" -> HttpRequest.BodyPublishers.noBody();
                default -> {
                    // A parsed message is re-encoded with toWire and sent as binary. Otherwise the
                    // request's input stream is read lazily when the client sends.
                    if (requestMessage != null) {
                        byte[] payload = RelayMessagingBuilder.toWire(requestMessage);
                        requestBuilder.setHeader("Content-Type", "application/octet-stream");
                        yield HttpRequest.BodyPublishers.ofByteArray(payload);
                    }
                    yield HttpRequest
                                .BodyPublishers
                                .ofInputStream(() -> {
                                    try {
                                        return request.getInputStream();
                                    } catch (IOException e) {
                                        throw new UncheckedIOException(e);
                                    }
                                });
                }
            };

        HttpRequest proxyRequest = 
            requestBuilder
            .method(request.getMethod(), publisher)
            .build();

        HttpResponse<InputStream> proxyResponse =
            httpClient.send(proxyRequest, HttpResponse.BodyHandlers.ofInputStream());

        // The upstream status is copied before headers and body so it is set while the response is
        // still uncommitted.
        response.setStatus(proxyResponse.statusCode());

        proxyResponse
            .headers()
            .map()
            .forEach(
                (name, values) -> {
                    if (!isHopByHopHeader(name) && !isRestrictedHeader(name)) {
                        values
                            .forEach(
                                value -> response.addHeader(name, value)
                            );
                    }
                }
            );

        // The upstream body is streamed straight to the client, and try-with-resources closes it
        // afterwards.
        try (InputStream responseBody = proxyResponse.body()) {
            responseBody.transferTo(response.getOutputStream());
        }
    }

    /**
     * Returns true for any message that is not createConnection, and also when web security is
     * disabled. It returns false when the user or password is null or empty, or when
     * authentication returns null or throws.
     */
    protected boolean checkSecurity(ZalmeRioMessage requestMessage) {

        if (requestMessage != null && requestMessage.getHandlerKey().equals("createConnection")) {
            Map map = (Map) requestMessage.getData();
            String previousUser = (String) map.get("user");
            String previousPassword = (String) map.get("password");

            if (!WebSecurityManager.getInstance().isSecurityEnabled())
                return true;
            if (previousUser == null || previousPassword == null || previousUser.isEmpty() || previousPassword.isEmpty())
                return false;
            try {
                UserSecurity autenticate = WebSecurityManager.getInstance().autenticate(previousUser, previousPassword);
                return autenticate != null;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }


    private boolean isHopByHopHeader(String headerName) {
        // Compared in lowercase, so header names match regardless of case.
        return Set.of("connection", "proxy-authenticate", "proxy-authorization",
                "te", "trailers", "transfer-encoding", "upgrade")
                .contains(headerName.toLowerCase());
    }
    /**
     * Includes headers the java.net.http client will not accept on a request builder, along with
     * others managed per connection. All are compared in lowercase.
     */
    private static final Set<String> RESTRICTED = Set.of(
        "host","content-length","connection","transfer-encoding","expect",
        "date","from","upgrade","via","te","trailer"
    );
    private static boolean isRestrictedHeader(String name) {
        return RESTRICTED.contains(name.toLowerCase(Locale.ROOT));
    }
}
