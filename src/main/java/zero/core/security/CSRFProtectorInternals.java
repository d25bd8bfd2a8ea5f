package zero.core.security;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zero.core.context.GlobalContext;

/**
 * Computes the CSRF tokens.
 */
public class CSRFProtectorInternals {
	private static final byte[] secret = new byte[32];
	static {
		// The secret is drawn once per class load, so tokens differ between JVMs and do not
		// survive a restart.
		new SecureRandom().nextBytes(secret);
	}

	/**
	 * @param uri The URI to protect, resolved against /request/uri when that is set
	 * @return The token for the remote user and the path of the URI
	 */
	public static String getAuthenticator(URI uri) {
		String page = (String) GlobalContext.zget("/request/uri");
		// The URI is resolved against the page, so a.html on /app/pages/index.html gives
		// /app/pages/a.html and the same token as the absolute path.
		String path = (page == null ? uri : URI.create(page).resolve(uri)).getPath();
		String user = String.valueOf(GlobalContext.zget("/request/subject/remoteUser"));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			mac.update(user.getBytes(StandardCharsets.UTF_8));
			// The 0 byte fixes where the user ends and the path begins, as long as the user
			// contains no 0 byte.
			mac.update((byte) 0);
			byte[] token = mac.doFinal(path.getBytes(StandardCharsets.UTF_8));
			// URL-safe Base64 without padding can sit in a query unescaped. The 32 bytes become 43
			// characters.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
		} catch (GeneralSecurityException e) {
			// Every Java platform is required to provide HmacSHA256.
			throw new IllegalStateException(e);
		}
	}
}
