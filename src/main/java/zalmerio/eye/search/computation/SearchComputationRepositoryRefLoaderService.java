/*
 * Loads the stored computation object from the request's repository and turns it into a map from
 * log id to model ref, then narrows that to data references. A single computation gives one entry
 * under a null key, while a multi computation gives one entry per source. Every failure or
 * unrecognised shape ends in an empty map rather than null.
 */
package zalmerio.eye.search.computation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.impl.records.SearchDataRecordsRef;

/**
 * Loader refs cho computation:
 * - Single: repository.loadData(req(computation/obj)) -> SearchComputationSerialiaze -> dataRef
 * - Multi: repository.loadData(req(computation/obj)) -> MultiSearchComputationSerialiaze -> sourceToCache[source].dataRef
 */
public class SearchComputationRepositoryRefLoaderService {

	/**
	 * May be null, in which case every load returns an empty map.
	 */
	private final SearchDataResult dataResult;

	public SearchComputationRepositoryRefLoaderService(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public Map<String, SearchDataModelRef> loadRefByLogId() {
		Object data = loadFromRepository();
		if (data == null) return Collections.emptyMap();
		return extractRefMap(data);
	}

	public Map<String, DataReference> loadDataRefByLogId() {
		Map<String, SearchDataModelRef> refByLogId = loadRefByLogId();
		if (refByLogId.isEmpty()) return Collections.emptyMap();

		Map<String, DataReference> result = new HashMap<>();
		for (Map.Entry<String, SearchDataModelRef> entry : refByLogId.entrySet()) {
			String logId = entry.getKey();
			SearchDataModelRef modelRef = entry.getValue();
			// Only records refs can resolve a DataReference, so other model refs are dropped.
			if (!(modelRef instanceof SearchDataRecordsRef)) continue;

			SearchDataRecordsRef recordsRef =
					(SearchDataRecordsRef) modelRef;

			// For a single computation the logId passed here is null.
			DataReference dr = recordsRef.getRef(logId);
			if (dr != null) result.put(logId, dr);
		}
		return result;
	}

	private Object loadFromRepository() {
		// Any missing link in the request chain makes both public methods return an empty map.
		if (dataResult == null || dataResult.getRequest() == null || dataResult.getRequest().getRepository() == null) return null;

		SearchDataRepositoryRequest req = new SearchDataRepositoryRequest(
				"computation",
				"obj"
		);
		// Copies the read-only flag so the repository load follows the original request's mode.
		req.setReadOnly(dataResult.getRequest().isReadOnly());

		return dataResult.getRequest().getRepository().loadData(req);
	}

	@SuppressWarnings("all")
	private Map<String, SearchDataModelRef> extractRefMap(Object data) {
		if (data instanceof SearchComputationSerialiaze) {
			SearchDataModelRef ref = (SearchDataModelRef) ((SearchComputationSerialiaze) data).getDataRef();
			Map<String, SearchDataModelRef> result = new HashMap<>();
			// HashMap permits the null key, and the stored ref itself may also be null here.
			result.put(null, ref);
			return result;
		}

		if (data instanceof MultiSearchComputationSerialiaze) {
			MultiSearchComputationSerialiaze multiSer = (MultiSearchComputationSerialiaze) data;
			return extractRefMapFromMulti(multiSer);
		}

		// Any other loaded type gives an immutable empty map.
		return Collections.emptyMap();
	}

	@SuppressWarnings("all")
	private Map<String, SearchDataModelRef> extractRefMapFromMulti(MultiSearchComputationSerialiaze multiSer) {
		Map sourceToCache = multiSer.getSourceToCache();
		if (sourceToCache == null) return Collections.emptyMap();

		Map<String, SearchDataModelRef> result = new HashMap<>();
		for (Object o : sourceToCache.entrySet()) {
			Map.Entry entry = (Map.Entry) o;

			// Sources whose cached value is not a single serialisation are skipped.
			if (!(entry.getValue() instanceof SearchComputationSerialiaze)) continue;

			SearchComputationSerialiaze src = (SearchComputationSerialiaze) entry.getValue();
			SearchDataModelRef ref = (SearchDataModelRef) src.getDataRef();
			if (ref == null) continue;

			// Keys become strings, so two keys with equal toString values leave only the later
			// entry.
			String logId = entry.getKey() != null ? entry.getKey().toString() : null;
			result.put(logId, ref);
		}
		return result;
	}
}
