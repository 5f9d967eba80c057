/*
 * Reads JSON account definitions from a file, a directory of files or a URL, and passes each
 * parsed tree to a consumer. By default that consumer registers the definitions as accounts in the
 * address book. load classifies its input with resolve, and dispatch parses one stream and, when
 * flattenArrays is set, passes each element of a root array on its own. addPredefinedAccounts
 * accepts either a wrapper with an "accounts" array and an optional "override" flag, or a single
 * account object. addPredefinedAccount builds the mapped account class from the JSON and adds it
 * unless an account with that id already exists and override is false.
 */
package zalmerio.eye.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.JSONUtil;

public class PredefinedAccountsLoader {

    protected static Logger log = Logger.getLogger(PredefinedAccountsLoader.class);

    // ===== Public API =====

    public static final class Options {
        /** If true, JSON array at root will be split and each element passed separately. */
        public boolean flattenArrays = true;
        /** When providing a local directory, recursively include subdirectories (default false = only top-level files). */
        public boolean recursive = false;
        /** File extension filter for directories (defaults to .json). */
        public String directoryExtension = "json";
    }

    // ===== Implementation =====

    private final ObjectMapper mapper;

    /**
     * The default ObjectMapper is used only for parsing input streams; addPredefinedAccounts
     * creates its own mapper.
     */
    public PredefinedAccountsLoader() {
        this(new ObjectMapper());
    }

    public PredefinedAccountsLoader(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    public void load(String pathOrUrl) throws IOException {
        // Uses the default Options: flatten root arrays, scan only the top level of a directory,
        // and read ".json" files.
        load(pathOrUrl, new Options(), PredefinedAccountsLoader::addPredefinedAccounts);
    }

    public void load(String pathOrUrl, Consumer<JsonNode> onJson) throws IOException {
        load(pathOrUrl, new Options(), onJson);
    }

    public void load(String pathOrUrl, Options options, Consumer<JsonNode> onJson) throws IOException {
        Objects.requireNonNull(pathOrUrl, "pathOrUrl");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(onJson, "onJson");

        // resolve throws IOException when the input is neither a URL nor an existing path, so
        // nothing is read in that case.
        Resolved resolved = resolve(pathOrUrl);
        switch (resolved.kind) {
            case FILE_SYSTEM_FILE -> {
                try (InputStream in = Files.newInputStream(resolved.path)) {
                    dispatch(in, options, onJson);
                }
            }
            case FILE_SYSTEM_DIR -> {
                scanDirectory(resolved.path, options, onJson);
            }
            case URL -> {
                try (InputStream in = resolved.url.openStream()) {
                    dispatch(in, options, onJson);
                }
            }
            default -> throw new IllegalStateException("Unhandled kind: " + resolved.kind);
        }
    }

    // ===== Helpers =====

    private void scanDirectory(Path dir, Options options, Consumer<JsonNode> onJson) throws IOException {
        // A depth of 1 visits only direct children. Files.walk also returns the directory itself,
        // which the regular-file filter removes.
        int maxDepth = options.recursive ? Integer.MAX_VALUE : 1;
        String ext = options.directoryExtension == null || options.directoryExtension.isBlank() ? "json" : options.directoryExtension;
        try (Stream<Path> stream = Files.walk(dir, maxDepth, new FileVisitOption[0])) {
            stream
                    .filter(p -> Files.isRegularFile(p))
                    .filter(p -> {
                        String fn = p.getFileName().toString().toLowerCase();
                        // The match ignores case, so "ACC.JSON" is read when the extension is
                        // "json".
                        return fn.endsWith("." + ext.toLowerCase());
                    })
                    .forEach(p -> {
                        // A read or parse failure, which Jackson reports as an IOException, is
                        // logged and the scan continues. A RuntimeException thrown by the consumer
                        // propagates and stops the scan.
                        try (InputStream in = Files.newInputStream(p)) {
                            dispatch(in, options, onJson);
                        } catch (IOException e) {
                            // Log and continue with the remaining files
                            log.error("Failed to process file " + p, e);
                        }
                    });
        }
    }

    private void dispatch(InputStream in, Options options, Consumer<JsonNode> onJson) throws IOException {
        JsonNode root = mapper.readTree(in);
        if (root == null) return;

        // For a root [a, b], the consumer is called twice; with flattenArrays off, it receives the
        // whole array once.
        if (options.flattenArrays && root.isArray()) {
            for (JsonNode elem : root) {
                onJson.accept(elem);
            }
        } else {
            onJson.accept(root);
        }
    }

    private enum Kind { FILE_SYSTEM_FILE, FILE_SYSTEM_DIR, URL }

    private static final class Resolved {
        final Kind kind;
        final Path path;
        final URL url;
        Resolved(Kind kind, Path path, URL url) {
            this.kind = kind; this.path = path; this.url = url;
        }
    }

    private Resolved resolve(String input) throws IOException {
        try {
            URI uri = URI.create(input); // will throw if invalid
            if (uri.getScheme() != null && uri.getScheme().length() > 1) {
                // treat as URL
                return new Resolved(Kind.URL, null, uri.toURL());
            }
        } catch (IllegalArgumentException ignore) {
            // not a URI, fall through to filesystem
        }

        Path p = Paths.get(input);
        if (Files.exists(p)) {
            if (Files.isDirectory(p)) {
                return new Resolved(Kind.FILE_SYSTEM_DIR, p, null);
            } else {
                return new Resolved(Kind.FILE_SYSTEM_FILE, p, null);
            }
        }

        throw new IOException("Could not resolve as file or URL: " + input);
    }

    public static void addPredefinedAccounts(JsonNode jsonNode) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> typeToClassMap=null;
        try {
            // The type-to-class map is read again for every tree passed in. A read failure is
            // rethrown unchecked, so the directory scan's IOException handler does not catch it.
            typeToClassMap = mapper.readValue(
                    new File(Configuration.ZALMERIO_ROOT_PATH+"conf/resources/administration/accounts/mappings/accountTypeClassMap.prop"),
                    new TypeReference<Map<String, String>>() {}
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        JsonNode accountsArray = jsonNode.path("accounts");
        boolean override=false;
        // override is read only in the wrapper form; a bare account object is always added with
        // override false. A non-array "accounts" value adds nothing.
        if(!accountsArray.isMissingNode()) {
            override = jsonNode.path("override").asBoolean(false);
            if (accountsArray.isArray()) {
                for (JsonNode accountNode : accountsArray) {
                    addPredefinedAccount(typeToClassMap, accountNode, override);
                }
            }
        }else{
            addPredefinedAccount(typeToClassMap,jsonNode,override);
        }
    }

    private static void addPredefinedAccount(Map<String, String> typeToClassMap, JsonNode accountNode, boolean override) {
        // Nodes with no "type", or with a type that has no mapped class, are skipped without
        // logging.
        String type = accountNode.path("type").asText(null);

        if (type != null) {
            Account account = null;
            String classKey = typeToClassMap.get(type);
            if (classKey != null) {
                // The instance serves only to give JSONUtil the class to parse the node into.
                Object instance = Configurator.createInstance(classKey);
                account = (Account) JSONUtil.parseJSONFromString(instance.getClass(), accountNode.toString());

                if (account != null) {
                    AddressBook addressBook = AddressBook.getInstance();

                    // Skip duplicate if not overriding
                    if (account.getId() != null && !override &&
                            addressBook.getAccountById(account.getId()) != null) {
                        return;
                    }

                    addressBook.validateDisableAccount(account);
                    addressBook.addAccount(account, null);
                }
            }
        }
    }
}
