package zero.core.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.GlobalContext;

/**
 * Issues the tokens of logged-in users and establishes the remote user of a request from its token.
 */
public class TokenService {
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, String> users = new ConcurrentHashMap<String, String>();

	/**
	 * @param user The user who logs in
	 * @return A new unguessable token for the user
	 */
	public static String createToken(String user) {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		// The 32 random bytes become 43 URL-safe characters.
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		// Nothing here removes a token, so each one stays valid for the life of the class.
		users.put(token, user);
		return token;
	}

	/**
	 * Puts the user of the token at /request/token at /request/subject/remoteUser, when
	 * createToken issued that token.
	 */
	public static void validateToken() {
		Object token = GlobalContext.zget("/request/token");
		// ConcurrentHashMap.get(null) throws, hence the null check. An unknown token leaves any
		// earlier remoteUser in place rather than clearing it.
		String user = token == null ? null : users.get(token);
		if (user != null)
			GlobalContext.zput("/request/subject/remoteUser", user);
	}
}
