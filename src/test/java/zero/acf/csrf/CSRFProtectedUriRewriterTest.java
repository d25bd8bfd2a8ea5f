/*
 * Tests the CSRF rewriting filter by running small XHTML strings through the example's SAX parse
 * and TagWriter chain and comparing the printed markup with expected text. The page is
 * /app/pages/index.html, and alice's token comes from setUp through the static GlobalContext,
 * which every test shares. Expected tokens come from getAuthenticator with that same context, so
 * they match only while /request/uri and the remote user are the same ones the filter used.
 */
package zero.acf.csrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.api.html.Target;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.utils.URIUtils;

public class CSRFProtectedUriRewriterTest {
	@Before
	public void setUp() {
		// request with a null token only removes /request/token, so the remote user left by an
		// earlier test has to be cleared here.
		GlobalContext.zput("/request/subject/remoteUser", null);
		CSRFRewriteExample.request("index.html", "alice");
	}

	private static FilterRule rule(String scope, List<Map<String, String>> rules) {
		return new FilterRule(List.of(new Target(scope, rules)));
	}

	/**
	 * The rules go in under scope "" with processing on. Text and tags print to the same stream,
	 * so the result is the whole page in document order.
	 */
	private static String rewrite(String xhtml, String... rules) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, "UTF-8");
		CSRFRewriteExample.rewrite(new InputSource(new StringReader(xhtml)), new CSRFProtectedUriRewriter(
				new CSRFRewriteExample.TagWriter(out), rule("", CSRFRewriteExample.rules(rules)), true, "UTF-8"), out);
		return bytes.toString("UTF-8");
	}

	/**
	 * "x" resolves against /app/pages/index.html, so the token covers /app/pages/x.
	 */
	private static String token(String uri) {
		return CSRFProtectorInternals.getAuthenticator(URI.create(uri));
	}

	@Test
	public void configurationTakesTagAttributeRulesOnly() throws Exception {
		// A rule written as "A Href" still matches a and HREF, and the attribute keeps the name it
		// had in the page.
		String page = rewrite("<a HREF='x'/>", "A Href");
		assertEquals("<a HREF=\"x?Pzcsrf=" + token("x") + "\"></a>", page);
		// An empty rule list, the scope "request" and an unknown key "foo" are each expected to be
		// rejected when the filter is built.
		assertThrows(IllegalArgumentException.class,
				() -> new CSRFProtectedUriRewriter(null, new FilterRule(List.of()), true, "UTF-8"));
		assertThrows(IllegalArgumentException.class, () -> new CSRFProtectedUriRewriter(null,
				rule("request", CSRFRewriteExample.rules("a href")), true, "UTF-8"));
		assertThrows(IllegalArgumentException.class, () -> new CSRFProtectedUriRewriter(null,
				rule("default", List.of(Map.of("tag", "a", "attribute", "href", "foo", "uri"))), true, "UTF-8"));
	}

	@Test
	public void onlyAnAuthenticatedUsersPageIsFiltered() throws Exception {
		CSRFRewriteExample.request("index.html", null);
		assertEquals("<a href=\"x\"></a>", rewrite("<a href='x'/>", "a href"));
		// A token that createToken never issued leaves the link unchanged, just as no token does.
		GlobalContext.zput("/request/token", "unknown");
		assertEquals("<a href=\"x\"></a>", rewrite("<a href='x'/>", "a href"));
		CSRFRewriteExample.request("index.html", "alice");
		String page = rewrite("<a href='x'/>", "a href");
		// The expected token is built after rewrite because the remote user is set from the
		// request token during the rewrite; before it, setUp has cleared it.
		assertEquals("<a href=\"x?Pzcsrf=" + token("x") + "\"></a>", page);
		assertEquals("alice", GlobalContext.zget("/request/subject/remoteUser"));
	}

	@Test
	public void localUrisGetTheTokenAndOthersPassUnchanged() throws Exception {
		String page = rewrite("<p><a href='list.html?sort=name#top'/><a href='http://LOCALHOST:8080/app/y'/>"
				+ "<a href='http://evil.example/z'/><a href='bad link'/><a href='mailto:a@b'/><a href='#top'/></p>",
				"a href");
		// The existing query gets &amp;, the escaped &, and the fragment stays last. Upper-case
		// LOCALHOST still counts as local. A foreign host, an unparsable URI, an opaque mailto and
		// a bare fragment all pass unchanged.
		assertEquals("<p><a href=\"list.html?sort=name&amp;Pzcsrf=" + token("list.html") + "#top\"></a>"
				+ "<a href=\"http://LOCALHOST:8080/app/y?Pzcsrf=" + token("/app/y") + "\"></a>"
				+ "<a href=\"http://evil.example/z\"></a><a href=\"bad link\"></a>"
				+ "<a href=\"mailto:a@b\"></a><a href=\"#top\"></a></p>", page);
		StringBuilder seen = new StringBuilder();
		CSRFRewriteExample.rewrite(new InputSource(new StringReader("<a href='x'/>")), new CSRFProtectedUriRewriter(
				new AbstractFilter() {
					public void startElement(String uri, String localName, String qName, Attributes attrs) {
						seen.append(attrs.getValue("href") + " " + attrs.getValue("title") + " " + attrs.getValue("", "title"));
					}

					public void endElement(String uri, String localName, String qName) {
					}
				}, rule("", CSRFRewriteExample.rules("a href")), true, "UTF-8"), System.out);
		// The next filter gets the rewritten href. The absent title is null whether it is looked
		// up by qualified name or by empty namespace and local name.
		assertEquals("x?Pzcsrf=" + token("x") + " null null", seen.toString());
	}

	@Test
	public void formsGetAHiddenTokenInput() throws Exception {
		String page = rewrite("<h:form xmlns:h='urn:h' action='save'/>", "form action form");
		// The hidden input takes the form's prefix, and its token covers the action resolved to
		// /app/pages/save.
		assertEquals("<h:form xmlns:h=\"urn:h\" action=\"save\"><h:INPUT type=\"hidden\" name=\"Pzcsrf\" value=\""
				+ token("save") + "\"></h:INPUT></h:form>", page);
	}

	@Test
	public void onlyALocalBaseIsKept() throws Exception {
		// With no rules, a local BASE is kept, while a foreign or unparsable one is dropped
		// completely.
		assertEquals("<base href=\"/app/\"></base>", rewrite("<base href='/app/'/>"));
		assertFalse(rewrite("<base href='http://evil.example/'/>").contains("<base"));
		assertFalse(rewrite("<base href='bad href'/>").contains("<base"));
	}

	@Test
	public void patchScriptsFollowDojo() throws Exception {
		String scripts = "<p><script src='/app/dojo/dojo.js'/><script src='/app/other.js'/></p>";
		assertEquals("<p><script src=\"/app/dojo/dojo.js\"></script>"
				+ "<script type=\"text/javascript\" src=\"../zero/js/csrfBasic.js\"></script>"
				+ "<script type=\"text/javascript\" src=\"../zero/js/csrfDojo.js\"></script>"
				+ "<script src=\"/app/other.js\"></script></p>", rewrite(scripts, "a href"));
		// The same page gets tokens on the added scripts only when a script src rule applies.
		String page = rewrite(scripts, "script src");
		assertTrue(page.contains("src=\"../zero/js/csrfBasic.js?Pzcsrf=" + token("/app/zero/js/csrfBasic.js") + "\""));
	}

	@Test
	public void relativeUrisGoUpAndDownFromThePage() {
		// From /app/pages/index.html the loop trims the directory to /app/ and adds one ../, which
		// gives ../zero/js/csrfBasic.js. Here /app/ already matches, so nothing is added.
		GlobalContext.zput("/request/uri", "/app/index.html");
		assertEquals("zero/js/csrfBasic.js", URIUtils.getRelativeUri("/app/zero/js/csrfBasic.js"));
		GlobalContext.zput("/request/uri", null);
		assertEquals("/app/zero/js/csrfBasic.js", URIUtils.getRelativeUri("/app/zero/js/csrfBasic.js"));
	}

	@Test
	public void tokensDifferByUserAndPath() {
		GlobalContext.zput("/request/subject/remoteUser", "alice");
		String alice = token("/app/pages/a.html");
		// a.html resolves to /app/pages/a.html, so both give the same token. Another path or
		// another user gives a different one.
		assertEquals(alice, token("a.html"));
		assertNotEquals(alice, token("/app/b.html"));
		GlobalContext.zput("/request/subject/remoteUser", "bob");
		assertNotEquals(alice, token("a.html"));
	}
}
