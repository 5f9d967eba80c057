/*
 * Contract for turning URNs of one recognised form into objects.
 */
package zalmerio.eye.util.uri;

import java.net.URI;

public interface UrnParser {
    /** Doit renvoyer true si ce parser peut traiter l’URN */
    boolean supports(URI uri);
    /** Parse en un POJO */
    Object parse(URI uri);
}
