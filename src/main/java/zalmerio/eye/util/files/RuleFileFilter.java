/*
 * Accepts files that match one traversal rule (TraversalConfig.Rule): a glob or regex pattern
 * over the file name, or over the whole path when matchFullPath is set, with or without letter
 * case. The rule's own maxDepth has no base folder here and is not applied.
 */
package zalmerio.eye.util.files;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

import lombok.Data;

import org.apache.log4j.Logger;

import zalmerio.eye.util.files.traversal.TraversalConfig;

@Data
@JsonTypeName("rule")
public class RuleFileFilter extends AbstractXPLGIOFileFilter {
	private static final long serialVersionUID = 4264331907395316372L;
	private static final Logger log = Logger.getLogger(RuleFileFilter.class);

	protected TraversalConfig.Rule rule;

	/**
	 * Built on the first call from the rule and not serialized.
	 */
	@JsonIgnore
	private transient PathMatcher delegate;

	public RuleFileFilter() {

	}

	@Override
	public boolean accept(File pathname) {
		if (rule == null) {
			return false;
		}
		if (delegate == null) {
			String pattern = rule.getPattern();
			if (rule.getType() == TraversalConfig.PatternType.REGEX) {
				delegate = FileSystems.getDefault().getPathMatcher("regex:" + (rule.isCaseSensitive() ? pattern : "(?i)" + pattern));
			}
			else {
				delegate = FileSystems.getDefault().getPathMatcher("glob:" + (rule.isCaseSensitive() ? pattern : pattern.toLowerCase()));
			}
		}
		String target = rule.isMatchFullPath() ? pathname.getPath() : pathname.getName();
		if (!rule.isCaseSensitive() && rule.getType() != TraversalConfig.PatternType.REGEX) {
			target = target.toLowerCase();
		}
		return delegate.matches(Paths.get(target));
	}

}
