/*
 * Checks the URN helper round trip: building connection-path URNs from names, parsing them back
 * into a version and a resource path, appending and removing segments, and the exceptions thrown
 * for malformed input.
 */
package zalmerio.eye.util.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class UrnUtilTest
{
	@Test
	void buildsParsesAppendsAndSubsetsConnectionPaths() throws Exception
	{
		// toURI wraps the single name as urn:xplg:v1:accounts:a, so appending b gives the
		// two-segment path asserted next.
		String ab = UrnUtil.append(UrnUtil.toURI("a"), "b");
		assertEquals("urn:xplg:v1:accounts:a:b", ab);
		// Appending a full URN adds only its last segment, here y, and drops its x.
		assertEquals("urn:xplg:v1:accounts:a:b:y", UrnUtil.append(ab, "urn:xplg:v1:accounts:x:y"));
		// A base that is not a URN is discarded, so the result holds only the appended segment.
		assertEquals("urn:xplg:v1:accounts:c", UrnUtil.append("c-not-urn", "c"));
		assertEquals(UrnUtil.buildURI(List.of("a", "b", "c")), UrnUtil.buildURI("a", "b", "c"));

		// The URN prefix is matched without regard to case, and the version is read from the URN
		// itself, here v2.
		XplgUrn urn = UrnUtil.parseXplgUrn("URN:xplg:v2:accounts:a:b:c");
		assertEquals("v2", urn.getVersion());
		assertEquals(List.of("a", "b", "c"), urn.getResourcePath());
		assertEquals("a", UrnUtil.getFirstResourcePath("urn:xplg:v1:accounts:a:b:c"));
		assertEquals("c", UrnUtil.getLastResourcePath("urn:xplg:v1:accounts:a:b:c"));
		assertEquals("plain", UrnUtil.getLastResourcePath("plain"));
		assertEquals("my acct", UrnUtil.buildXplgUrn("my acct").getResourcePath().get(0));
		// A segment that contains a colon, such as host:8080, is built and parsed back as one
		// segment.
		assertEquals(List.of("host:8080", "b"), UrnUtil.parseXplgUrn(UrnUtil.buildURI("host:8080", "b")).getResourcePath());
		assertEquals("my acct", UrnUtil.getLastResourcePath(UrnUtil.append(ab, "my acct")));

		assertEquals("urn:xplg:v1:accounts:a:c", UrnUtil.subsetConnectionPath("urn:xplg:v1:accounts:a:b:c", "b"));
		assertEquals("urn:xplg:v1:accounts:a", UrnUtil.removeLastFromConnectionPath("urn:xplg:v1:accounts:a:b"));
		// Removing the last segment of a single plain name gives an empty string, not an
		// exception.
		assertEquals("", UrnUtil.removeLastFromConnectionPath("a"));
	}

	@Test
	void refusesMalformedUrns()
	{
		assertEquals("URN too short", assertThrows(IllegalArgumentException.class, () -> UrnUtil.parseXplgUrn("urn:xplg:v1:accounts:")).getMessage());
		assertTrue(assertThrows(IllegalArgumentException.class, () -> UrnUtil.parseXplgUrn("urn:other:v1:accounts:a")).getMessage().startsWith("No parser registered"));
		assertThrows(java.net.URISyntaxException.class, () -> UrnUtil.parseXplgUrn("urn:xplg:v1:accounts:a b"));
		// Subsetting away the only segment would leave an empty path, so it is refused; building
		// from an empty list is refused in the same way.
		assertThrows(IllegalStateException.class, () -> UrnUtil.subsetConnectionPath("urn:xplg:v1:accounts:a", "a"));
		assertThrows(IllegalStateException.class, () -> UrnUtil.buildURI(List.of()));
	}
}
