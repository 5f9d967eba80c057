/*
 * Models an xplg URN as a version, a resource type and a list of path segments, parsed from a URI
 * or assembled by the nested Builder. The builder percent-encodes segments, creates a URI and
 * feeds it back through the parsing constructor, so fields always hold the decoded values.
 * toResolveURI joins those stored values back into a string, percent-encoding the path segments.
 */
package zalmerio.eye.util.uri;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class XplgUrn {

    /**
     * intrinsic to protocol
     */
    private final String version;     // ex. “v1”
    private final String resourceType; // ex. “accounts”
    private final List<String> resourcePath;

    public XplgUrn(URI uri) {
        String scheme = uri.getRawSchemeSpecificPart(); // "xplg:v1:accounts:…"
        // For xplg:v1:accounts:a:b the split gives xplg, v1, accounts, a, b, and the leading xplg
        // is not checked here. Trailing empty strings are dropped by split, so xplg:v1:accounts:
        // has only three parts and is rejected.
        String[] parts = scheme.split(":");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        if (parts.length < 4 ) throw new IllegalArgumentException("URN too short");
        this.version      = parts[1];
        this.resourceType = parts[2];
        // Arrays.asList gives a fixed-size list, so callers must copy it before adding or
        // removing.
        this.resourcePath = Arrays.asList(
                Arrays.copyOfRange(parts, 3, parts.length));
    }

    public String getVersion()             { return version; }
    public String getResourceType()        { return resourceType; }
    public List<String> getResourcePath()  { return resourcePath; }

    /**
     * Reconstruit l’URN brute à partir des champs.
     */
    public String toResolveURI() {
        List<String> encodedPath = new ArrayList<>();
        for (String part : resourcePath) {
            encodedPath.add(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return "urn:xplg:"
                + version + ":"
                + resourceType + ":"
                + String.join(":", encodedPath);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String version = "v1";
        private String resourceType = ResourceType.accounts.name();
        private List<String> resourcePath = new ArrayList<>();

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder resourceType(String resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder resourceType(ResourceType resourceType) {
            this.resourceType = resourceType.name();
            return this;
        }

        public Builder resourcePath(String... pathParts) {
            resourcePath(Arrays.asList(pathParts));
            return this;
        }
        public Builder resourcePath(Collection<String> pathParts) {
            // Segments accumulate across calls rather than replacing earlier ones.
            resourcePath.addAll(pathParts);
            return this;
        }

        public XplgUrn build() {
            if (version == null || resourceType == null || resourcePath == null || resourcePath.isEmpty()) {
                throw new IllegalStateException("Missing required fields");
            }

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append("urn:xplg:").append(version).append(":").append(resourceType);

            for (String part : resourcePath) {
                // URLEncoder uses form encoding, turning spaces into +, so my acct becomes my+acct
                // and then my%20acct.
                String encodedPart = URLEncoder.encode(part, StandardCharsets.UTF_8);
                encodedPart = encodedPart.replace("+", "%20");
                uriBuilder.append(":").append(encodedPart);
            }

            URI uri = URI.create(uriBuilder.toString());
            return new XplgUrn(uri);
        }
    }

    public enum ResourceType {
        accounts
    }
}
