/*
 * Builds the BiPredicate that Files.find applies to each entry. Directories are judged by the
 * directory rule set; files are judged by the file rule set and then by the directory rules
 * applied to their parent. Each rule set checks exclude first, then include, then an optional
 * Constraints check, combining rules with the set's AND/OR logic and limiting rule depth relative
 * to a root path. Compiled matchers and constraint services are cached in maps owned by the
 * builder, so they outlive a single traversal; per-path verdicts are kept per predicate. Every step
 * increments counters on the TraversalStats passed in.
 */
package zalmerio.eye.util.files.traversal;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

class OptimizedPredicateBuilder {
    /**
     * Holds both glob and regex PathMatchers, told apart by the "glob:" or "regex:" key prefix.
     */
    private final Map<String, PathMatcher> globCache = new ConcurrentHashMap<>();
    private final Map<String, Pattern> regexCache = new ConcurrentHashMap<>();
    /**
     * Verdicts of the latest predicate, keyed by the path string. Each predicate starts its own
     * map, since a verdict holds only for one configuration and one walk.
     */
    private Map<String, Boolean> pathCache = new ConcurrentHashMap<>();
    /**
     * Reuse depends on the equals and hashCode of the Constraints keys.
     */
    private final Map<TraversalConfig.Constraints, ConstraintsFileTraversalService> constraintsServiceCache = new HashMap<>();
    private final FileSystem fileSystem = FileSystems.getDefault();

    /**
     * Once pathCache reaches this size, new verdicts are simply not stored; no entry is ever
     * evicted.
     */
    private static final int MAX_CACHE_SIZE = 10000;

    public BiPredicate<Path, BasicFileAttributes> buildOptimizedPredicate(Path startPath, TraversalConfig config, TraversalStats stats) {
        // A non-empty rootPath in the config replaces startPath as the base for every depth
        // comparison; a null or empty one falls back to startPath.
        final Path rootPath = config.getRootPath()!=null && config.getRootPath().length()>0 ? Paths.get(config.getRootPath()) : startPath;
        // Directory depth is checked against the config maxDepth only when an explicit rootPath is
        // set, as SmartTraversalOptimizer does when the start was not narrowed.
        final boolean verifyMaxDepth = config.getRootPath()!=null && config.getRootPath().length()>0 && config.getMaxDepth()>0;
        final Map<String, Boolean> pathCache = this.pathCache = new ConcurrentHashMap<>();

        return (path, attrs) -> {
            // Counted before the cache lookup, so the total includes cache hits.
            stats.incrementTotalPaths();

            try {
                String pathStr = path.toString();
                Boolean cached = pathCache.get(pathStr);
                if (cached != null) {
                    stats.incrementCacheHits();
                    return cached;
                }

                boolean result;

                // attrs come from Files.find, so when links are followed a link to a directory is
                // judged as a directory.
                if (attrs.isDirectory()) {
                    stats.incrementDirectories();
                    result = evaluateDirectoryRules(path, attrs, config.getDirectoryRules(), stats, rootPath);
                    // Example: with maxDepth 2 and root /a, the directory /a/b/c/d has depth
                    // difference 3, which exceeds 2, so it is rejected even though its rules
                    // matched.
                    if(result && verifyMaxDepth) {
                        result = !isMaxDepthPass(config.getMaxDepth(), path, rootPath);
                    }
                } else {
                    stats.incrementFiles();
                    // Files also pass rootPath as the depth base, which each rule's own maxDepth
                    // uses.
                    result = evaluateFileRules(path, attrs, config, stats, rootPath);
                }

                // Кэшируем результат с ограничением размера
                if (pathCache.size() < MAX_CACHE_SIZE) {
                    pathCache.put(pathStr, result);
                }

                if (result) {
                    stats.incrementMatched();
                }

                return result;

            } catch (Exception e) {
                stats.incrementErrors();
                return false;
            }
        };
    }

    private boolean evaluateFileRules(Path path, BasicFileAttributes attrs,
                                      TraversalConfig config, TraversalStats stats, Path startPath) throws IOException {
        // 1. Правила файла
        if (!evaluateRuleSet(path, attrs, config.getFileRules(), stats, startPath)) {
            return false;
        }

        // 2. Правила директории-владельца (вычисляем только если файл прошел первый фильтр)
        Path parent = path.getParent();
        // The parent is checked with its own attributes, so directory constraints are measured
        // against the directory. A path with no parent passes this step.
        return parent == null || evaluateDirectoryRules(parent, Files.readAttributes(parent, BasicFileAttributes.class), config.getDirectoryRules(), stats, startPath);
    }

    private boolean evaluateDirectoryRules(Path path, BasicFileAttributes attrs,
                                           TraversalConfig.RuleSet ruleSet, TraversalStats stats, Path startPath) {
        return evaluateRuleSet(path, attrs, ruleSet, stats, startPath);
    }

    private boolean evaluateRuleSet(Path path, BasicFileAttributes attrs,
                                    TraversalConfig.RuleSet ruleSet, TraversalStats stats, Path startPath) {

        // Порядок проверки:
        // 1. Exclude
        // 2. Include
        // 3. Constraints

        // 1. Exclude - если исключен, сразу возвращаем false
        if (!ruleSet.getExclude().isEmpty()) {
            // Exclude rules use the same logic as include, so under AND a path is excluded only
            // when it matches every exclude rule.
            boolean excluded = evaluateRules(path, ruleSet.getExclude(), ruleSet.getLogic(), stats, startPath);
            if (excluded) {
                stats.incrementExcluded();
                return false;
            }
        }

        // 2. Include - результат определяется совпадением с include-правилами
        boolean result = true;
        // An empty include list admits everything that was not excluded.
        if (!ruleSet.getInclude().isEmpty()) {
            boolean included = evaluateRules(path, ruleSet.getInclude(), ruleSet.getLogic(), stats, startPath);
            if (included) {
                stats.incrementIncluded();
            }
            result = included;
        }

        // 3. Constraints - проверяем только если файл прошел все базовые фильтры
        if (result && ruleSet.getConstraints() != null) {
            // One constraints service is created per distinct Constraints key and reused across
            // paths and traversals.
            ConstraintsFileTraversalService constraintsService = constraintsServiceCache
                    .computeIfAbsent(ruleSet.getConstraints(), ConstraintsFileTraversalService::new);
            result = constraintsService.accept(path, attrs);
        }

        return result;
    }

    private boolean evaluateRules(Path path, List<TraversalConfig.Rule> rules,
                                  TraversalConfig.LogicType logic, TraversalStats stats, Path startPath) {
        // An empty list counts as a match, though evaluateRuleSet only calls this with non-empty
        // lists.
        if (rules.isEmpty()) {
            return true;
        }

        // Сортируем правила по типу: glob перед regex
        List<TraversalConfig.Rule> sortedRules = new ArrayList<>(rules);
        // List.sort is stable, so globs move ahead of regexes while keeping their relative order.
        // Only the evaluation order and the rule-evaluation count change, not the AND/OR result.
        sortedRules.sort((r1, r2) -> {
            if (r1.getType() == r2.getType()) return 0;
            return r1.getType() == TraversalConfig.PatternType.GLOB ? -1 : 1;
        });

        if (logic == TraversalConfig.LogicType.OR) {
            for (TraversalConfig.Rule rule : sortedRules) {
                if (evaluateRule(path, rule, stats, startPath)) {
                    return true;
                }
            }
            return false;
        } else {
            for (TraversalConfig.Rule rule : sortedRules) {
                if (!evaluateRule(path, rule, stats, startPath)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean evaluateRule(Path path, TraversalConfig.Rule rule, TraversalStats stats, Path startPath) {
        stats.incrementRuleEvaluations();
        // A rule past its own maxDepth counts as not matching: under OR it is skipped, under AND
        // it fails the set, and in an exclude list it no longer excludes.
        if (isMaxDepthPass(rule, path, startPath)) {
            return false;
        }

        // getFileName returns null for a root such as "/", which throws here and is caught by the
        // predicate as a rejection.
        String target = rule.isMatchFullPath() ? path.toString() : path.getFileName().toString();

        // Игнорируем регистр, если правило не чувствительно к регистру
        if(!rule.isCaseSensitive()) {
            // Lowercases with the default locale; glob patterns are lowercased the same way, while
            // regex patterns get (?i) instead.
            target = target.toLowerCase();
        }

        return switch (rule.getType()) {
            case GLOB -> matchGlobOptimized(target, rule, stats);
            case REGEX -> matchRegexOptimized(target, rule, stats);
        };
    }

    protected boolean isMaxDepthPass(TraversalConfig.Rule rule, Path path, Path startPath) {
        return isMaxDepthPass(rule.getMaxDepth(), path, startPath);
    }

    protected boolean isMaxDepthPass(int ruleMaxDepth, Path path, Path startPath) {
        if (ruleMaxDepth > 0) {
            // Example: base /data has 1 name element and /data/x/y/z has 4, so the difference is
            // 3, which exceeds a rule depth of 2. A depth of 0 or less means unlimited, and paths
            // at or above the base never count as too deep.
            int diff = path.getNameCount() - startPath.getNameCount();
            if (diff > 0 && diff > ruleMaxDepth) {
                return true;
            }
        }
        return false;
    }

    private boolean matchGlobOptimized(String target, TraversalConfig.Rule rule, TraversalStats stats) {
        // For case-insensitive rules, lowercasing makes "*.LOG" and "*.log" share one cached
        // matcher and match the lowercased target.
        String pattern = rule.isCaseSensitive() ? rule.getPattern() : rule.getPattern().toLowerCase();
        String cacheKey = "glob:" + pattern;

        PathMatcher matcher = globCache.computeIfAbsent(cacheKey, k -> {
            stats.incrementPatternCompilations();
            return fileSystem.getPathMatcher("glob:" + pattern);
        });

        try {
            // The glob is matched against a Path built from the target, so "*" does not cross
            // separators in full-path targets while "**" does.
            return matcher.matches(Paths.get(target));
        } catch (Exception e) {
            stats.incrementErrors();
            return false;
        }
    }

    private boolean matchRegexOptimized(String target, TraversalConfig.Rule rule, TraversalStats stats) {
        // Case sensitivity is part of the key because it changes the compiled pattern.
        String cacheKey = "regex:" + rule.getPattern() + ":" + rule.isCaseSensitive();

        PathMatcher matcher = globCache.computeIfAbsent(cacheKey, k -> {
            stats.incrementPatternCompilations();
            // On a backslash-separator platform every "/" becomes an escaped backslash, so
            // "logs/app" matches the native path logs\app.
            String pattern = File.separator.equalsIgnoreCase("\\") ? rule.getPattern().replace("/", "\\\\") : rule.getPattern();
            pattern = rule.isCaseSensitive() ? pattern : "(?i)" + pattern;
            return fileSystem.getPathMatcher("regex:" + pattern);
        });

        try {
            return matcher.matches(Paths.get(target));
        } catch (Exception e) {
            stats.incrementErrors();
            return false;
        }
    }

    // Очистка кэшей
    public void clearCaches() {
        // constraintsServiceCache is not cleared here, so constraint services survive this call.
        globCache.clear();
        regexCache.clear();
        pathCache.clear();
    }

    // Статистика кэшей
    public Map<String, Integer> getCacheStats() {
        Map<String, Integer> stats = new HashMap<>();
        stats.put("globCache", globCache.size());
        stats.put("regexCache", regexCache.size());
        stats.put("pathCache", pathCache.size());
        return stats;
    }
}
