/*
 * Accepts URIs whose scheme is urn in any letter case and whose body starts with xplg:, yielding
 * XplgUrn.
 */
package zalmerio.eye.util.uri;

import java.net.URI;

public class XplgUrnParser implements UrnParser {
    @Override
    public boolean supports(URI uri) {
        return "urn".equalsIgnoreCase(uri.getScheme())
                && uri.getSchemeSpecificPart().startsWith("xplg:");
    }

    @Override
    public XplgUrn parse(URI uri) {
        return new XplgUrn(uri);
    }
}
