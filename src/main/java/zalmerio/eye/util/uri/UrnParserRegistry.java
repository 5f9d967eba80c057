/*
 * Holds an ordered list of UrnParser instances, preloaded with XplgUrnParser, and turns a URN
 * string into a typed object using the first parser that accepts it. A shared instance is created
 * lazily by getInstance, though the public constructor also yields independent registries, each
 * with its own list.
 */
package zalmerio.eye.util.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class UrnParserRegistry {
    private final List<UrnParser> parsers = new ArrayList<>();
    private static UrnParserRegistry instance;

    public UrnParserRegistry() {
        init();
    }

    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public synchronized static UrnParserRegistry getInstance() {
        if(instance == null)
            instance = new UrnParserRegistry();

        return instance;
    }
    private void init(){
      register(new XplgUrnParser());
    }
    /** Enregistre un nouveau parser */
    public void register(UrnParser parser) {
        parsers.add(parser);
    }

    /**
     * Parse l’URN et renvoie un objet typé.
     * @param urnString la URN brute
     * @param type   classe attendue (ex. XplgUrn.class)
     * @param <T>    type de retour
     */
    @SuppressWarnings("unchecked")
    public <T> T parse(String urnString, Class<T> type)
            throws URISyntaxException
    {
        URI uri = new URI(urnString);
        // Parsers are tried in registration order and the first match decides; a result of the
        // wrong type throws instead of falling through to later parsers.
        for (UrnParser p : parsers) {
            if (p.supports(uri)) {
                Object pojo = p.parse(uri);
                if (type.isInstance(pojo)) {
                    return (T) pojo;
                } else {
                    throw new IllegalArgumentException(
                            "Parsed URN does not match expected type: " + type.getName());
                }
            }
        }
        throw new IllegalArgumentException("No parser registered for URN: " + urnString);
    }
}
