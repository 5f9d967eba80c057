/*
 * Runs a log search query against a Lucene index by walking a tree of search terms. search calls
 * itself on child terms and merges their document sets, intersecting or uniting them according to
 * each parent's children operator. Leaf terms are parsed with a whitespace analyzer, rewritten
 * into record queries and fed to a hit collector. The instance holds state shared across the
 * recursion: a date-only leaf stores its results in dateSearchResults, which later leaves use to
 * narrow their queries, and the first leaf creates the collector that every later leaf reuses.
 * decreaseDocScoresList separately trims an oversized doc scores list to limits taken from
 * configuration and the heap size.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.AllRecordsQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class DefaultSearcher extends SearchAdapter 
{
protected LinearDataSource lds=null;

//hold the date search results
protected DateSearchResults dateSearchResults=null;
/**
 * Created by the first leaf search and reset for each later leaf, so one collector serves every
 * leaf term searched by this instance.
 */
protected DefaultHitCollector collector=null;
protected LogSearchQuery lsq;
//set to cancel the search query
protected boolean isCancel=false;
//the log index files location
protected String indexDir=null;
/**
 * Built lazily by getFileNamesMapper and kept once it is non-null.
 */
protected VersionFileNamesMapper fileNamesMapper;
/**
 * When set, its min and max reference keys narrow the segments that a MultiSegmentIndexSearcher
 * search visits.
 */
protected LogSearchResults cacheResults=null;
protected static final Logger log=Logger.getLogger(DefaultSearcher.class);

/**
 * Carries three index timestamps, passed unchanged to searchDates and to the hit collector.
 */
protected static class IndexInfo
{
	long indexDate;
	long indexCreated; 
	long lastIndexed;
	public IndexInfo(long indexDate,long indexCreated,long lastIndexed)
	{
		this.indexDate=indexDate;
		this.indexCreated=indexCreated;
		this.lastIndexed=lastIndexed;	
	}
}


/**
 * Builds the mapper on the first call and returns the same instance afterwards; synchronized so
 * concurrent first calls build only one. When lds is null and ALLOW_NULL_VERSION_FILE_NAMES_MAPPER
 * is true, nothing is built and null is returned, so every later call tries again.
 */
protected synchronized VersionFileNamesMapper getFileNamesMapper()
{
	if (fileNamesMapper!=null)
		return fileNamesMapper;
	
	if (lds!=null)
	{
		fileNamesMapper=new VersionFileNamesMapper(indexDir);
	}
	else if (!ALLOW_NULL_VERSION_FILE_NAMES_MAPPER)
		fileNamesMapper=new VersionFileNamesMapper(indexDir,true,false);
		
	return fileNamesMapper;
}


/**
 * Outcome of one search step: a status code, the matching document set and, for finished leaf
 * searches, their doc scores and search state. CONTINUE marks a date-only term whose empty set the
 * parent skips, and TOO_MANY_CLAUSES is also used when a child fails or no child adds results.
 */
static class ResultWrapper
{
	static final int OK=1;
	static final int FAILED=2;
	static final int TOO_MANY_CLAUSES=3;
	static final int QUERY_NOT_SUPPORTED=4;
	static final int CANCELED=5;
	static final int CONTINUE=6;
	int status;
	Set results;
	DocScores docScores;
	SearchState searchState;
	ResultWrapper(){}
	ResultWrapper(int status,Set results)
	{
		this.status=status;
		this.results=results;
	}
	ResultWrapper(int status,Set results,DocScores docScores,SearchState searchState)
	{
		this.status=status;
		this.results=results;
		this.docScores=docScores;
		this.searchState=searchState;
	}

}
/**
 * Trims scores in place once its size passes DOC_SCORES_LIMIT_MIN_CHECK. The cap is DS_LIMIT_MAX,
 * lowered to a percent of the max heap bytes, scaled for cached searches and raised to at least
 * DS_LIMIT_MIN. E.g. cap 200000 with 1 percent of a 1,000,000,000 byte heap (10,000,000, no
 * change), cached factor 0.5 gives 100000; suffix factor 0.1 gives 10000 and cached suffix factor
 * 0.5 gives 5000, so a 150000 entry list is cut with (100000, 5000).
 */
protected void decreaseDocScoresList(DocScores scores,boolean cached)
{
	if (DOC_SCORES_LIMIT_MIN_CHECK<0 || scores==null || scores.getDocScoresSize()<=DOC_SCORES_LIMIT_MIN_CHECK) return; //first make sure we need to do the check since decreasing the docScores array is expensive
	int maxValues=DS_LIMIT_MAX;
	int minValues=DS_LIMIT_MIN;
	double maxValuesPercent=DS_LIMIT_MAX_PCT;
	if (maxValuesPercent>0) //if percentage is bigger than 0
	{
		int tmpMax=(int)(Runtime.getRuntime().maxMemory()*maxValuesPercent)/100;
		if (tmpMax<maxValues) maxValues=tmpMax;
	}
	if (maxValues<=0) return; //if the result is 0 or less than it means we shall not limit it
	// A cached factor of 0 yields a cap of 0 and the method returns without trimming, while a
	// negative factor leaves the cap as it is.
	if (cached)
	{
		double maxValuesPercentCached=DS_LIMIT_CACHED_MAX_PCT;
		if (maxValuesPercentCached>=0)
		{
			maxValues=(int)(maxValues*maxValuesPercentCached);
			if (maxValues<=0) return; //if the result is 0 or less than it means we shall not limit it
		}
	}
	// The floor is applied after the cached scaling, so DS_LIMIT_MIN holds for cached searches
	// too.
	if (maxValues<minValues) maxValues=minValues;
	
	//now we need to check for the suffix values
	int suffixMaxValues=DS_LIMIT_SUFFIX_MAX;
	double suffixMaxValuesPercent=DS_LIMIT_SUFFIX_MAX_PCT;
	// A non-negative suffix factor replaces DS_LIMIT_SUFFIX_MAX with a fraction of the final cap,
	// so the suffix limit follows the heap and cache adjustments above.
	if (suffixMaxValuesPercent>=0)
	{
		suffixMaxValues=(int)(maxValues*suffixMaxValuesPercent);
	}
	if (cached && suffixMaxValues>0)
	{
		double maxValuesPercentSuffixCached=DS_LIMIT_SUFFIX_CACHED_MAX_PCT;
		if (maxValuesPercentSuffixCached>=0)
		{
			suffixMaxValues=(int)(suffixMaxValues*maxValuesPercentSuffixCached);
		}	
	}
	
	//now we need to check if the current doc scores is bigger than max values to change it
	if (scores.getDocScoresSize()>maxValues)
	{
		int sizeBefore=scores.getDocScoresSize();
		scores.decreaseDocScoresList(maxValues,suffixMaxValues);
		int sizeAfter=scores.getDocScoresSize();
		// Logged only when the query targets exactly one log, so the single id in the message
		// identifies it.
		if (lsq!=null && lsq.getLbmsIds()!=null && lsq.getLbmsIds().length==1)
		{
			log.warn("decrease Doc scores list for log " + lsq.getLbmsIds()[0] + " and query " + lsq.getSearchString() + " started with " + sizeBefore + " and finished with " + sizeAfter );
		}
	}
}
/**
 * Returns the documents matching searchTerm in this log's index, or null when a leaf is marked
 * ignored (op type -1) or the collector cannot update its result set; a parent that gets null
 * returns null at once. orgSearchTerm is the matching node of a parallel term tree, passed down
 * child by child and used only to build a SearchTermWrapper. With searchEngineSearch set, child
 * sets are always united whatever the operator.
 */
protected ResultWrapper search(SearchTerm searchTerm, IndexSearcherWrapper searcher,IndexInfo indexInfo, 
	String searchPath,boolean searchEngineSearch,LinearBrowsingManager lbm, LinearDataSource ds,SearchTerm orgSearchTerm) throws Exception
{

	//hold the results	
	Set resultSet=new HashSet();
	SearchState searchState=null;
	//hold the search score for each doc (used later for sorting)
	DocScores docScores=new DocScores(lbm.getId());;
	// In a parsing search, value 1 intersects the child sets and any other value unites them.
	int cop=searchTerm.getChildrenOperator();
	//first check to see if the search term holds other search terms (children) or it by itself holds the query
	int resultStatus=ResultWrapper.OK;
	if (searchTerm.hasChildren())
	{
		//the original search terms are matched to the children by position
		SearchTerm orgSt=null;
		SearchTerm[] searchTerms=searchTerm.getChildren();
		SearchTerm[] orgSearchTerms=orgSearchTerm!=null ? orgSearchTerm.getChildren() : null;
		// Stays false until a child's set is merged, so the first merged set seeds the
		// intersection instead of being intersected with the empty start set.
		boolean hasResults=false;
		for (int i=0;i<searchTerms.length;i++)
		{
			if (isCancel) return new ResultWrapper(ResultWrapper.CANCELED,resultSet);
			//for each child search term make a recursive call
			SearchTerm st=searchTerms[i];
			// Both lengths are fixed for the whole loop, so either every child gets its positional
			// counterpart or every child gets null.
			if (orgSearchTerms!=null && orgSearchTerms.length==searchTerms.length)
				orgSt=orgSearchTerms[i];
			
			ResultWrapper rw=search(st,searcher,indexInfo,searchPath,searchEngineSearch,lbm,ds, orgSt);
			if (rw==null)
			{
				return null;
			}
			else if (rw.status==ResultWrapper.CONTINUE)
			{
				// A date-only child has already stored dateSearchResults on the instance, so only
				// the siblings after it are narrowed by it; its empty set is not merged.
				continue;
			}
			Set cSet=rw.results;
			DocScores cDocScores=rw.docScores;
			// The state of the last merged child wins, overwriting the earlier children's states.
			searchState=rw.searchState;
			if (isCancel) return new ResultWrapper(ResultWrapper.CANCELED,resultSet);
			
			
			//adding the results to our result set (using AND/OR logic in case of log parsing. 
			//in case of search engine cache search the Operator don't have any meaning and will follow the OR logic)
			if (!searchEngineSearch) 
			{
				//an ignored or failed child term is skipped for operator 1, otherwise the whole search fails
				if (st.getOpType()==-1 || rw.status!=ResultWrapper.OK)
				{
					// E.g. a child that fails to parse returns FAILED: under operator 1 it is
					// skipped, under any other operator the whole search ends with
					// TOO_MANY_CLAUSES.
					if (cop==1)
						continue;
					return new ResultWrapper(ResultWrapper.TOO_MANY_CLAUSES,resultSet);
				}
			}
			else
			{
				if (st.getTermType()==-1)
				{
					return new ResultWrapper(ResultWrapper.QUERY_NOT_SUPPORTED,resultSet); //in search engine search if the child term has undefined type, we cannot parse it to the search engine
					
				}
			}
			//if it is the first search term to run (which means nothing found currently) we need to imply all results on it
			if (cop==1 && hasResults)
			{
				if (!searchEngineSearch) //only in parsing search we retain
					resultSet.retainAll(cSet); //take only that are in both results
				else
					resultSet.addAll(cSet);
			}
			else
			{
				resultSet.addAll(cSet);
				// Scores are merged only on this path, so under operator 1 the second and later
				// children narrow the set but add no scores.
				docScores.addDocScores(cDocScores);
				hasResults=true;
			}	
			//once we found there is no match we can skip the rest
			if (cop==1 && resultSet.isEmpty())
				return new ResultWrapper(ResultWrapper.OK,resultSet);
		}
		// Reached when every child was date-only or a skipped failure, e.g. a date child plus one
		// unparsable child under operator 1.
		if (!hasResults && searchTerms.length>0)
			resultStatus=ResultWrapper.TOO_MANY_CLAUSES;
	}
	else
	{
		
		//search the value in the index
		String searchTermText=SearchTermConverter.getFormattedTerm(searchTerm);
		SearchTerm luceneSearchTerm=searchTerm;
		//in case we got marked to ignore this search term we will ignore it
		if (luceneSearchTerm.getOpType()==-1) return null;
		int[] columns=luceneSearchTerm.getColumns();
		boolean isNot=luceneSearchTerm.isNot();
		String searchString=searchTermText;
		boolean exactMatch=luceneSearchTerm.isExactMatch();
		int opType=luceneSearchTerm.getOpType();
		boolean isBoolean=luceneSearchTerm.isBoolean();
		
		Query q=null;
		//first check if there is a date search (this is without children search term
		//meaning - no search string - just a date search
		if (luceneSearchTerm.getStringType()==3)
		{
			// The date results stay on the instance, so every later leaf searched by this instance
			// uses them, not only the siblings.
			dateSearchResults=searchDates(searcher, luceneSearchTerm, indexInfo , searchEngineSearch,lbm,ds);
			return new ResultWrapper(ResultWrapper.CONTINUE,resultSet); //return empty result set and it will be ignored in the checks
		}
		// An empty date result means no record is in range, so every later text leaf returns an
		// empty set without touching the index.
		if (dateSearchResults!=null && dateSearchResults.isEmpty()) return new ResultWrapper(ResultWrapper.OK,new HashSet());
		
		
		if (searchString!=null && searchString.equals(CANCELED_STR)) //the search term marks a canceled search
			return new ResultWrapper(ResultWrapper.CANCELED,resultSet);
		if (searchString==null || searchString.length()==0) //if the search term is not well formatted for any reason we will return with no results
			return new ResultWrapper(ResultWrapper.OK,resultSet);
		
		
		SearchTermWrapper searchTermWrapper=null;
		try 
		{
			//the type of all * - it is either regular or normalized
			Matcher m=searchString!=null ? ALL_PATTERN.matcher(searchString) : null;
			// A string matching ALL_PATTERN skips the parser and selects every record through
			// AllRecordsQuery.
			boolean isAll=m!=null ? m.matches() : false;
			if (isAll)
			{
				q=new AllRecordsQuery();
			}
			else
			{
				//we need to match the analyzer with the one used to construct the index 
				DefaultSearcherHelper.QueryWrapper queryWrapper=null;
				QueryParser qp=new QueryParser(Version.LUCENE_40,"contents",new WhitespaceAnalyzer(Version.LUCENE_40));
				// The parsed query stays in use when no branch below returns a wrapper, e.g. for
				// query types not listed there.
				q=qp.parse(searchString);
				if (SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot) //if the query is a boolean query we will not run the numerical to keep the bool search behavior
				{
					queryWrapper=DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType,lbm.getRecordMask(),columns,isNot,exactMatch,dateSearchResults);
				}
				else
				{	
					if (q instanceof TermQuery)
					{
						queryWrapper=DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery)q, lbm.getRecordMask(), columns,isNot, exactMatch,dateSearchResults,true);
					}
					else if (q instanceof BooleanQuery)
					{
						// Boolean and phrase queries get false where term, prefix and wildcard
						// queries get isNot.
						queryWrapper=DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery)q, lbm.getRecordMask(), columns, false, exactMatch,dateSearchResults);
					}
					else if ((Object)q instanceof PrefixQuery)
					{
						queryWrapper=DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery)(Object)q, lbm.getRecordMask(), columns, isNot,dateSearchResults);
					}
					else if ((Object)q instanceof WildcardQuery)
					{
						queryWrapper=DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery)(Object)q, lbm.getRecordMask(), columns, isNot,dateSearchResults);
					}	
					else if ((Object)q instanceof PhraseQuery)
					{
						queryWrapper=DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery)(Object)q, lbm.getRecordMask(), columns, false, exactMatch,dateSearchResults);
					}
				}
				if (queryWrapper!=null)
				{
					q=queryWrapper.getQuery();
				}
				
				// A wrapper is built only when the searcher reports split IP token segments while
				// splitIpTokens is off, or non-optimized null search segments while
				// optimizeNullSearch is on; it carries the original term and the current date
				// results.
				if (orgSearchTerm!=null && (!splitIpTokens || optimizeNullSearch) && searcher instanceof MultiSegmentIndexSearcher)
				{
					MultiSegmentIndexSearcher multiSegmentIndexSearcher=(MultiSegmentIndexSearcher)searcher;
					if ((!splitIpTokens && multiSegmentIndexSearcher.hasSplitIpTokensSegments()) || (optimizeNullSearch && multiSegmentIndexSearcher.hasNonOptimizedNullSearchSegments())) 
					{
						searchTermWrapper=new SearchTermWrapper(orgSearchTerm,dateSearchResults);				
					}

				}				
			}

		}
		catch(Exception e)
		{
			// Any parse or query building error is logged and reported as FAILED, which a parent
			// with operator 1 skips.
			log.error("Failed to parse search query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ")",e);
			return new ResultWrapper(ResultWrapper.FAILED,resultSet);
		}
		LogSearchResourceConsumptionInfo info=getResourceConsumptionInfo();
		
		
		int numberOfDocsPerSearchThread=-1;
		int minNumberOfDocumentsForMultiThreadedSearch=info!=null ? info.getMinNumberOfDocumentsForMultiThreadedSearch() : -1;
		
		// With no date results totalDocs is -1, and with no consumption info the threshold is -1
		// too, so the comparison below is false.
		int totalDocs=dateSearchResults!=null ? dateSearchResults.totalNumberOfDocs : -1;
		boolean hasMinDocsForMultiThreadedSearch=totalDocs>minNumberOfDocumentsForMultiThreadedSearch;
		
		int minDocsPerThreads=lsq.getMinNumberOfDocumentsForSearchThread();
		
		
		//in case there were no date search yet and the search should be split to threads 
		//we will run a date search over all the times to split the search over its results
		if (dateSearchResults==null && numberOfDocsPerSearchThread>0 && RUN_DATE_SEARCH_ON_ALL_TIME)
		{
			
			SearchTerm allDateSearchTerm=DefaultSearcherHelper.createAllDateSearchTerm();
			dateSearchResults=searchDates(searcher, allDateSearchTerm, indexInfo , searchEngineSearch,lbm,ds);
			if (dateSearchResults!=null && dateSearchResults.isEmpty()) return new ResultWrapper(ResultWrapper.OK,new HashSet());
		}
		
		
		//now we want to split the query into multi threaded if set on relevant configurations
		DateSearchResults[] splitDsrs=(numberOfDocsPerSearchThread>0 && hasMinDocsForMultiThreadedSearch) ? DateSearchResults.splitDateSearchResults(dateSearchResults, numberOfDocsPerSearchThread,minDocsPerThreads) : null;
		// The first leaf's collector is built around this leaf's resultSet; later leaves reuse it
		// after setUpdateDocIdsSet(false) and resetForReuse.
		if (collector==null)
		{
			collector=getDefaultHitCollector(resultSet,searcher,indexInfo, lbm, searchEngineSearch,ds,luceneSearchTerm.getTermType(), searchString, isNot);
		}
		else
		{
			collector.setUpdateDocIdsSet(false);
			collector.resetForReuse();
		}
		// Called for every leaf, with null when no wrapper was built above.
		collector.setSearchTermWrapper(searchTermWrapper);
		// Written at error level and only when searchEngineCache.writeToDebugLog is true.
		if (writeToDebugLog)
			log.error("Before updating segments for "  + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") = " + collector.getSegmentsToUse());
			
		boolean usingRefs = false;
		if (searcher instanceof MultiSegmentIndexSearcher)
		{
			DataReference minRef=lsq.getMinRefByLog(lbm.getId());
			DataReference maxRef=lsq.getMaxRefByLog(lbm.getId());
			MultiSegmentIndexSearcher multiSearcher=(MultiSegmentIndexSearcher)searcher;
			// When neither query bound is a store file reference, segments can only be narrowed by
			// the cached search's own bounds; otherwise the query bounds select segments directly
			// in the else branch.
			if (!(minRef instanceof StoreFileDataReference) && !(maxRef instanceof StoreFileDataReference))
			{
				//limit the search based on the cache refs and filter out segments that were already searched by the cached search
				if (cacheResults!=null)
				{
					usingRefs=true;
					// Each cache bound falls back to the query's bound when its key is missing or
					// yields no reference.
					DataReference cacheMinRef=minRef, cacheMaxRef=maxRef;

					
					String cacheMaxRefKey=cacheResults.getMaxRefKey();
					if (cacheMaxRefKey!=null)
					{
						StoreDataReference tmpCacheMaxRef=(StoreDataReference)StoreDataReference.createInstanceFromKey(cacheMaxRefKey);
						if (tmpCacheMaxRef!=null)
							cacheMaxRef=tmpCacheMaxRef;
					}
					String cacheMinRefKey=cacheResults.getMinRefKey();
					if (cacheMinRefKey!=null)
					{
						StoreDataReference tmpCacheMinRef=(StoreDataReference)StoreDataReference.createInstanceFromKey(cacheMinRefKey);
						if (tmpCacheMinRef!=null)
							cacheMinRef=tmpCacheMinRef;
					}
					
					
					//now we will intersect the cache segments with the current ref range segments
					HashSet segmentsToUse=collector.getSegmentsToUse();
					// Segments from the cache min bound are taken only when the cached search
					// started after this query; segments from a store file cache max bound are
					// then united with them.
					HashSet segmentsToUseByReference=null;
					//if cacheMinRef is a store file reference we need to intersect to determine the segments we will use
					if (cacheMinRef instanceof StoreFileDataReference && cacheResults.getStartTime()>lsq.getStartTime())
						segmentsToUseByReference=multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference)cacheMinRef);
					if (cacheMaxRef instanceof StoreFileDataReference)
					{
						HashSet segmentsToUseByMaxReference=multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)cacheMaxRef, null);
						if (segmentsToUseByReference==null)
						{
							segmentsToUseByReference=segmentsToUseByMaxReference;
						}
						else
							segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
					}
					
					//at this stage we have our segments to use by cache so let's intersect it with segments by reference
					if (segmentsToUseByReference!=null)
					{
						// A null collector set is replaced by the reference set outright, while a
						// non-null one keeps only the segments found in both.
						if (segmentsToUse==null)
							segmentsToUse=segmentsToUseByReference;
						else
							segmentsToUse.retainAll(segmentsToUseByReference);
					}
					collector.setSegmentsToUse(segmentsToUse);
				}				
			}
			else
			{
				// Here at least one query bound is a store file reference; both are passed to
				// getSegmentsToUseByReference, and a null answer leaves the collector's segments
				// as they were.
				usingRefs=true;
				HashSet segmentsToUse=collector.getSegmentsToUse();
				HashSet segmentsToUseByReference=multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)minRef, (StoreFileDataReference)maxRef);
				if (segmentsToUseByReference!=null)
				{
					if (segmentsToUse==null)
						segmentsToUse=segmentsToUseByReference;
					else
						segmentsToUse.retainAll(segmentsToUseByReference);
					collector.setSegmentsToUse(segmentsToUse);
					
				}
			}

		}	
		if (writeToDebugLog)
			log.error("After updating segments for "  + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") using refs "  + usingRefs + " = " + collector.getSegmentsToUse());
		
		//if we got more than 1 we will run it in parallel
		if (splitDsrs!=null && splitDsrs.length>1)
		{
			runMultiThreadedSearch(searcher, q, splitDsrs, collector, searchString, lbm.getId(), lbm.getName());
			
		}
		//if we cannot split into multiple we will run on 1 thread the search
		else
		{
			long start=System.currentTimeMillis();
			searcher.search(q, collector,true);
			long end=System.currentTimeMillis();
			if (log.isDebugEnabled()) log.debug("Time to run 1 thread for query " + searchString + " in log " + lbm.getName() + ": " + (end-start));
		}
		// Read after the search so it holds the state of this leaf's run.
		searchState=collector.searchState;
		
		if (isNot) 
		{
			//in the case of not we will get the complementary result set (includes all result sets but those that we found - then create a result set of those)
			if(!collector.updateComplementaryResultSet())
			{
				String errMsg=collector.message;
				if (log.isDebugEnabled())
				{
					if (errMsg==null || errMsg.length()==0) errMsg="too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm; 
					log.debug(errMsg);
				}
				return null;
			}
		}
		else 
		{
			if(!collector.updateResultSet())
			{
				String errMsg=collector.message;
				if (log.isDebugEnabled())
				{
					if (errMsg==null || errMsg.length()==0) errMsg="too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm; 
					log.debug(errMsg);
				}
				return null;
			}
			resultSet=collector.resultSet;
			if (lsq.isKeepDocScoresList() && collector.results!=null && collector.results.size()>0 && (LIMIT_RECORDS_TO_SEARCH_RESULTS || (searchString!=null && !searchString.equals("*")))) //an all records search keeps no doc scores unless records are limited to the search results
			{
				// Replaces the empty scores with scores built from this leaf's collector results.
				docScores=new DocScores(lbm.getId(),collector.results);
			}	
		}
		
	}
	ResultWrapper resultWrapper=new ResultWrapper(resultStatus,resultSet,docScores,searchState);
	return resultWrapper;
}

/**
 * A search string equal to CANCELED_STR ends a leaf with CANCELED, and one matching ALL_PATTERN
 * selects all records.
 */
protected static String CANCELED_STR;
protected static Pattern ALL_PATTERN;
/**
 * Read from configuration once, when each instance is created.
 */
protected boolean RUN_DATE_SEARCH_ON_ALL_TIME=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runDateSearchOnAllTime",true);
protected boolean ALLOW_NULL_VERSION_FILE_NAMES_MAPPER=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.allowNullVersionFileNamesMapper",false);
protected boolean writeToDebugLog=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog",false);
/**
 * Checked against what a MultiSegmentIndexSearcher reports about its segments to decide whether a
 * leaf gets a SearchTermWrapper.
 */
protected boolean splitIpTokens=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens",false);
protected boolean optimizeNullSearch=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch",false);
/**
 * Pairs the original search term with the date results current when it was built, and reaches the
 * hit collector through setSearchTermWrapper.
 */
public static class SearchTermWrapper
{
	protected SearchTerm searchTerm;
	protected DateSearchResults dateSearchResults;
	public SearchTermWrapper(SearchTerm searchTerm,DateSearchResults dateSearchResults)
	{
		this.searchTerm=searchTerm;
		this.dateSearchResults=dateSearchResults;
	}
	public SearchTerm getSearchTerm() {
		return searchTerm;
	}
	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}
	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}
	
}
/**
 * Lists at or below this size are never trimmed, and a negative value turns trimming off entirely.
 */
public static final int DOC_SCORES_LIMIT_MIN_CHECK=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.minCheck",1000);
//the maximum doc scores list size
private static final int DS_LIMIT_MAX;
//the minimum doc scores list size the list is decreased to
private static final int DS_LIMIT_MIN;
//the percentage of the maximum memory that caps the doc scores list size (0 or less to ignore it)
private static final double DS_LIMIT_MAX_PCT;
//the factor applied to the doc scores list size limit of cached searches (negative to ignore it)
private static final double DS_LIMIT_CACHED_MAX_PCT;
//the suffix doc scores maximum, used when the suffix percentage is negative
private static final int DS_LIMIT_SUFFIX_MAX;
//the factor of the doc scores list size limit used as the suffix maximum (negative to ignore it)
private static final double DS_LIMIT_SUFFIX_MAX_PCT;
//the factor applied to the suffix maximum of cached searches (negative to ignore it)
private static final double DS_LIMIT_SUFFIX_CACHED_MAX_PCT;
}
