/*
 * Builds a SearchComputationRepositoryRefLoaderService over a search data repository in a
 * temporary folder and checks the maps it loads. The cases are a single stored computation, a
 * multi computation keyed by source, and a repository with nothing saved.
 */
package zalmerio.eye.search.computation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchIndexResults;
import zalmerio.eye.search.data.impl.records.SearchDataRecordsRef;

class SearchComputationRepositoryRefLoaderServiceTest {

	@TempDir
	File dir;

	/**
	 * Saves the given object, if any, under the request ("computation", "obj"). The repository is
	 * then wrapped in a SearchDataResult with empty index results, with -1 passed for both start
	 * and end.
	 */
	private SearchComputationRepositoryRefLoaderService service(Object stored) throws Exception {
		SearchDataRepository repository = new SearchDataRepository(dir);
		if (stored != null) {
			repository.saveData(new SearchDataRepositoryRequest("computation", "obj"), stored);
		}
		return new SearchComputationRepositoryRefLoaderService(new SearchDataResult(new SearchDataRequest(repository, true, -1, -1), new SearchIndexResults()));
	}

	/**
	 * Wraps one data reference, recorded for logId, in a single computation; the key string is
	 * what the tests read back.
	 */
	private static SearchComputationSerialiaze computation(String logId, String key) {
		SearchDataRecordsRef ref = new SearchDataRecordsRef();
		ref.setRef(logId, new StoreFileDataReference(key));
		SearchComputationSerialiaze ser = new SearchComputationSerialiaze();
		ser.setDataRef(ref);
		return ser;
	}

	@Test
	void singleComputationGivesItsRefUnderTheNullKey() throws Exception {
		// A single computation made with a null log id comes back as one entry under the null key.
		Map<String, DataReference> refs = service(computation(null, "f@10")).loadDataRefByLogId();
		assertEquals(1, refs.size());
		assertEquals("f@10", refs.get(null).getKey());
	}

	@Test
	void multiComputationMapsEachLogToItsRef() throws Exception {
		MultiSearchComputationSerialiaze multi = new MultiSearchComputationSerialiaze();
		multi.getSourceToCache().put("log1", computation("log1", "a@1"));
		multi.getSourceToCache().put("log2", computation("log2", "b@2"));
		multi.getSourceToCache().put("log3", computation("other", "c@3"));
		SearchComputationRepositoryRefLoaderService service = service(multi);
		// loadRefByLogId keeps all three sources, while loadDataRefByLogId keeps only log1 and
		// log2. log3's entry holds a reference recorded for log "other", so no data ref comes back
		// for log3: three entries in, two out.
		assertEquals(3, service.loadRefByLogId().size());
		Map<String, DataReference> refs = service.loadDataRefByLogId();
		assertEquals(2, refs.size());
		assertEquals("a@1", refs.get("log1").getKey());
		assertEquals("b@2", refs.get("log2").getKey());
	}

	@Test
	void repositoryWithoutComputationGivesEmptyMaps() throws Exception {
		// Nothing saved gives empty maps from both loaders, not null or an exception.
		assertTrue(service(null).loadRefByLogId().isEmpty());
		assertTrue(service(null).loadDataRefByLogId().isEmpty());
	}
}
