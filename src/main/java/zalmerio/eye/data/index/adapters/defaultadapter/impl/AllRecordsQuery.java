/*
 * Query matching every document of the index (all records), used for NOT searches and "*".
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

public class AllRecordsQuery extends Query {

	public Query rewrite(IndexReader reader) throws IOException {
		return new MatchAllDocsQuery();
	}

	public String toString(String field) {
		return "*:*";
	}
}
