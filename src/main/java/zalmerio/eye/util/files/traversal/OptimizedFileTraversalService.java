/*
 * Loads a traversal configuration from JSON with Jackson, checks that every regex rule compiles,
 * and then walks a directory tree with Files.find. The walk uses a predicate that
 * OptimizedPredicateBuilder builds from that configuration. Every traversal entry point goes
 * through the protected three-argument findFiles, which resets the shared TraversalStats before
 * building the predicate. Child listing, batched processing and constraint filtering are layered
 * over the lazy stream it returns. The caller owns the streams from findFiles and getChildren and
 * should close them, because Files.find holds directory handles open.
 */
package zalmerio.eye.util.files.traversal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class OptimizedFileTraversalService {
    /**
     * One builder serves the whole service, so its compiled-matcher and constraint caches
     * persist across every traversal made through this instance.
     */
    private final OptimizedPredicateBuilder predicateBuilder = new OptimizedPredicateBuilder();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The predicate updates this object while the stream is consumed, so the counts grow lazily
     * rather than being final when findFiles returns.
     */
    private final TraversalStats stats = new TraversalStats();

    /**
     * Загружает конфигурацию из JSON-файла
     */
    public TraversalConfig loadConfig(String configPath) throws IOException {
        TraversalConfig config = objectMapper.readValue(Paths.get(configPath).toFile(), TraversalConfig.class);
        // Validation runs right after deserialization, so a bad regex fails at load time with
        // IllegalArgumentException instead of during the walk.
        validateConfig(config);
        return config;
    }

    /**
     * Загружает конфигурацию из JSON-строки
     */
    public TraversalConfig loadConfigFromString(String json) throws IOException {
        TraversalConfig config = objectMapper.readValue(json, TraversalConfig.class);
        validateConfig(config);
        return config;
    }

    private void validateConfig(TraversalConfig config) {
        if (config.getMaxDepth() > 50) {
        }
        validateRuleSet(config.getFileRules(), "fileRules");
        validateRuleSet(config.getDirectoryRules(), "directoryRules");
    }

    /**
     * Glob rules are not checked here; a malformed glob is only compiled later by the builder,
     * where the failure is counted as an error and the path is rejected.
     */
    private void validateRuleSet(TraversalConfig.RuleSet ruleSet, String name) {
        List<TraversalConfig.Rule> allRules = new ArrayList<>();
        allRules.addAll(ruleSet.getInclude());
        allRules.addAll(ruleSet.getExclude());

        for (TraversalConfig.Rule rule : allRules) {
            if (rule.getType() == TraversalConfig.PatternType.REGEX) {
                try {
                    // The compiled pattern is discarded; the builder compiles its own copy and may
                    // add (?i) or rewrite separators first.
                    Pattern.compile(rule.getPattern());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Invalid regex in " + name + ": " + rule.getPattern(), e);
                }
            }
        }
    }

    /**
     * Основной метод обхода директорий
     */
    public Stream<Path> findFiles(Path startPath, TraversalConfig config) throws IOException {

        // The configured maxDepth becomes the Files.find depth limit, and Files.find throws
        // IllegalArgumentException when it is negative.
        return findFiles(startPath, config, config.getMaxDepth());
    }

    /**
     * Основной метод обхода директорий
     */
    protected Stream<Path> findFiles(Path startPath, TraversalConfig config, int maxDepth) throws IOException {
        // Counters are cleared before the new predicate exists, so a previous stream still being
        // consumed keeps adding to the same counts.
        stats.reset();

        BiPredicate<Path, BasicFileAttributes> predicate =
                predicateBuilder.buildOptimizedPredicate(startPath, config, stats);

        Set<FileVisitOption> options = config.isFollowSymlinks()
                ? EnumSet.of(FileVisitOption.FOLLOW_LINKS)
                : EnumSet.noneOf(FileVisitOption.class);

        // Files.find calls the predicate for every visited entry, including startPath itself, and
        // uses it only to decide which entries go into the stream. A rejected directory is still
        // descended into, down to maxDepth.
        return Files.find(startPath, maxDepth, predicate, options.toArray(new FileVisitOption[0]));
    }

    /**
     * Возвращает только непосредственных потомков
     */
    public Stream<Path> getChildren(Path startPath, TraversalConfig config) throws IOException {
        // Depth 1 visits startPath and its direct entries; startPath can pass the predicate too,
        // so it is filtered out explicitly.
        return findFiles(startPath, config, 1)
                .filter(path -> !path.equals(startPath));
    }

    /**
     * Оптимизированная версия для обработки больших наборов файлов
     */
    public void processFilesBatched(Path startPath, TraversalConfig config,
                                    int batchSize, BatchProcessor processor) throws IOException {
        try (Stream<Path> stream = findFiles(startPath, config)) {
            // The same list is reused after each flush, so a copy is handed to the processor and
            // it may keep its list after clear.
            List<Path> batch = new ArrayList<>(batchSize);

            // Example: with batchSize 3 and 7 matching paths, the processor receives batches of 3
            // and 3 inside forEach, then 1 after it.
            stream.forEach(path -> {
                batch.add(path);
                if (batch.size() >= batchSize) {
                    processor.processBatch(new ArrayList<>(batch));
                    batch.clear();
                }
            });

            if (!batch.isEmpty()) {
                // The last partial batch is passed without copying because the list is not reused
                // afterwards. A batchSize of 0 flushes after every path, and a negative one throws
                // from the ArrayList constructor.
                processor.processBatch(batch);
            }
        }
    }

    /**
     * Поиск файлов с дополнительными ограничениями
     */
    public Stream<Path> findFilesWithConstraints(Path startPath, TraversalConfig config,
                                                 TraversalConfig.Constraints constraints) throws IOException {
        // A fresh constraints service is created for each call, unlike the builder, which reuses
        // one service per Constraints key.
        ConstraintsFileTraversalService constraintsService =
                new ConstraintsFileTraversalService(constraints);

        return findFiles(startPath, config)
                .filter(path -> {
                    // Any exception from the constraint check drops that path instead of ending
                    // the stream.
                    try { return constraintsService.accept(path); }
                    catch (Exception e) { return false; }
                });
    }

    /**
     * Получает статистику последнего обхода
     */
    public TraversalStats getStats() {
        // Returns the live object rather than a snapshot, so its values keep changing while a
        // returned stream is consumed.
        return stats;
    }

    @FunctionalInterface
    public interface BatchProcessor {
        void processBatch(List<Path> paths);
    }
}
