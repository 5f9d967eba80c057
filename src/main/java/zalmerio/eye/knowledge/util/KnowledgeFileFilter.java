/*
 * Filters a directory walk. A file passes when its lower-cased name matches one of the include
 * patterns (when there are any) and none of the exclude patterns, and, with a minimum time, was
 * modified at or after it. A directory passes when its name matches none of the exclude
 * directory patterns and one of the include directory patterns (when there are any, unless
 * "accept all by include dir patterns" is set, which lets the walk go on through directories that
 * don't match). With matchPath the patterns are matched against the whole path instead of the name.
 */
package zalmerio.eye.knowledge.util;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.regex.Pattern;

public class KnowledgeFileFilter implements FileFilter, Cloneable {

	protected Pattern[] includeFilePatterns;
	protected Pattern[] excludeFilePatterns;
	protected Pattern[] includeDirPatterns;
	protected Pattern[] excludeDirPatterns;
	protected boolean matchPath;
	protected long minTime;
	protected int minTimeFilterType;
	protected boolean acceptAllByIncludeDirPatterns = false;
	protected boolean useDirectoriesMap = true;
	protected HashMap<String, Boolean> directoriesMap = new HashMap<String, Boolean>();

	public KnowledgeFileFilter(String[] incFiles, String[] excFiles, boolean matchPath, long minTime, int minTimeFilterType, String[] incDirs, String[] excDirs) {
		this.includeFilePatterns = compile(incFiles);
		this.excludeFilePatterns = compile(excFiles);
		this.matchPath = matchPath;
		this.minTime = minTime;
		this.minTimeFilterType = minTimeFilterType;
		this.includeDirPatterns = compile(incDirs);
		this.excludeDirPatterns = compile(excDirs);
	}

	protected static Pattern[] compile(String[] regexps) {
		if (regexps == null)
			return null;
		Pattern[] patterns = new Pattern[regexps.length];
		for (int i = 0; i < regexps.length; i++)
			patterns[i] = Pattern.compile(regexps[i]);
		return patterns;
	}

	protected static boolean matches(Pattern[] patterns, String text) {
		for (Pattern pattern : patterns)
			if (pattern.matcher(text).matches())
				return true;
		return false;
	}

	public boolean accept(File file) {
		String text = matchPath ? file.getPath().replace('\\', '/') : file.getName();
		if (file.isDirectory()) {
			if (useDirectoriesMap) {
				String key = file.getPath() + "|" + acceptAllByIncludeDirPatterns;
				Boolean accepted = directoriesMap.get(key);
				if (accepted == null) {
					accepted = acceptDirectory(text);
					directoriesMap.put(key, accepted);
				}
				return accepted;
			}
			return acceptDirectory(text);
		}
		String name = text.toLowerCase();
		if (includeFilePatterns != null && includeFilePatterns.length > 0 && !matches(includeFilePatterns, name))
			return false;
		if (excludeFilePatterns != null && matches(excludeFilePatterns, name))
			return false;
		return minTime <= 0 || file.lastModified() >= minTime;
	}

	protected boolean acceptDirectory(String text) {
		if (excludeDirPatterns != null && matches(excludeDirPatterns, text))
			return false;
		if (acceptAllByIncludeDirPatterns || includeDirPatterns == null || includeDirPatterns.length == 0)
			return true;
		return matches(includeDirPatterns, text);
	}

	/** Forgets the directories seen. */
	public void reset() {
		directoriesMap.clear();
	}

	public Object clone() throws CloneNotSupportedException {
		KnowledgeFileFilter filter = (KnowledgeFileFilter) super.clone();
		filter.directoriesMap = new HashMap<String, Boolean>();
		return filter;
	}

	public void setUseDirectoriesMap(boolean useDirectoriesMap) {
		this.useDirectoriesMap = useDirectoriesMap;
	}

	public void setAcceptAllByIncludeDirPatterns(boolean acceptAllByIncludeDirPatterns) {
		this.acceptAllByIncludeDirPatterns = acceptAllByIncludeDirPatterns;
	}

	public Pattern[] getIncludeDirPatterns() {
		return includeDirPatterns;
	}

	public void setIncludeDirPatterns(Pattern[] includeDirPatterns) {
		this.includeDirPatterns = includeDirPatterns;
	}
}
