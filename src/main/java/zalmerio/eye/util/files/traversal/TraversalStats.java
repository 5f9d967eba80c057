/*
 * Counts traversal events and reports them. Callers bump thread-safe AtomicLong counters through
 * the increment methods, then read the counts back as string maps or as a formatted text report.
 * reset zeroes every counter and records the start time, so it has to run before counting begins.
 * getReport measures its duration from that recorded moment. Because the counters are final, the
 * same object is reused across runs only by calling reset.
 */
package zalmerio.eye.util.files.traversal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TraversalStats {
    private final AtomicLong totalPaths = new AtomicLong();
    private final AtomicLong directories = new AtomicLong();
    private final AtomicLong files = new AtomicLong();
    private final AtomicLong matched = new AtomicLong();
    private final AtomicLong excluded = new AtomicLong();
    private final AtomicLong included = new AtomicLong();
    private final AtomicLong ruleEvaluations = new AtomicLong();
    private final AtomicLong patternCompilations = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * A plain long, not atomic like the counters, and only reset assigns it. It stays 0 until
     * reset is first called.
     */
    private long startTime;

    public void reset() {
        totalPaths.set(0);
        directories.set(0);
        files.set(0);
        matched.set(0);
        excluded.set(0);
        included.set(0);
        ruleEvaluations.set(0);
        patternCompilations.set(0);
        cacheHits.set(0);
        errors.set(0);
        startTime = System.currentTimeMillis();
    }

    public void incrementTotalPaths() { totalPaths.incrementAndGet(); }
    public void incrementDirectories() { directories.incrementAndGet(); }
    public void incrementFiles() { files.incrementAndGet(); }
    public void incrementMatched() { matched.incrementAndGet(); }
    public void incrementExcluded() { excluded.incrementAndGet(); }
    public void incrementIncluded() { included.incrementAndGet(); }
    public void incrementRuleEvaluations() { ruleEvaluations.incrementAndGet(); }
    public void incrementPatternCompilations() { patternCompilations.incrementAndGet(); }
    public void incrementCacheHits() { cacheHits.incrementAndGet(); }
    public void incrementErrors() { errors.incrementAndGet(); }

    /**
     * Builds a new HashMap on every call, with each counter and startTime as a decimal string
     * under a "stats."-prefixed key. Each counter is read separately, so a map taken mid-run is
     * not one consistent snapshot.
     */
    public Map<String, String> getMetricsMap() {
        Map<String, String> metrics = new HashMap<>();
        metrics.put("stats.totalPaths", String.valueOf(totalPaths.get()));
        metrics.put("stats.directories", String.valueOf(directories.get()));
        metrics.put("stats.files", String.valueOf(files.get()));
        metrics.put("stats.matched", String.valueOf(matched.get()));
        metrics.put("stats.excluded", String.valueOf(excluded.get()));
        metrics.put("stats.included", String.valueOf(included.get()));
        metrics.put("stats.ruleEvaluations", String.valueOf(ruleEvaluations.get()));
        metrics.put("stats.patternCompilations", String.valueOf(patternCompilations.get()));
        metrics.put("stats.cacheHits", String.valueOf(cacheHits.get()));
        metrics.put("stats.errors", String.valueOf(errors.get()));
        metrics.put("stats.startTime", String.valueOf(startTime));
        return metrics;
    }

    /**
     * Uses the same keys as getMetricsMap but drops ruleEvaluations, patternCompilations,
     * cacheHits and startTime, leaving only the path and outcome counts.
     */
    public Map<String, String> getTestingMap() {
        Map<String, String> metrics = new HashMap<>();
        metrics.put("stats.totalPaths", String.valueOf(totalPaths.get()));
        metrics.put("stats.directories", String.valueOf(directories.get()));
        metrics.put("stats.files", String.valueOf(files.get()));
        metrics.put("stats.matched", String.valueOf(matched.get()));
        metrics.put("stats.excluded", String.valueOf(excluded.get()));
        metrics.put("stats.included", String.valueOf(included.get()));
        metrics.put("stats.errors", String.valueOf(errors.get()));
        return metrics;
    }

    public String getReport() {
        // Example: 5,000 paths in 2,500 ms gives 5000 / 2.5 = 2000.0 paths per second. The 0.001
        // floor keeps a 0 ms run from dividing by zero; that case yields 5,000,000.
        long duration = System.currentTimeMillis() - startTime;
        double pathsPerSecond = totalPaths.get() / Math.max(duration / 1000.0, 0.001);
        // Cache hits as a percentage of total paths, e.g. 30 hits over 120 paths gives 25.0. With
        // no paths the rate is 0 instead of NaN.
        double cacheHitRate = totalPaths.get() > 0 ?
                (cacheHits.get() * 100.0 / totalPaths.get()) : 0;

        // The included counter appears only in the two maps, not in this report.
        return String.format(
                "Total paths processed: %,d\n" +
                        "Directories: %,d\n" +
                        "Files: %,d\n" +
                        "Matched: %,d\n" +
                        "Excluded: %,d\n" +
                        "Rule evaluations: %,d\n" +
                        "Pattern compilations: %,d\n" +
                        "Cache hits: %,d (%.1f%%)\n" +
                        "Errors: %,d\n" +
                        "Duration: %,d ms\n" +
                        "Paths/second: %.1f\n",
                totalPaths.get(), directories.get(), files.get(),
                matched.get(), excluded.get(), ruleEvaluations.get(),
                patternCompilations.get(), cacheHits.get(), cacheHitRate,
                errors.get(), duration, pathsPerSecond
        );
    }
}
