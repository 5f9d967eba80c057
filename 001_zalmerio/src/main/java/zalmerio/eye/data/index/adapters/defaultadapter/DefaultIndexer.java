/*
 * The indexing side of the default adapter: the analyzer its index fields are written with, which
 * the searcher must parse date queries with too.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;

import zalmerio.eye.data.index.adapters.IndexAdapter;

public class DefaultIndexer extends IndexAdapter {

	/** Index fields (contents, dates) are split on white space only and keep their case. */
	protected Analyzer analyzer = new WhitespaceAnalyzer(Version.LUCENE_40);

	public Analyzer getAnalyzer() {
		return analyzer;
	}
}
