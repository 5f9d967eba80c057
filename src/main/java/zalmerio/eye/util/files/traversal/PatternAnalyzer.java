/*
 * Prints a readable report of a TraversalConfig to standard output. The report lists each file and
 * directory rule, adds a start-prefix hint for full-path glob rules using
 * SmartTraversalOptimizer.extractGlobPrefix, and ends with a few heuristic warnings. It only reads
 * the config, so it can be called at any time relative to a traversal.
 */
package zalmerio.eye.util.files.traversal;

import java.util.stream.Stream;

public class PatternAnalyzer {

    public static void analyzeConfiguration(TraversalConfig config) {
        System.out.println("=== Pattern Analysis ===");

        // Both rule sets and their include and exclude lists must be non-null, or a
        // NullPointerException ends the report partway.
        analyzeRuleSet("File Rules", config.getFileRules());
        analyzeRuleSet("Directory Rules", config.getDirectoryRules());

        // Рекомендации по оптимизации
        suggestOptimizations(config);
    }

    private static void analyzeRuleSet(String name, TraversalConfig.RuleSet ruleSet) {
        System.out.println("\n" + name + ":");
        System.out.println("  Logic: " + ruleSet.getLogic());
        System.out.println("  Include rules: " + ruleSet.getInclude().size());
        System.out.println("  Exclude rules: " + ruleSet.getExclude().size());

        for (TraversalConfig.Rule rule : ruleSet.getInclude()) {
            analyzeRule("    [INCLUDE]", rule);
        }
        for (TraversalConfig.Rule rule : ruleSet.getExclude()) {
            analyzeRule("    [EXCLUDE]", rule);
        }
    }

    private static void analyzeRule(String prefix, TraversalConfig.Rule rule) {
        String optimization = "";

        // Only full-path glob rules get a hint; regex rules are listed without one.
        if (rule.isMatchFullPath() && rule.getType() == TraversalConfig.PatternType.GLOB) {
            // Проверяем, можно ли использовать оптимизатор
            SmartTraversalOptimizer optimizer = new SmartTraversalOptimizer();
            String extractedPrefix = optimizer.extractGlobPrefix(rule.getPattern());
            if (extractedPrefix != null) {
                optimization = " -> Can optimize to start from: " + extractedPrefix;
            }
        }

        System.out.printf("%s %s '%s' (fullPath:%s, caseSensitive:%s)%s%n",
                prefix, rule.getType(), rule.getPattern(),
                rule.isMatchFullPath(), rule.isCaseSensitive(), optimization);
    }

    private static void suggestOptimizations(TraversalConfig config) {
        System.out.println("\n=== Optimization Suggestions ===");

        boolean hasOptimizablePatterns = false;

        // Проверяем include правила на оптимизируемые паттерны
        for (TraversalConfig.Rule rule : config.getFileRules().getInclude()) {
            // Only file include rules are checked, and only a forward slash counts, so backslash
            // patterns and directory rules never trigger the recommendation.
            if (rule.isMatchFullPath() && rule.getPattern().contains("/")) {
                hasOptimizablePatterns = true;
                break;
            }
        }

        if (hasOptimizablePatterns) {
            System.out.println("✓ Found patterns with fixed path prefixes");
            System.out.println("  Recommendation: Use EnhancedFileTraversalService for automatic optimization");
        } else {
            System.out.println("• No obvious path optimizations available");
            System.out.println("  Consider adding full path patterns if scanning specific directories");
        }

        // Проверяем глубину
        if (config.getMaxDepth() > 20) {
            System.out.println("⚠ Warning: maxDepth > 20 may cause performance issues");
        }

        // Проверяем сложные regex
        long regexCount = Stream.concat(config.getFileRules().getInclude().stream(),
                        config.getFileRules().getExclude().stream())
                .filter(rule -> rule.getType() == TraversalConfig.PatternType.REGEX)
                .count();

        if (regexCount > 5) {
            System.out.println("⚠ Warning: Many regex patterns may slow down traversal");
            System.out.println("  Consider using glob patterns where possible");
        }
    }
}
