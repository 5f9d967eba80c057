/*
 * Narrows a requested traversal by reading fixed leading directories out of full-path include
 * rules and turning each into its own start path with a reduced configuration.
 * optimizeTraversalPaths collects prefixes from file and directory include rules and resolves each
 * against the requested start. It keeps only prefixes that exist and lie under that start, pairing
 * each with a config that holds the full-path rules related to that prefix and the rules that
 * carry no prefix. Under OR logic, include rules with and without a prefix in one rule set keep
 * the requested start. When nothing qualifies, the requested start and original config are
 * returned, so callers always get at least one traversal. Prefix extraction is purely textual and
 * stops at the first wildcard or regex metacharacter.
 */
package zalmerio.eye.util.files.traversal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartTraversalOptimizer {

    public List<OptimalTraversal> optimizeTraversalPaths(Path requestedStart, TraversalConfig config) {
        // A HashSet, so duplicate prefixes collapse and the order of the returned traversals is
        // unspecified.
        Set<String> commonPrefixes = extractCommonPrefixes(config);

        if (commonPrefixes.isEmpty()) {
            // Нет возможности оптимизации путей
            return List.of(new OptimalTraversal(requestedStart, config));
        }

        // Создаем оптимальные пути для каждого префикса
        List<OptimalTraversal> optimizedTraversals = new ArrayList<>();

        for (String prefix : commonPrefixes) {

            Path prefixPath = Paths.get(prefix);
            // Example: a requested /data with the relative prefix "logs/app" becomes
            // /data/logs/app; the absolute prefix /data/logs with a requested /data/logs/app/x
            // keeps the requested path.
            Path optimizedStart = findOptimalStartPath(requestedStart, prefixPath);

            // Prefixes missing on disk or outside the requested start, such as an absolute /other,
            // are dropped; nested prefixes are not merged, so start paths can overlap.
            if (optimizedStart!=null && Files.exists(optimizedStart) && optimizedStart.startsWith(requestedStart)) {

                TraversalConfig optimizedConfig = createOptimizedConfig(config, prefix);

                if(optimizedStart.equals(requestedStart)) {
                    // When the start was not narrowed, the prefix becomes rootPath, so the
                    // predicate measures rule and directory depth from the prefix and also applies
                    // the directory maxDepth check.
                    optimizedConfig.setRootPath(prefixPath.toString());
                }

                optimizedTraversals.add(new OptimalTraversal(
                        optimizedStart,
                        optimizedConfig
                ));
            }
        }

        // Если нет подходящих префиксов, используем оригинальный путь
        if (optimizedTraversals.isEmpty()) {
            optimizedTraversals.add(new OptimalTraversal(requestedStart, config));
        }

        return optimizedTraversals;
    }

    private Set<String> extractCommonPrefixes(TraversalConfig config) {
        Set<String> prefixes = new HashSet<>();

        // Under OR, an include rule without a prefix can match anywhere beside the prefixed ones,
        // so the start cannot be narrowed.
        if (hasRuleWithoutPrefix(config.getFileRules())
                || hasRuleWithoutPrefix(config.getDirectoryRules())) {
            return prefixes;
        }

        // Анализируем include правила в поисках общих префиксов
        extractPrefixesFromRules(config.getFileRules().getInclude(), prefixes);
        extractPrefixesFromRules(config.getDirectoryRules().getInclude(), prefixes);

        return prefixes;
    }

    private boolean hasRuleWithoutPrefix(TraversalConfig.RuleSet ruleSet) {
        boolean withPrefix = false;
        boolean withoutPrefix = false;
        for (TraversalConfig.Rule rule : ruleSet.getInclude()) {
            String prefix = rule.isMatchFullPath() ? extractPrefix(rule) : null;
            if (prefix == null || prefix.isEmpty()) {
                withoutPrefix = true;
            } else {
                withPrefix = true;
            }
        }
        return ruleSet.getLogic() == TraversalConfig.LogicType.OR && withPrefix && withoutPrefix;
    }

    private void extractPrefixesFromRules(List<TraversalConfig.Rule> rules, Set<String> prefixes) {
        for (TraversalConfig.Rule rule : rules) {
            if (rule.isMatchFullPath()) {
                String prefix = extractPrefix(rule);
                // Only full-path rules are used, because name-only patterns carry no directory.
                if (prefix!=null && !prefix.isEmpty()) {
                    prefixes.add(prefix);
                }
            }
        }
    }

    private String extractPrefix(TraversalConfig.Rule rule) {
        String pattern = rule.getPattern();

        if (rule.getType() == TraversalConfig.PatternType.GLOB) {
            return extractGlobPrefix(pattern);
        } else {
            // Для regex - более сложная логика, так как там сложный синтаксис
            return extractRegexPrefix(pattern);
        }
    }

    public String extractGlobPrefix(String pattern) {
        // Находим первый wildcard символ
        int firstWildcard = findFirstWildcard(pattern);

        // Example: "/etc/app.conf" is returned whole, making the file itself a candidate start
        // path.
        if (firstWildcard == -1) {
            // Нет wildcards - возвращаем весь паттерн как путь
            return pattern;
        }

        // Берем подстроку до первого wildcard
        String prefix = pattern.substring(0, firstWildcard);

        // Обрезаем по последнему разделителю пути
        int lastSeparator = Math.max(prefix.lastIndexOf('/'), prefix.lastIndexOf('\\'));

        if (lastSeparator > 0) {
            return prefix.substring(0, lastSeparator);
        }

        return prefix.isEmpty() ? null : prefix;
    }

    private String extractRegexPrefix(String pattern) {
        // Для regex используем простой подход - ищем до начала сложных конструкций
        // Это не идеальное решение, но подходит для простых случаев

        if (pattern.startsWith("^")) {
            // Example: "^/var/log/.*" drops the anchor, scans up to the "." to get "/var/log/",
            // and returns "/var/log".
            pattern = pattern.substring(1);
        }

        // Ищем до первого спецсимвола regex в начале паттерна
        StringBuilder prefix = new StringBuilder();
        boolean inCharClass = false;

        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);

            // The scan stops at the first bracket of either kind, so a character class ends the
            // prefix.
            if (c == '[') {
                inCharClass = true;
                break;
            } else if (c == ']') {
                inCharClass = false;
                break;
            } else if (!inCharClass && isRegexMetachar(c)) {
                break;
            } else if (!inCharClass) {
                prefix.append(c);
            }
        }

        String prefixStr = prefix.toString();
        if (prefixStr.isEmpty()) {
            return null;
        }

        // Обрезаем по последнему разделителю пути
        int lastSeparator = Math.max(prefixStr.lastIndexOf('/'), prefixStr.lastIndexOf('\\'));
        if (lastSeparator > 0) {
            return prefixStr.substring(0, lastSeparator);
        }

        // With no separator, the whole literal run is returned; for example, "logs.*" gives
        // "logs".
        return prefixStr;
    }

    private int findFirstWildcard(String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?' || c == '[') {
                return i;
            }
        }
        return -1;
    }

    private boolean isRegexMetachar(char c) {
        // The backslash counts, so an escaped separator or escaped dot also ends a regex prefix.
        return ".*+?{}[]()\\|^$".indexOf(c) != -1;
    }

    private Path findOptimalStartPath(Path requestedStart, Path prefixPath) {
        // An absolute prefix that does not contain the requested start is returned unchanged, and
        // the caller keeps it only if it lies under the requested start.
        if (prefixPath.isAbsolute()) {
            // Абсолютный путь - проверяем, лежит ли requestedStart внутри префикса
            if (requestedStart.startsWith(prefixPath)) {
                return requestedStart; // Оставляем как есть
            } else {
                return prefixPath; // Используем путь префикса
            }
        } else {
            // Относительный путь - присоединяем к requestedStart
            return requestedStart.resolve(prefixPath).normalize();
        }
    }

    public TraversalConfig createOptimizedConfig(TraversalConfig original, Path prefix) {
        return createOptimizedConfig(original, prefix.toString());
    }

    private TraversalConfig createOptimizedConfig(TraversalConfig original, String prefix) {
        // Only maxDepth and followSymlinks are carried over here; rootPath is set by
        // optimizeTraversalPaths when needed.
        TraversalConfig optimized = new TraversalConfig()
                .setMaxDepth(original.getMaxDepth())
                .setFollowSymlinks(original.isFollowSymlinks());

        // Создаем правила для файлов
        TraversalConfig.RuleSet fileRules = new TraversalConfig.RuleSet()
                .setLogic(original.getFileRules().getLogic())
                .setInclude(filterRulesByPrefix(original.getFileRules().getInclude(), prefix))
                .setExclude(filterRulesByPrefix(original.getFileRules().getExclude(), prefix))
                .setConstraints(original.getFileRules().getConstraints());

        // Создаем правила для директорий
        TraversalConfig.RuleSet dirRules = new TraversalConfig.RuleSet()
                .setLogic(original.getDirectoryRules().getLogic())
                .setInclude(filterRulesByPrefix(original.getDirectoryRules().getInclude(), prefix))
                .setExclude(filterRulesByPrefix(original.getDirectoryRules().getExclude(), prefix))
                .setConstraints(original.getDirectoryRules().getConstraints());

        // Оптимизируем поля maxDepth
        int maxDepth = getAllMaxDepthFromRules(List.of(fileRules.getInclude(), dirRules.getInclude()), optimized.getMaxDepth());
        optimized.setMaxDepth(maxDepth);

        optimized.setFileRules(fileRules);
        optimized.setDirectoryRules(dirRules);

        return optimized;
    }

    private int getAllMaxDepthFromRules(Collection<List<TraversalConfig.Rule>> allRules, int defaultMaxDepth) {
        if (allRules != null) {
            int maxResult = -1;
            for (List<TraversalConfig.Rule> allRule : allRules) {
                int maxDepthFromRules = getMaxDepthFromRules(allRule);
                if (maxDepthFromRules == Integer.MAX_VALUE) {
                    return defaultMaxDepth;
                }
                if (maxDepthFromRules > maxResult) {
                    maxResult = maxDepthFromRules;
                }
            }

            // maxResult is positive only if some rule had a positive depth; otherwise the default
            // is kept.
            if (maxResult > 0) {
                return maxResult;
            }
        }
        return defaultMaxDepth;
    }

    private int getMaxDepthFromRules(List<TraversalConfig.Rule> rules) {
        int maxResult = -1;

        if (rules != null) {
            for (TraversalConfig.Rule rule : rules) {
                if (rule.getMaxDepth() <= 0) {
                    return Integer.MAX_VALUE;
                }
                if (rule.getMaxDepth() > 0) {
                    if (rule.getMaxDepth() > maxResult) {
                        maxResult = rule.getMaxDepth();
                    } else {
                        // A depth not larger than an earlier one in the same list, such as 5 then
                        // 3 or 4 then 4, returns MAX_VALUE, and the caller then falls back to the
                        // original maxDepth.
                        return Integer.MAX_VALUE;
                    }
                }
            }
        }
        return maxResult;
    }

    private List<TraversalConfig.Rule> filterRulesByPrefix(List<TraversalConfig.Rule> rules, String prefix) {
        List<TraversalConfig.Rule> filtered = new ArrayList<>();

        for (TraversalConfig.Rule rule : rules) {
            // Правила с fullPath=false сохраняем
            if (!rule.isMatchFullPath()) {
                // Name-only rules are kept in the derived config, so they still filter a
                // traversal started at a prefix.
                filtered.add(rule);
                continue;
            }

            String rulePrefix = extractPrefix(rule);
            // Rules whose prefix is an ancestor or descendant of the traversal prefix are kept:
            // /data/logs keeps /data and /data/logs/app but drops /data/tmp. Rules starting with a
            // wildcard have a null prefix and are kept.
            if (rulePrefix==null || isSubPathOrEqual(rulePrefix, prefix)) {
                filtered.add(rule);
            }
        }

        return filtered;
    }

    private boolean isSubPathOrEqual(String pathStr, String prefixStr) {
        // normalize paths
        Path path = Paths.get(pathStr).normalize();
        Path prefix = Paths.get(prefixStr).normalize();

        // Path.startsWith compares whole name elements, so /data/log is not a prefix of
        // /data/logs.
        return path.startsWith(prefix) || prefix.startsWith(path);
    }

    public static class OptimalTraversal {
        private final Path startPath;
        private final TraversalConfig config;
        private final String reason;

        public OptimalTraversal(Path startPath, TraversalConfig config) {
            // optimizeTraversalPaths always uses this constructor, so every traversal it returns
            // carries the default reason text.
            this(startPath, config, "Default traversal");
        }

        public OptimalTraversal(Path startPath, TraversalConfig config, String reason) {
            this.startPath = startPath;
            this.config = config;
            this.reason = reason;
        }

        public Path getStartPath() { return startPath; }
        public TraversalConfig getConfig() { return config; }
        public String getReason() { return reason; }

        @Override
        public String toString() {
            return String.format("OptimalTraversal{start=%s, reason='%s'}", startPath, reason);
        }
    }
}
