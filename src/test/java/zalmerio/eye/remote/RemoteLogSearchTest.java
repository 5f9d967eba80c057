/*
 * Runs on two nodes of a test cluster, each step invoked through call with the name of a static
 * method of this class. On node b it writes two plain log files under b's home, defines file logs
 * over them and indexes them; on node a it defines proxy logs that point at b's logs by remote log
 * id, plus one that points at a log b doesn't have. The searches on a must then report b's records
 * under the local proxy log ids and names.
 */
package zalmerio.eye.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearcher;
import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.util.search.SearchTerm;

/**
 * A proxy log of node A (a log of node B) is searched on B over the node messages
 * (remoteLogSearch, remoteLogIsIndexed), by the multi-log searcher and by the default searcher.
 */
class RemoteLogSearchTest {

	@Test
	void proxyLogIsSearchedOnItsNode() throws Throwable {
		TestCluster cluster = TestCluster.get();
		// b's home is passed so the files land where b's log definitions look for them.
		cluster.b.call(RemoteLogSearchTest.class, "defineAndIndexLog", cluster.b.home.toString());
		cluster.a.call(RemoteLogSearchTest.class, "searchProxyLog");
	}

	static void defineAndIndexLog(String home) throws Exception {
		Path dir = Files.createDirectories(Path.of(home, "applogs"));
		// Three timestamped lines, two of them containing error; indexing is expected to report
		// three records.
		Files.writeString(dir.resolve("app.log"), "2024-01-01 10:00:00 error disk full\n2024-01-01 10:00:10 all ok\n2024-01-01 10:00:20 error again\n");
		addLog("<Log id='app' name='App'><DataBuilder><Files dir='applogs' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log>");
		assertEquals(3, SearchEngineManager.getInstance().getDefaultIndexAdapter().index("app"));
		// A second log with one line holding timeout, so a search over both proxy logs can show
		// which log each record belongs to.
		Files.writeString(Files.createDirectories(Path.of(home, "weblogs")).resolve("web.log"), "2024-01-01 11:00:00 timeout of web\n");
		addLog("<Log id='web' name='Web'><DataBuilder><Files dir='weblogs' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log>");
		assertEquals(1, SearchEngineManager.getInstance().getDefaultIndexAdapter().index("web"));
	}

	static void searchProxyLog() throws Exception {
		addLog("<Log id='remoteApp' name='Remote app'><DataBuilder><RemoteZalmerio remoteAccountId='b' remoteLogId='app'/></DataBuilder></Log>");
		addLog("<Log id='remoteWeb' name='Remote web'><DataBuilder><RemoteZalmerio remoteAccountId='b' remoteLogId='web'/></DataBuilder></Log>");
		// The remote log id nosuch is not defined on b, which makes this proxy log the not-indexed
		// case.
		addLog("<Log id='lostApp' name='Lost app'><DataBuilder><RemoteZalmerio remoteAccountId='b' remoteLogId='nosuch'/></DataBuilder></Log>");
		SearchTerm term = new SearchTerm("error", SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_TEXT);

		LogsSearcher logsSearcher = new LogsSearcher();
		logsSearcher.setSearchQuery(new LogSearchQuery(new String[] {"remoteApp"}, "error", term, true, false, false));
		LogSearchResults results = (LogSearchResults) logsSearcher.search();
		// All matches of one log come back as a single result.
		assertEquals(1, results.getAllResults().size());
		LogSearchResult result = results.getAllResults().get(0);
		assertEquals("remoteApp", result.getLogId());
		// Two, one for each error line in app.log.
		assertEquals(2, result.getSearchTermFrequency());
		// The start reference is keyed by the file on b, while the log id and name are those of
		// the local proxy log.
		assertEquals("app.log@0", result.getStartRef().getKey());
		assertEquals("Remote app", result.getLogName());
		// two proxy logs of one node: each counts only its own records
		SearchTerm timeout = new SearchTerm("timeout", SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_TEXT);
		logsSearcher.setSearchQuery(new LogSearchQuery(new String[] {"remoteApp", "remoteWeb"}, "timeout", timeout, true, false, false));
		results = (LogSearchResults) logsSearcher.search();
		assertEquals(1, results.getAllResults().size());
		// The one timeout record is reported under Remote web, not Remote app.
		assertEquals("Remote web", results.getAllResults().get(0).getLogName());

		LogSearchResults direct = (LogSearchResults) new DefaultSearcher().search(new LogSearchQuery(new String[] {"remoteApp"}, "error", term, true, false, false));
		// The default searcher, called directly with the same query, counts the same two matches.
		assertEquals(2, direct.getAllResults().get(0).getSearchTermFrequency());
		assertEquals("remoteApp", direct.getAllResults().get(0).getLogId());

		DefaultSearcher searcher = new DefaultSearcher();
		assertTrue(searcher.isIndexed(new IndexedObject("remoteApp")));
		// A proxy log counts as indexed only when its remote log exists and is indexed on b.
		assertFalse(searcher.isIndexed(new IndexedObject("lostApp")));
	}

	static void addLog(String xml) throws Exception {
		// Parses the XML text into a DOM and hands its root Log element to the logs manager.
		LogsManager.getInstance().addLog(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
	}
}
