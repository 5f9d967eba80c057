/*
 * Holds the settings for a traversal as a tree of serializable, JSON-annotated objects. At the top
 * are a depth limit, a symlink flag and an optional root path. Below them are two independent rule
 * sets, one for files and one for directories. Each RuleSet pairs include and exclude lists of
 * glob or regex Rules with AND/OR logic and optional time and size Constraints. Most setters
 * return their own object, so a configuration can be built in one chained expression, and toJson
 * writes the whole tree through Jackson's field annotations.
 */
package zalmerio.eye.util.files.traversal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TraversalConfig implements Serializable, Cloneable {
    private static final long serialVersionUID = -7036280478459314653L;

    /**
     * Defaults to Integer.MAX_VALUE, so a freshly built config puts no practical cap on depth.
     */
    @JsonProperty("maxDepth")
    private int maxDepth = Integer.MAX_VALUE;

    @JsonProperty("followSymlinks")
    private boolean followSymlinks = false;

    /**
     * Both rule sets start as fresh empty RuleSets, so getFileRules and getDirectoryRules return a
     * usable object unless a setter has stored null.
     */
    @JsonProperty("fileRules")
    private RuleSet fileRules = new RuleSet();

    @JsonProperty("directoryRules")
    private RuleSet directoryRules = new RuleSet();

    /**
     * Has no initial value, and NON_DEFAULT leaves it out of the JSON while it is null. Its setter
     * returns void, so it cannot sit inside a setter chain.
     */
    @JsonProperty("rootPath")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private String rootPath;

    // Getters and setters
    public int getMaxDepth() {
        return maxDepth;
    }

    public TraversalConfig setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    public boolean isFollowSymlinks() {
        return followSymlinks;
    }

    public TraversalConfig setFollowSymlinks(boolean followSymlinks) {
        this.followSymlinks = followSymlinks;
        return this;
    }

    public RuleSet getFileRules() {
        return fileRules;
    }

    public TraversalConfig setFileRules(RuleSet fileRules) {
        this.fileRules = fileRules;
        return this;
    }

    public RuleSet getDirectoryRules() {
        return directoryRules;
    }

    public TraversalConfig setDirectoryRules(RuleSet directoryRules) {
        this.directoryRules = directoryRules;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Object.clone copies field values, so the clone and the original share the same RuleSet
     * instances and their lists. Editing rules through either object changes both, while maxDepth,
     * followSymlinks and rootPath stay independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // not doing deep clone
        return super.clone();
    }

    /**
     * Combines the include and exclude rules for one kind of path with a logic setting and
     * optional constraints. A new instance starts with AND logic, empty mutable lists and no
     * constraints.
     */
    public static class RuleSet implements Serializable {
        private static final long serialVersionUID = -3592654027361719145L;

        @JsonProperty("logic")
        private LogicType logic = LogicType.AND;

        @JsonProperty("include")
        private List<Rule> include = new ArrayList<>();

        @JsonProperty("exclude")
        private List<Rule> exclude = new ArrayList<>();

        /**
         * Left null by default, so callers of getConstraints must handle the case where no
         * constraints block was set.
         */
        @JsonProperty("constraints")
        private Constraints constraints;

        public LogicType getLogic() {
            return logic;
        }

        public RuleSet setLogic(LogicType logic) {
            this.logic = logic;
            return this;
        }

        public List<Rule> getInclude() {
            return include;
        }

        /**
         * Stores the caller's list by reference. Passing an immutable list such as List.of() makes
         * a later getInclude().add throw UnsupportedOperationException.
         */
        public RuleSet setInclude(List<Rule> include) {
            this.include = include;
            return this;
        }

        public List<Rule> getExclude() {
            return exclude;
        }

        public RuleSet setExclude(List<Rule> exclude) {
            this.exclude = exclude;
            return this;
        }

        public Constraints getConstraints() {
            return constraints;
        }

        public RuleSet setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }
    }

    /**
     * Describes one pattern. type has no default and stays null until set, caseSensitive starts
     * true and matchFullPath starts false.
     */
    public static class Rule implements Serializable {
        private static final long serialVersionUID = 4713280214271151923L;

        @JsonProperty("type")
        private PatternType type;

        @JsonProperty("pattern")
        private String pattern;

        @JsonProperty("caseSensitive")
        private boolean caseSensitive = true;

        @JsonProperty("matchFullPath")
        private boolean matchFullPath = false;

        /**
         * A primitive int that defaults to 0, and NON_DEFAULT drops it from the JSON while it is
         * 0. Unlike the other Rule setters, its setter returns void.
         */
        @JsonProperty("maxDepth")
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        protected int maxDepth;

        public PatternType getType() {
            return type;
        }

        public Rule setType(PatternType type) {
            this.type = type;
            return this;
        }

        public String getPattern() {
            return pattern;
        }

        public Rule setPattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public Rule setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public boolean isMatchFullPath() {
            return matchFullPath;
        }

        public Rule setMatchFullPath(boolean matchFullPath) {
            this.matchFullPath = matchFullPath;
            return this;
        }

        public int getMaxDepth() { return maxDepth; }

        public void setMaxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
        }
    }

    /**
     * Every field is a boxed Long or a String that starts null, so each bound is optional. Time
     * bounds can be given as Long values or as the matching WithinLast strings, and both sizes are
     * held as strings.
     */
    public static class Constraints implements Serializable {
        private static final long serialVersionUID = 2283003191859822244L;

        @JsonProperty("modifiedAfter")
        private Long modifiedAfter;

        @JsonProperty("modifiedAfterWithinLast")
        private String modifiedAfterWithinLast;

        @JsonProperty("modifiedBefore")
        private Long modifiedBefore;

        @JsonProperty("modifiedBeforeWithinLast")
        private String modifiedBeforeWithinLast;

        @JsonProperty("createdAfter")
        private Long createdAfter;

        @JsonProperty("createdAfterWithinLast")
        private String createdAfterWithinLast;

        @JsonProperty("createdBefore")
        private Long createdBefore;

        @JsonProperty("createdBeforeWithinLast")
        private String createdBeforeWithinLast;

        @JsonProperty("minSize")
        private String minSize;

        @JsonProperty("maxSize")
        private String maxSize;

        public Long getModifiedAfter() {
            return modifiedAfter;
        }

        public Constraints setModifiedAfter(Long modifiedAfter) {
            this.modifiedAfter = modifiedAfter;
            return this;
        }

        public Long getModifiedBefore() {
            return modifiedBefore;
        }

        public Constraints setModifiedBefore(Long modifiedBefore) {
            this.modifiedBefore = modifiedBefore;
            return this;
        }

        public Long getCreatedAfter() {
            return createdAfter;
        }

        public Constraints setCreatedAfter(Long createdAfter) {
            this.createdAfter = createdAfter;
            return this;
        }

        public Long getCreatedBefore() {
            return createdBefore;
        }

        public Constraints setCreatedBefore(Long createdBefore) {
            this.createdBefore = createdBefore;
            return this;
        }

        public String getMinSize() {
            return minSize;
        }

        public Constraints setMinSize(String minSize) {
            this.minSize = minSize;
            return this;
        }

        public String getMaxSize() {
            return maxSize;
        }

        public Constraints setMaxSize(String maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public String getModifiedAfterWithinLast() {
            return modifiedAfterWithinLast;
        }

        public Constraints setModifiedAfterWithinLast(String modifiedAfterWithinLast) {
            this.modifiedAfterWithinLast = modifiedAfterWithinLast;
            return this;
        }

        public String getModifiedBeforeWithinLast() {
            return modifiedBeforeWithinLast;
        }

        public Constraints setModifiedBeforeWithinLast(String modifiedBeforeWithinLast) {
            this.modifiedBeforeWithinLast = modifiedBeforeWithinLast;
            return this;
        }

        public String getCreatedAfterWithinLast() {
            return createdAfterWithinLast;
        }

        public Constraints setCreatedAfterWithinLast(String createdAfterWithinLast) {
            this.createdAfterWithinLast = createdAfterWithinLast;
            return this;
        }

        public String getCreatedBeforeWithinLast() {
            return createdBeforeWithinLast;
        }

        public Constraints setCreatedBeforeWithinLast(String createdBeforeWithinLast) {
            this.createdBeforeWithinLast = createdBeforeWithinLast;
            return this;
        }
    }

    /**
     * Jackson writes and reads these by constant name, e.g. "GLOB".
     */
    public enum PatternType {
        GLOB, REGEX
    }

    public enum LogicType {
        AND, OR
    }

    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
