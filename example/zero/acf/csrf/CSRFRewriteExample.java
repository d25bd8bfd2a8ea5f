package zero.acf.csrf;

import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.api.html.Target;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import zero.core.context.GlobalContext;
import zero.core.security.TokenService;

/**
 * Does the host's part for one XHTML page: sets the request, builds the filter chain and feeds it
 * the page. Usage: CSRFRewriteExample page.xhtml [user]
 */
public class CSRFRewriteExample {
	/**
	 * @param args The XHTML file, and optionally the user who is logged in
	 */
	public static void main(String[] args) throws Exception {
		// The page file is required; with no argument this throws ArrayIndexOutOfBoundsException.
		File page = new File(args[0]);
		// The context must be set before the page is rewritten, because the tokens depend on
		// /request/uri, the Host header and the logged-in user.
		request(page.getName(), args.length > 1 ? args[1] : null);
		// The test expects the rewriter to accept the scopes "default" and "", and to refuse
		// "request".
		FilterRule rule = new FilterRule(List.of(new Target("default",
				rules("a href", "img src", "script src", "form action form"))));
		rewrite(new InputSource(page.toURI().toString()),
				new CSRFProtectedUriRewriter(new TagWriter(System.out), rule, Boolean.TRUE, "UTF-8"), System.out);
		// Everything else is written with print, so this line only ends the output.
		System.out.println();
	}

	/**
	 * Sets the request for the page /app/pages/pageName, with the token of the user logged in, if any.
	 */
	static void request(String pageName, String user) {
		GlobalContext.zput("/config/contextRoot", "/app");
		GlobalContext.zput("/request/uri", "/app/pages/" + pageName);
		GlobalContext.zput("/request/headers/in/Host", "localhost:8080");
		// Because zput removes a path when given null, a null user leaves no token and the page is
		// treated as not logged in.
		GlobalContext.zput("/request/token", user == null ? null : TokenService.createToken(user));
	}

	/**
	 * @param specs Rules such as "a href" or "form action form": tag, attribute and enc-type
	 */
	static List<Map<String, String>> rules(String... specs) {
		List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
		for (String spec : specs) {
			// Each spec is split on single spaces: "form action form" gives tag form, attribute
			// action and enc-type form. A spec with one word throws at words[1].
			String[] words = spec.split(" ");
			Map<String, String> rule = new HashMap<String, String>();
			rule.put(CSRFProtectedUriRewriter.TAG, words[0]);
			rule.put(CSRFProtectedUriRewriter.ATTRIBUTE, words[1]);
			if (words.length > 2)
				rule.put(CSRFProtectedUriRewriter.ENCODING_TYPE, words[2]);
			rules.add(rule);
		}
		return rules;
	}

	/**
	 * Parses the page, hands each start and end of an element to the chain and writes its text out.
	 */
	static void rewrite(InputSource page, AbstractFilter chain, PrintStream out) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// This feature makes the parser report xmlns attributes and qualified names, so
		// xmlns:h="urn:h" reaches the output.
		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		factory.newSAXParser().parse(page, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs)
					throws SAXException {
				chain.startElement(uri, localName, qName, attrs);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				chain.endElement(uri, localName, qName);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// Only element and text events are handled, so comments and processing
				// instructions are left out of the output.
				out.print(escape(new String(ch, start, length)));
			}
		});
	}

	private static String escape(String text) {
		// The & must be replaced first, or the & of the later &lt; would be escaped again. For
		// example, a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * The last stage of the chain: writes each tag with its attributes.
	 */
	static class TagWriter extends AbstractFilter {
		private final PrintStream out;

		TagWriter(PrintStream out) {
			this.out = out;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			// Elements are never written self-closing: <a/> comes out as <a></a>, which the tests
			// expect.
			out.print("<" + qName);
			for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
				String name = attrs.getQName(i) == null ? attrs.getLocalName(i) : attrs.getQName(i);
				out.print(" " + name + "=\"" + escape(attrs.getValue(i)) + "\"");
			}
			out.print(">");
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			out.print("</" + qName + ">");
		}
	}
}
