package zero.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global context: values stored by path, such as /config/contextRoot or /request/uri.
 */
public class GlobalContext {
	/**
	 * ConcurrentHashMap accepts no null keys or values. This is why zput removes a path on null
	 * instead of storing it.
	 */
	private static final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	/**
	 * @param path The path of the value
	 * @return The value at the path, or null
	 */
	public static Object zget(String path) {
		return values.get(path);
	}

	/**
	 * @param path The path of the value
	 * @param defaultValue The value returned when the path holds none
	 * @return The value at the path, or the default
	 */
	public static Object zget(String path, Object defaultValue) {
		// No null is ever stored, so the default is returned exactly when the path is absent.
		return values.getOrDefault(path, defaultValue);
	}

	/**
	 * @param path The path of the value
	 * @return Whether the path holds a value
	 */
	public static boolean zcontains(String path) {
		return values.containsKey(path);
	}

	/**
	 * @param path The path of the value
	 * @param value The value to store; null removes the path
	 */
	public static void zput(String path, Object value) {
		if (value == null)
			values.remove(path);
		else
			values.put(path, value);
	}
}
