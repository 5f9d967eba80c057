/*
 * Accepts files whose path matches a glob pattern. The pattern is compiled on the first call by
 * the default file system's PathMatcher.
 */
package zalmerio.eye.util.files;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

import lombok.Data;

@Data
@JsonTypeName("matcher")
public class MatcherFileFilter extends AbstractXPLGIOFileFilter {
	private static final long serialVersionUID = -9217089999438018775L;
	protected String match;

	/**
	 * The compiled matcher is neither serialized nor written to JSON, so only the match text
	 * travels.
	 */
	@JsonIgnore
	private transient PathMatcher delegate;

	public MatcherFileFilter() {

	}

	public MatcherFileFilter(String match) {
		this.match = match;
	}

	@Override
	public boolean accept(File pathname) {
		if (delegate == null) {
			match = match.replace("\\", "/");
			delegate = FileSystems.getDefault().getPathMatcher("glob:" + match);
		}
		// The whole path as given is matched, not only the file name.
		return delegate.matches(pathname.toPath());
	}

}
