/*
 * Reads the text of local files, whole directory trees and URL resources and returns it as a list
 * of strings. String inputs are first turned into URIs: text starting with "http" is parsed
 * directly, and anything else is treated as a local path after placeholder expansion.
 * loadContentFromURIs then sorts each URI into directory, regular file or URL and passes it to the
 * matching loader. An optional path predicate, fixed at construction, limits which files a
 * directory walk returns, and the shared DEFAULT, JS and JSON instances cover the common cases.
 */
package zalmerio.eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class URILoader {

    private final Logger log = Logger.getLogger(URILoader.class);
    /**
     * Applied only to files found inside a directory walk, so a URI naming a single file is read
     * regardless of it; null accepts every file.
     */
    private Predicate<Path> filter;


    public static URILoader DEFAULT = new URILoader();

    /**
     * Tests the end of the whole path string, so "app.json" passes JSON but not JS.
     */
    public static URILoader JS = new URILoader((p)-> p.toString().endsWith(".js"));
    public static URILoader JSON = new URILoader((p)-> p.toString().endsWith(".json"));
    public URILoader() {
        this.filter = null;
    }


    public URILoader(Predicate<Path> filter) {
        this.filter = filter;
    }

    /**
     * Returns the first entry of the combined list, or null when nothing was read; for a
     * directory, that is whichever file Files.walk yields first.
     */
    public String loadContentFromURIString(String uri) throws IOException {
        List<String> contents = loadContentFromURIStrings(uri);
        if (CollectionUtils.isNotEmpty(contents)) {
            return contents.iterator().next();
        } else {
            return null;
        }
    }

    public List<String> loadContentFromURIStrings(String... uris) throws IOException {
        return loadContentFromURIStrings(List.of(uris));
    }

    /**
     * Strings starting with "http", which includes "https", go straight to URI, and a syntax error
     * is wrapped in a RuntimeException. Other strings are expanded through ZalmerioUtil and have
     * backslashes turned into slashes, so "C:\logs" becomes "C:/logs" before it becomes a file
     * URI.
     */
    public List<String> loadContentFromURIStrings(List<String> uris) throws IOException {
        return loadContentFromURIs(uris.stream().map((uri) -> {
            if (uri.startsWith("http")) {
                try {
                    return new URI(uri);
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            } else {
                uri = ZalmerioUtil.replaceWithSystemPlaceholders(uri);
                uri = uri.replace("\\", "/");
                return Paths.get(uri).toUri();
            }
        }).collect(Collectors.toList()));
    }

    public List<String> loadContentFromURIs(URI... uris) throws IOException {
        return loadContentFromURIs(List.of(uris));
    }
    /**
     * Output keeps input order. A directory adds one entry per matching file, and a path that is
     * neither a directory nor a regular file, such as one that does not exist, adds nothing; a URI
     * that is neither a path nor a URL is skipped.
     */
    public List<String> loadContentFromURIs(List<URI> uris) throws IOException {
        List<String> allContents = new ArrayList<>();
        for (URI uri : uris) {
            if (isFile(uri)) {
                Path path = Paths.get(uri);
                if (Files.isDirectory(path)) {
                    allContents.addAll(loadFromDirectory(path));
                } else if (Files.isRegularFile(path)){
                    allContents.add(loadFromFile(path));
                }
            } else if (isURL(uri)) {
                allContents.add(loadFromURL(uri));
            }
        }
        return allContents;
    }

    /**
     * Resolving the URI as a Path is the test itself; a scheme with no installed file system
     * provider, or a URI unfit for Paths.get, makes it false.
     */
    private boolean isFile(URI uri) {
        try {
            Paths.get(uri);
            return true;
        } catch (FileSystemNotFoundException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Only reached for URIs that are not file-system paths; a scheme with no URL handler yields
     * false.
     */
    private boolean isURL(URI uri) {
        try {
            uri.toURL();
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Walks the tree recursively, keeps regular files that pass the filter and reads each one; one
     * unreadable file aborts the whole call with a RuntimeException naming its path.
     * try-with-resources closes the walk stream, which holds open directory handles.
     */
    private List<String> loadFromDirectory(Path directory) throws IOException {
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter((candidate)->Files.isRegularFile(candidate))
                    .filter(filter != null ? filter: (p)->true )
                    .map(path -> {
                        try {
                            return Files.readString(path);
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to read file: " + path, e);
                        }
                    })
                    .collect(Collectors.toList());
        }
    }

    private String loadFromFile(Path file) throws IOException {
        return Files.readString(file);
    }

    /**
     * Reads the whole response into memory and decodes it with the platform default charset,
     * whereas Files.readString decodes files as UTF-8.
     */
    private String loadFromURL(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * An instance method rather than a static entry point, so it runs only when called on a
     * URILoader; it loads a fixed file, a directory and a local URL through the string path and
     * prints each result.
     */
    public void main(String[] args) throws IOException, URISyntaxException {
        List<URI> uriList = List.of(
                Paths.get("C:\\git\\Git_Release\\ZalmeRioCenter\\src\\main\\java\\xpolog\\eye\\data\\dataflow\\impl\\transformers\\javascript\\templates\\SimpleDataFlowScriptTemplate.java").toUri(),
                Paths.get("C:\\git\\Git_Release\\XpoLogCenter\\src\\main\\java\\xpolog\\eye\\data\\dataflow\\impl\\transformers\\javascript\\templates").toUri(),
                new URI("http://localhost:30303") // Example URL
        );
        List<String> uirStrings = List.of(
                "C:\\git\\Git_Release\\ZalmeRioCenter\\src\\main\\java\\xpolog\\eye\\data\\dataflow\\impl\\transformers\\javascript\\templates\\SimpleDataFlowScriptTemplate.java",
                "C:\\git\\Git_Release\\XpoLogCenter\\src\\main\\java\\xpolog\\eye\\data\\dataflow\\impl\\transformers\\javascript\\templates",
                "http://localhost:30303" // Example URL
                );

        List<String> contents = null;
        System.out.println("--------------");
        contents = loadContentFromURIStrings(uirStrings);

        for (String content : contents) {
            System.out.println(content);
        }
    }
}
