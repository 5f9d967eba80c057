/*
 * Turns a TraversalConfig into the predicate that Files.find applies to each visited path.
 * Directories are tested against the directory rule set; other entries must pass the file rule
 * set, and their parent must pass the directory rule set. Compiled glob and regex patterns and
 * constraint checkers are cached in maps that live as long as the builder and grow with each
 * distinct pattern or constraints object.
 */
package zalmerio.eye.util.files.traversal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

public class FileTraversalPredicateBuilder {
	
	private final FileSystem fileSystem;
	private final Map<String, PathMatcher> globCache = new HashMap<>();
	private final Map<String, Pattern> regexCache = new HashMap<>();
	/**
	 * Keyed by the Constraints object itself, so cache hits depend on its equals and hashCode.
	 */
	private final Map<TraversalConfig.Constraints, ConstraintsFileTraversalService> constraintsServiceCache = new HashMap<>();

	public FileTraversalPredicateBuilder() {
		this.fileSystem = FileSystems.getDefault();
	}
	
	/**
	 * Build a predicate for file system traversal
	 */
	public BiPredicate<Path, BasicFileAttributes> buildPredicate(TraversalConfig config) {
		return (path, attrs) -> {
			// Rejecting a directory only leaves it out of the results; Files.find still walks into
			// it. This is why files re-check their parent below.
			if (attrs.isDirectory()) {
				return evaluateRuleSet(path, attrs, config.getDirectoryRules());
			}
			else {
				// For files, check both file rules and a parent directory inclusion
				boolean fileMatches = evaluateRuleSet(path, attrs, config.getFileRules());
				// The parent is checked with its own attributes, so any directory size or
				// time constraints are measured against the directory.
				Path parent = path.getParent();
				BasicFileAttributes parentAttrs;
				try {
					parentAttrs = parent == null ? attrs : Files.readAttributes(parent, BasicFileAttributes.class);
				}
				catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				boolean parentMatches = evaluateRuleSet(parent, parentAttrs, config.getDirectoryRules());
				return fileMatches && parentMatches;
			}
		};
	}
	
	private boolean evaluateRuleSet(Path path, BasicFileAttributes attrs, TraversalConfig.RuleSet ruleSet) {
		// A path with no parent, such as a bare relative name, counts as matching.
		if (path == null)
			return true;

		// Check exclusion rules first
		if (!ruleSet.getExclude().isEmpty()) {
			// Exclusion wins. A path matching the exclude rules, combined with the same logic as
			// the includes, is rejected before includes or constraints are consulted.
			boolean excluded = evaluateRules(path, ruleSet.getExclude(), ruleSet.getLogic());
			if (excluded) {
				return false;
			}
		}
		// With no include rules, everything that is not excluded counts as included.
		boolean result = true;
		// Check inclusion rules
		if (!ruleSet.getInclude().isEmpty()) {
			result = evaluateRules(path, ruleSet.getInclude(), ruleSet.getLogic());
		}
		// Check constraints
		if (result && ruleSet.getConstraints() != null) {
			// One constraints checker is built per distinct Constraints object and reused for
			// later paths.
			ConstraintsFileTraversalService constraintsFileTraversalService = constraintsServiceCache.computeIfAbsent(ruleSet.getConstraints(), ConstraintsFileTraversalService::new);
			result = constraintsFileTraversalService.accept(path, attrs);
		}

		return result;
	}
	
	private boolean evaluateRules(Path path, List<TraversalConfig.Rule> rules, TraversalConfig.LogicType logic) {
		if (rules.isEmpty()) {
			return true;
		}
		if (logic == TraversalConfig.LogicType.OR) {
			return rules.stream().anyMatch(rule -> evaluateRule(path, rule));
		}
		else { // AND
			return rules.stream().allMatch(rule -> evaluateRule(path, rule));
		}
	}
	
	private boolean evaluateRule(Path path, TraversalConfig.Rule rule) {
		// A root path has no file name, so its full path is matched instead
		Path fileName = path.getFileName();
		// Rules see only the file name unless matchFullPath is set. For /var/log/app.log, a name
		// rule sees app.log, while a full-path rule sees /var/log/app.log.
		String target = rule.isMatchFullPath() || fileName == null ? path.toString() : fileName.toString();

		if (!rule.isCaseSensitive()) {
			// Lowercasing uses the default locale.
			target = target.toLowerCase();
		}
		return switch (rule.getType()) {
			case GLOB -> matchGlob(target, rule);
			case REGEX -> matchRegex(target, rule);
			// Rule types other than GLOB and REGEX never match.
			default -> false;
		};
	}
	
	private boolean matchGlob(String target, TraversalConfig.Rule rule) {
		// For case-insensitive globs both sides are lowercased, so *.LOG matches App.log.
		String pattern = rule.isCaseSensitive() ? rule.getPattern() : rule.getPattern().toLowerCase();
		String cacheKey = "glob:" + pattern;

		PathMatcher matcher = globCache.computeIfAbsent(cacheKey, k -> fileSystem.getPathMatcher("glob:" + pattern));
		// The target is parsed back into a Path, so a single * matches within one name element
		// only. Full-path rules need ** to cross directory separators.
		return matcher.matches(Paths.get(target));
	}
	
	private boolean matchRegex(String target, TraversalConfig.Rule rule) {
		String pattern = rule.getPattern();
		// Case sensitivity is part of the key because the compiled flags differ. The target may
		// already be lowercased, and CASE_INSENSITIVE covers the pattern side.
		String cacheKey = "regex:" + pattern + ":" + rule.isCaseSensitive();

		Pattern regex = regexCache.computeIfAbsent(cacheKey, k -> {
			int flags = rule.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
			return Pattern.compile(pattern, flags);
		});
		// matches requires the whole target to match; a match on a substring alone is not enough.
		return regex.matcher(target).matches();
	}

}
