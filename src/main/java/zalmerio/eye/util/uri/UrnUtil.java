/*
 * Static helpers that convert between plain account names and xplg URNs, delegating parsing to the
 * shared registry and building through XplgUrn.Builder. Plain strings pass through the getters
 * unchanged, so callers can mix both forms.
 */
package zalmerio.eye.util.uri;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UrnUtil {

	/**
	 * The urn: prefix check is case-sensitive, and null yields false.
	 */
	public static boolean isURN(String connectionPath) {
		if(connectionPath != null && connectionPath.startsWith("urn:"))
			return true;
		return false;
	}

	public static <T> T parse(String urnString, Class<T> type ) throws URISyntaxException {
		return UrnParserRegistry.getInstance().parse(urnString, type);
	}

	public static XplgUrn parseXplgUrn(String urnString) throws URISyntaxException {
		return UrnParserRegistry.getInstance().parse(urnString, XplgUrn.class);
	}

	public static String buildURI(String... accounts) {
		return XplgUrn.builder().resourcePath(accounts).build().toResolveURI();
	}

	public static String buildURI(Collection<String> accounts) {
		return XplgUrn.builder().resourcePath(accounts).build().toResolveURI();
	}

	public static XplgUrn buildXplgUrn(String account) throws URISyntaxException {
		return XplgUrn.builder().resourcePath(account).build();
	}

	/**
	 * With a URN base, keeps its version and type and appends each account, reducing URN accounts
	 * to their last segment: base urn:xplg:v1:accounts:a plus b and urn:xplg:v1:accounts:x:y gives
	 * urn:xplg:v1:accounts:a:b:y. A non-URN base is not included; only the accounts are built into
	 * a new URN.
	 */
	public static String append(String connectionPath, String... accounts) {
		if(isURN(connectionPath)) {
			try {
				XplgUrn xplgUrn = parseXplgUrn(connectionPath);
				List<String> list = new ArrayList<>();
				for(String account : accounts) {
					if(isURN(account)) {
						XplgUrn accountUrn = parseXplgUrn(account);
						if(accountUrn != null)
							list.add(accountUrn.getResourcePath().get(accountUrn.getResourcePath().size() - 1));
						else
							list.add(account);
					}
					else {
						list.add(account);
					}
				}

				// The second resourcePath call appends to the first, because the builder
				// accumulates segments.
				return XplgUrn.builder().version(xplgUrn.getVersion()).
						resourceType(xplgUrn.getResourceType()).resourcePath(xplgUrn.getResourcePath()).
						resourcePath(list).build().toResolveURI();
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		else
			return buildURI(accounts);
	}

	/**
	 * Null and empty input come back unchanged, and acc becomes urn:xplg:v1:accounts:acc.
	 */
	public static String toURI(String connectionPath) {
		if(connectionPath != null && !connectionPath.isEmpty()) {
			if(!isURN(connectionPath))
				return buildURI(connectionPath);
			else
				return connectionPath;
		}

		return connectionPath;
	}


	public static String getFirstResourcePath(String urn) {
		if(isURN(urn)) {
			try {
				return parseXplgUrn(urn).getResourcePath().stream().findFirst().orElse(null);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}

		return urn;
	}

	
	public static String getLastResourcePath(String urn) {
		if(isURN(urn)) {
			try {
				List<String> resourcePath = parseXplgUrn(urn).getResourcePath();
				return resourcePath.get(resourcePath.size() - 1);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}

		return urn;
	}

	/**
	 * Drops every source segment that occurs anywhere in the subset: a:b:c minus b gives
	 * urn:xplg:v1:accounts:a:c, with version and type reset to the builder defaults. If nothing
	 * remains, build throws IllegalStateException.
	 */
	public static String subsetConnectionPath(String urnSource, String urnSubset) throws URISyntaxException {
		XplgUrn xplgUrn = parseXplgUrn(toURI(urnSource));
		XplgUrn xplgUrnSubset = parseXplgUrn(toURI(urnSubset));

		// Copied because the parsed path is a fixed-size list that rejects removal.
		List<String> resourcePath = new ArrayList<>(xplgUrn.getResourcePath());
		resourcePath.removeAll(xplgUrnSubset.getResourcePath());
		return XplgUrn.builder().resourcePath(resourcePath).build().toResolveURI();
	}

	/**
	 * a:b yields urn:xplg:v1:accounts:a, while a single-segment URN yields an empty string rather
	 * than a URN with no path.
	 */
	public static String removeLastFromConnectionPath(String urnSource) throws URISyntaxException {
		XplgUrn xplgUrn = parseXplgUrn(toURI(urnSource));
		List<String> resourcePath = new ArrayList<>(xplgUrn.getResourcePath());
		resourcePath.remove(resourcePath.size() - 1);
		if(resourcePath.isEmpty())
			return "";

		return XplgUrn.builder().resourcePath(resourcePath).build().toResolveURI();
	}

}
