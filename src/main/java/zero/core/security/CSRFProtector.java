package zero.core.security;

import java.net.URI;

import zero.core.context.GlobalContext;

/**
 * Decides which URIs carry a CSRF token and adds it to them.
 */
public class CSRFProtector {
	/**
	 * A URI is local when it is hierarchical and names no host or the request's Host.
	 */
	private static boolean isLocal(URI uri) {
		String authority = uri.getRawAuthority();
		// Opaque URIs such as mailto:a@b are never local. The match ignores case but includes the
		// port, so LOCALHOST:8080 matches and localhost alone does not. With no Host set, only
		// URIs without an authority are local.
		return !uri.isOpaque() && (authority == null
				|| authority.equalsIgnoreCase((String) GlobalContext.zget("/request/headers/in/Host")));
	}

	/**
	 * @param baseUri The href of a BASE tag
	 * @return Whether the BASE tag refers to this server
	 */
	public static boolean isSecureBASETag(URI baseUri) {
		return isLocal(baseUri);
	}

	/**
	 * @param uri A URI of the page
	 * @return Whether the URI is local and not only a fragment of the same page
	 */
	public static boolean doIncludeProtection(URI uri) {
		// "#top" has an empty scheme-specific part, so it gets no token. "list.html#top" still
		// gets one.
		return isLocal(uri) && !(uri.getRawFragment() != null && uri.getRawSchemeSpecificPart().isEmpty());
	}

	/**
	 * @param uri The URI to protect
	 * @return The URI with the Pzcsrf token added to its query
	 */
	public static URI getProtectedUri(URI uri) {
		return URI.create(getProtectedUri(uri.toString()));
	}

	/**
	 * @param uri The URI to protect
	 * @return The URI with the Pzcsrf token added to its query, its fragment kept at the end
	 */
	public static String getProtectedUri(String uri) {
		int hash = uri.indexOf('#');
		String base = hash < 0 ? uri : uri.substring(0, hash);
		String token = "Pzcsrf=" + CSRFProtectorInternals.getAuthenticator(URI.create(uri));
		// For example, list.html?sort=name#top becomes list.html?sort=name&Pzcsrf=T#top.
		return base + (base.indexOf('?') < 0 ? '?' : '&') + token + (hash < 0 ? "" : uri.substring(hash));
	}
}
