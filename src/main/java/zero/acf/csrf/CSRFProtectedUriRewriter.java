package zero.acf.csrf;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.api.html.Target;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtector;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.utils.URIUtils;

/**
 * Rewrites URIs of external resources so as to enable CSRF protection. It uses
 * a map of &lt; tag &rarr; attribute-name&rarr; encoding_type&gt; , built from
 * the filter rule, to do the URI rewrite
 */
public class CSRFProtectedUriRewriter extends Filter{
	private static String CLS = CSRFProtectedUriRewriter.class.getName();
	private static Logger logger = Logger.getLogger(CLS, "zero.acf.resource.messages");
	/**
	 * String for the tag in the rule description
	 */
	public static final String	TAG = "tag";
	/**
	 * String for the attribute in the rule description
	 */
	public static final String	ATTRIBUTE  = "attribute";
	/**
	 * String for the encoding type in the rule description
	 */
	public static final String	ENCODING_TYPE = "enc-type";
	/**
	 * String for the encoding type URI in the rule description
	 */
	public static final String	ENCODING_TYPE_URI = "uri";
	/**
	 * String for the encoding type FORM in the rule description
	 */
	public static final String	ENCODING_TYPE_FORM = "form";
	
	enum EncodingType{URI, FORM};
	
	private Map<String, Map<String, EncodingType>> _rewritableElements;
	
	private static final class ScriptPatch {
		public final String scriptSuffix;
		public final List<String> patchScripts;
		public ScriptPatch(String scriptSuffix, List<String> patchScripts) {
			this.scriptSuffix = scriptSuffix;
			this.patchScripts = patchScripts;
		}
	}
	private List<ScriptPatch> _patchableScripts;
	
	private boolean _scriptsNeedCSRFProtection = false; 
	private List<String> _scriptsToBeAttached = new ArrayList<String>();
	/**
	 * Wraps the SAX attributes so single values can be replaced without copying the rest. A null
	 * slot in modifiedValue means "not read yet", so the value comes from the wrapped attributes
	 * on first access and is cached.
	 */
	private static class CSRFAttributes implements Attributes {
		private final Attributes attrs;
		private final String[] localNameInLowerCase;
		private final String[] modifiedValue;
		
		private CSRFAttributes(Attributes attrs) {
			this.attrs = attrs;
			this.modifiedValue = new String[attrs.getLength()];
			this.localNameInLowerCase = new String[attrs.getLength()];
		}

		@Override
		public final int getIndex(String qName) {
			return attrs.getIndex(qName);
		}
		@Override
		public final int getIndex(String uri, String localName) {
			return attrs.getIndex(uri, localName);
		}
		@Override
		public final  int getLength() {
			return attrs.getLength();
		}
		@Override
		public final  String getLocalName(int index) {
			return attrs.getLocalName(index);
		}
		
		@Override
		public final String getQName(int index) {
			return attrs.getQName(index);
		}
		@Override
		public final String getType(int index) {
			return attrs.getType(index);
		}
		@Override
		public final String getType(String qName) {
			return attrs.getType(qName);
		}
		@Override
		public final String getType(String uri, String localName) {
			return attrs.getType(uri, localName);
		}
		@Override
		public final String getURI(int index) {
			return attrs.getURI(index);
		}
		/**
		 * Returns a value set through setValue ahead of the original, so the next filter sees the
		 * rewritten URI.
		 */
		@Override
		public final String getValue(int index) {
			String value = modifiedValue[index];
			if (value == null) {
				value = modifiedValue[index] = attrs.getValue(index);
			}
			return value;
		}
		@Override
		public final String getValue(String qName) {
			int index = getIndex(qName);
			return index < 0 ? null : getValue(index);
		}
		
		@Override
		public final String getValue(String uri, String localName) {
			int index = getIndex(uri, localName);
			return index < 0 ? null : getValue(index);
		}
		
		/**
		 * Storing null here brings back the original value on the next getValue call.
		 */
		private final void setValue(int index, String value) {
			modifiedValue[index] = value;
		}
		
		/**
		 * Lower-cased once per index, because rule keys are lower-cased in the constructor and
		 * each lookup compares against them.
		 */
		private final String getLocalNameInLowerCase(int index) {
			String value = localNameInLowerCase[index];
			if (value == null) {
				value = localNameInLowerCase[index] = attrs.getLocalName(index).toLowerCase();
			}
			return value;
		}
	}
	/**
	 * constructor for the CSRFProtectedUriRewriter
	 * 
	 * @param next The next filter down the filter chain
	 * @param filterRule The filter rule for the CSRFProtectedUriRewriter
	 * @param isProcess Processing flag passed on to the base filter
	 * @param encoding The character encoding passed on to the base filter
	 * 
	 * @throws ActiveContentException In case the base filter cannot be created
	 * @throws IllegalArgumentException In case the rule has no target, the
	 *             target scope is not global or a rule is malformed
	 */
	public CSRFProtectedUriRewriter(AbstractFilter next, FilterRule filterRule,
			Boolean isProcess, String encoding) throws ActiveContentException{
		super(next, filterRule, isProcess, encoding);
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLS,"CSRFProtectedUriRewriter", new Object[] {next, filterRule, isProcess});
		
		// Only the first target is read. Any further targets are ignored.
		if (filterRule.getTarget().size() < 1)
			throw new IllegalArgumentException(CLS + " tolerates only one target");
		Target target = (Target) filterRule.getTarget().get(0);
		String scope = target.getScope();
		// Both "default" and an empty scope count as the global scope.
		if(! ("default".equals(scope) || "".equals(scope)))
			throw new IllegalArgumentException(CLS + " tolerates only rules with global scope");
		
		_rewritableElements = new HashMap<String, Map<String, EncodingType>>();
		/**
		 * The map building code: each rule adds its tag / attribute pair
		 * with its encoding type into the map
		 */
		for (Iterator<Map<String, String>> ruleIter = target.getRules().iterator(); 
				ruleIter.hasNext();) {
			Map<String, String> rule = ruleIter.next();
			// A rule must have tag and attribute, plus at most enc-type. For example, {tag,
			// attribute, foo} has size 3 without enc-type and is rejected.
			if (!rule.containsKey(TAG) || !rule.containsKey(ATTRIBUTE) || 
					!((rule.size() == 2) ||
					(rule.size() == 3 && rule.containsKey(ENCODING_TYPE))))
				throw new IllegalArgumentException(CLS + " requires rules with attributes ``" + TAG
								+ "'' , ``" + ATTRIBUTE
								+ "''  and (optional)  ``"
								+ ENCODING_TYPE + "''");
			
			String tag = rule.get(TAG).toLowerCase();
			String attribute = rule.get(ATTRIBUTE).toLowerCase();
			// Any enc-type other than "form" (case-insensitive), including an absent one, falls
			// back to URI.
			EncodingType encType = EncodingType.URI;
			if (ENCODING_TYPE_FORM.equalsIgnoreCase(rule.get(ENCODING_TYPE)))
				encType = EncodingType.FORM;
			
			// A repeated tag/attribute pair overwrites the earlier encoding type.
			if (_rewritableElements.containsKey(tag)) 
				_rewritableElements.get(tag).put(attribute, encType);
			else {
				Map<String, EncodingType> attrMap = new HashMap<String, EncodingType>();
				attrMap.put(attribute, encType);
				_rewritableElements.put(tag, attrMap);
			}
			// When script src URIs are protected, the injected patch scripts are protected as
			// well.
			if ("script".equals(tag) && "src".equals(attribute)) 
				_scriptsNeedCSRFProtection = true;
		}
		// Patch script paths are prefixed with the context root. With "/app", for example, the
		// result is "/app/zero/js/csrfBasic.js".
		String ctxRoot = (String) GlobalContext.zget("/config/contextRoot", "");
		List<String> dojoPatchScripts = new ArrayList<String>();
		dojoPatchScripts.add(ctxRoot + "/zero/js/csrfBasic.js");
		dojoPatchScripts.add(ctxRoot + "/zero/js/csrfDojo.js");
		this._patchableScripts = new ArrayList<ScriptPatch>();
		this._patchableScripts.add(new ScriptPatch("dojo.js.uncompressed.js", dojoPatchScripts));
		this._patchableScripts.add(new ScriptPatch("dojo.js", dojoPatchScripts));
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLS,"CSRFProtectedUriRewriter");
	}

	@Override
	public final boolean needsToBeFiltered() {
		// Content is filtered only when a remote user is present. TokenService.validateToken is
		// given one chance to establish that user before filtering is skipped.
		boolean needsToBeFiltered = super.needsToBeFiltered();
		if (needsToBeFiltered) {
			needsToBeFiltered = GlobalContext.zcontains("/request/subject/remoteUser");
			if (!needsToBeFiltered) {
				TokenService.validateToken();
				needsToBeFiltered = GlobalContext.zcontains("/request/subject/remoteUser"); 
			}
		}
		return needsToBeFiltered;
	}
	
	/**
	 * Rewrites the URIs of the configured attributes in a tag in the given Html.
	 * 
	 * @param uri - The namespace URI of the tag.
	 * @param localName - The local name of the tag.
	 * @param qName - The qName of the tag.
	 * @param attrs - The attributes of the tag.
	 * @param applicableRules - The rules applicable to the tag.
	 */
	public final void startElement2(String uri, String localName, String qName, 
			Attributes attrs, List applicableRules) throws SAXException{
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLS,"startElement2", new Object[] {uri, localName, qName, attrs});
		CSRFAttributes nattrs;
		// With no attributes, nattrs stays null and every attribute loop below runs zero times, so
		// nattrs is never dereferenced.
		int attrLength = attrs == null? 0 : attrs.getLength();
		if (attrLength == 0)
			nattrs = null;
		else
			nattrs = new CSRFAttributes(attrs);

		String localNameInLowerCase = localName.toLowerCase();
		// A BASE href that is secure is kept by continuing the loop. If the href is insecure or
		// unparsable, the method returns before next.startElement, so that BASE element is never
		// forwarded.
		if("base".equals(localNameInLowerCase)) {
			for (int i= 0; i < attrLength; i++) {
				String attr = nattrs.getLocalNameInLowerCase(i);
				if ("href".equals(attr)) {
					String baseUriStr = nattrs.getValue(i);
					try {
						URI baseUri = new URI(baseUriStr);
						if (CSRFProtector.isSecureBASETag(baseUri) == true)
							continue;
						else{
							if(logger.isLoggable(Level.SEVERE))
								logger.logp(Level.SEVERE, CLS, "startElement2", "document.refers.remote.server.error", 
										new String[] {(String)GlobalContext.zget("/request/uri"), baseUriStr});

						}
					}catch (URISyntaxException e){
						if(logger.isLoggable(Level.SEVERE))
							logger.logp(Level.SEVERE, CLS, "startElement2", "document.contains.illegal.href.error", 
									new String[] {(String)GlobalContext.zget("/request/uri"), baseUriStr});
					}
					/**
					 * There can be only one BASE tag in a legal HTML document.
					 */
					return;
				}
			}
		}
		// A src ending in a known suffix queues its patch scripts. They are emitted when the
		// SCRIPT element closes, after the library has loaded. Only the first matching suffix is
		// used.
		if ("script".equals(localNameInLowerCase)) {
			for (int i = 0; i < attrLength; i++) {
				String attr = nattrs.getLocalNameInLowerCase(i);
				if ("src".equals(attr)) {
					String val = nattrs.getValue(i);
					for (ScriptPatch patch : _patchableScripts) {
						if (val.endsWith(patch.scriptSuffix) == true) {
							_scriptsToBeAttached.addAll(patch.patchScripts);
							break;
						}
					}
					/**
					 * There can be only one source for a SCRIPT tag
					 * in a legal HTML / XHTML document.
					 */
					break;
				}
			}
		}
		AttributesImpl formFieldAttrs = null;
		String prefix = null;
		// Each configured attribute that CSRFProtector chooses to protect is either rewritten in
		// place (URI) or leads to a hidden token field (FORM).
		if (_rewritableElements.containsKey(localNameInLowerCase)) {
			Map<String, EncodingType> uriAttrs = _rewritableElements.get(localNameInLowerCase);
			for (int i = 0; i < attrLength; i++) {
				String attr = nattrs.getLocalNameInLowerCase(i);
				if (uriAttrs.containsKey(attr)) {
					String uriAttrVal = nattrs.getValue(i);
					try {
						URI oldLoc = new URI(uriAttrVal);
						if (CSRFProtector.doIncludeProtection(oldLoc) == true) {
							// FORM encoding leaves the action attribute unchanged. The token
							// travels instead as a hidden Pzcsrf input whose value comes from the
							// authenticator for that URI. If several FORM attributes match, the
							// last one wins.
							if (uriAttrs.get(attr) == EncodingType.FORM) { 
								formFieldAttrs = new AttributesImpl();
								formFieldAttrs.addAttribute(null, "type", null, "NMTOKEN", "hidden");
								formFieldAttrs.addAttribute(null, "name", null, "CDATA", "Pzcsrf");
								formFieldAttrs.addAttribute(null, "value", null, "CDATA", CSRFProtectorInternals.getAuthenticator(oldLoc));
								// The tag's namespace prefix is kept for the generated INPUT. For
								// example, qName "h:form" gives "h:INPUT". A colon at position 0
								// yields no prefix.
								int pos = qName == null ? -1 : qName.indexOf(':');
								prefix = pos > 0? qName.substring(0,pos) : null;
							} else {
								URI newLoc = CSRFProtector.getProtectedUri(oldLoc);
								nattrs.setValue(i,newLoc.toASCIIString());
							}
						}
					} catch (URISyntaxException e) {
						// A malformed URI is logged and passed through unchanged.
						if (logger.isLoggable(Level.WARNING))
							logger.logp(Level.WARNING, CLS, "startElement2", "document.contains.illegal.uri.warning",
									new Object[] { attr, localName, GlobalContext.zget("/request/uri"), uriAttrVal });
					}
				}
			}
		}
		// The hidden input is emitted right after the start tag, so it becomes the first child of
		// the form.
		next.startElement(uri, localName, qName, nattrs);
		if (formFieldAttrs != null) {
			String ln = "INPUT";
			String qn = prefix == null? ln : prefix + ':' + ln;
			next.startElement(null, ln, qn, formFieldAttrs);
			next.endElement(null, ln, qn);
		}
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLS,"startElement2");
	}

	public final void endElement2(String uri, String localName, String qName) 
	throws SAXException {
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLS,"endElement2", new Object[] {uri,localName, qName});

		// Patch scripts follow the closing SCRIPT tag, so they load after the script they patch.
		next.endElement(uri, localName, qName);
		if ("script".equalsIgnoreCase(localName) && _scriptsToBeAttached.size() > 0) {
			int pos = qName == null ? -1 : qName.indexOf(':');
			String prefix = pos > 0? qName.substring(0,pos) : null;
			insertPatchScripts(prefix);
		}
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLS,"endElement2", new Object[] {uri,localName, qName});
	}
	/**
	 * Drains the whole queue, so each queued patch is emitted once and the list ends up empty.
	 */
	private final void insertPatchScripts(String prefix) throws SAXException {
		while (_scriptsToBeAttached.size() > 0) {
			// The context-root path is made relative before any protection is applied.
			String scriptURI = URIUtils.getRelativeUri(_scriptsToBeAttached.get(0));
			
			if (_scriptsNeedCSRFProtection) 
				scriptURI = CSRFProtector.getProtectedUri(scriptURI);
			AttributesImpl scriptAttrs = new AttributesImpl();
			scriptAttrs.addAttribute(null, "type", null, "NMTOKEN", "text/javascript");
			scriptAttrs.addAttribute(null, "src", null, "CDATA", scriptURI);
			_scriptsToBeAttached.remove(0);
			String ln = "script";
			// The prefix of the closing SCRIPT tag is reused so that the injected elements match
			// its namespace.
			String qn = prefix == null? ln : prefix + ':' + ln;
			next.startElement(null, ln, qn, scriptAttrs);
			next.endElement(null, ln, qn);
		}
	}
}
