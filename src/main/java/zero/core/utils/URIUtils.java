package zero.core.utils;

import zero.core.context.GlobalContext;

/**
 * URI helpers.
 */
public class URIUtils {
	/**
	 * @param path An absolute path, such as /app/zero/js/csrfBasic.js
	 * @return The path relative to the page at /request/uri, or the path itself without one
	 */
	public static String getRelativeUri(String path) {
		String page = (String) GlobalContext.zget("/request/uri");
		if (page == null)
			return path;
		// The directory keeps its trailing slash: /app/pages/index.html gives /app/pages/.
		String dir = page.substring(0, page.lastIndexOf('/') + 1);
		StringBuilder relative = new StringBuilder();
		while (!path.startsWith(dir)) {
			dir = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
			relative.append("../");
		}
		return relative.append(path.substring(dir.length())).toString();
	}
}
