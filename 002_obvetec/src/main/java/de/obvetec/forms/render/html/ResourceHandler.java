/*
 * Serves classpath resources to HTTP responses through an in-memory byte cache with positional {n}
 * text substitution, and builds the script and stylesheet includes a form page needs. Includes are
 * either registered with ResourceFilter for the request or written out as HTML tags. Tag writing
 * goes through a per-request FEPageContext kept as a request attribute, which remembers each
 * emitted path so a resource is written once per request even across several calls. Global engine
 * includes come first, then the form definition's renderer JS, renderer CSS and form CSS, with
 * Message entries resolved in the form's locale.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.j2ee.filter.ResourceFilter;
import de.obvetec.util.LocaleHelper;
import de.obvetec.util.Streams;
import de.obvetec.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ResourceHandler {

    private final static I18n i18n = I18n.getInstance(ResourceHandler.class);
    
    private final static Logger logger = Logger.getLogger(ResourceHandler.class);

    /**
     * Keyed by the resource name as passed in; it is read only for relative names and entries are
     * never removed, so each loaded name stays in memory for the life of the class.
     */
    private final static Map<String, byte[]> cache = new Hashtable<String, byte[]>();
    
    /**
     * Relative names are looked up under /de/obvetec/j2ee_resources/fe/, while names starting with
     * "/" are used as classpath paths directly; for example "html/dialogCancel.html" loads
     * /de/obvetec/j2ee_resources/fe/html/dialogCancel.html.
     */
    static void sendResource(String resourceName, HttpServletResponse response, String...params)
            throws IOException {
        // An empty resourceName makes charAt(0) throw StringIndexOutOfBoundsException before any
        // lookup.
        boolean isAbsolute = resourceName.charAt(0) == '/';
        byte[] result;
        if (!isAbsolute) {
            result = cache.get(resourceName);
        } else {
            // Absolute names skip the cache lookup, so they are read from the classpath again on
            // every call.
            result = null;
        }
        if (result == null) {
            InputStream inStream;
            if (isAbsolute) {
                inStream = ResourceHandler.class.getResourceAsStream(resourceName);
            } else {
                inStream = ResourceHandler.class.getResourceAsStream("/de/obvetec/j2ee_resources/fe/" + resourceName);
            }
            // A missing resource answers 404 and caches nothing, so a later call retries the
            // classpath lookup.
            if (inStream == null) {
                response.sendError(404, "could not load resource " + resourceName);
                return;
            }
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            Streams.copyAndClose(inStream, byteOut);
            result = byteOut.toByteArray();
            // The cached bytes are the raw template; substitution below works on a re-encoded
            // copy, so the cached entry keeps its {n} placeholders for the next caller.
            cache.put(resourceName, result);
        }
        // This test stands apart from the chain below, but a ".gif" name matches none of the later
        // tests, so image/gif stays; a name matching no test leaves the content type unset.
        if (resourceName.endsWith(".gif")) {
            response.setContentType("image/gif");
        }
        if (resourceName.endsWith(".png")) {
            response.setContentType("image/png");
        } else if (resourceName.endsWith(".css")) {
            response.setContentType("text/css");
        } else if (resourceName.endsWith(".js")) {
            response.setContentType("text/javascript");
        } else if (resourceName.startsWith("html/")) {
            response.setContentType("text/html");
        }

        // The null check covers a caller passing an explicit null array instead of no varargs.
        if (params != null && params.length > 0) {
            try {
                // The text is decoded and re-encoded as UTF-8; only if that pass throws is the
                // same substitution repeated with ISO-8859-1.
                result = replaceParameters(result, "UTF-8", params);
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                result = replaceParameters(result, "ISO-8859-1", params);
            }
        }
        
        response.getOutputStream().write(result);
    }

    /**
     * Decodes the bytes with enc, replaces each literal "{i}" with params[i] in index order and
     * encodes the result with the same charset; "Hi {0}, {1}" with ("A", "B") gives "Hi A, B".
     * Because replacements run in sequence, a value inserted for {0} that itself contains "{1}" is
     * replaced in the next step, and a null param makes String.replace throw.
     */
    private static byte[] replaceParameters(byte[] result, String enc, String...params)
            throws UnsupportedEncodingException {
        String str = new String(result, enc);
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            str = str.replace("{" + i + "}", param);
        }

        return str.getBytes(enc);
    }
    
    /**
     * Registers includes with ResourceFilter rather than writing tags; the global set is always
     * added, form-specific entries only when form is non-null.
     */
    public static void addResourceIncludes(HttpServletRequest request, FormContext form) {
        addGlobalResourceIncludes(request);
        if (form != null) {
            addCustomResourceIncludes(request, form.getDefinition(), form.getLocale());
        }
    }
    
    private static void addGlobalResourceIncludes(HttpServletRequest request) {
        ResourceFilter.addResourceToRequestIncludes("util/prototype.js", request, true);
        ResourceFilter.addResourceToRequestIncludes("fe/js/scriptaculous/builder.js", request, true);
        ResourceFilter.addResourceToRequestIncludes("fe/js/scriptaculous/effects.js", request, true);
        ResourceFilter.addResourceToRequestIncludes("fe/js/scriptaculous/controls.js", request, true);
        ResourceFilter.addResourceToRequestIncludes("fe/js/scriptaculous/slider.js", request, true);        
        ResourceFilter.addResourceToRequestIncludes("fe/js/popup.js", request, true);
        ResourceFilter.addResourceToRequestIncludes("fe/js/engine.js", request, true);
        ResourceFilter.addResourceToRequestIncludes("fe/css/style.css", request, true);
        // The IE7 stylesheet is registered with the IE7 browser restriction, matching the
        // conditional comment written by the tag-building path.
        ResourceFilter.addResourceToRequestIncludes("fe/css/style_ie7.css", request, true, ResourceFilter.BrowserIncludes.IE7);
    }
    
    @SuppressWarnings("unchecked")
    private static void addCustomResourceIncludes(HttpServletRequest request, FormDefinition formDefinition, Locale locale) {
        List rendererJS = formDefinition.getRendererJS();
        addToRequestIncludes(rendererJS, request, locale);
        List rendererCss = formDefinition.getRendererCss();
        addToRequestIncludes(rendererCss, request, locale);
        List<String> formCss = formDefinition.getFormCss();
        addToRequestIncludes(formCss, request, locale);
    }

    @SuppressWarnings("unchecked")
    private static void addToRequestIncludes(List resourceList, HttpServletRequest request, Locale locale) {
        for (Object resource : resourceList) {
            String path;
            if (resource instanceof Message) {
                path = ((Message)resource).toString(locale);
            } else {
                path = resource.toString();
            }
            if (path.startsWith("/IMX_RESOURCE")) {
                String tmpPath = path.substring("/IMX_RESOURCE".length());
                if (tmpPath.startsWith("/")) {
                    path = tmpPath.substring(1);
                    path = ResourceFilter.buildPath(path, request, true);
                }
            }
            addToRequestIncludes(path, request);
        }
    }

    /**
     * A path without a leading slash is registered as an engine resource, one with a leading slash
     * as a plain URL.
     */
    private static void addToRequestIncludes(String path, HttpServletRequest request) {
        boolean isRelativ = ! path.startsWith("/");
        if (isRelativ) {
            ResourceFilter.addResourceToRequestIncludes(path, request, true);
        } else {
            ResourceFilter.addUrlToRequestIncludes(path, request);
        }
    }
    
    public static Message message(String key) {
        return i18n.message(key);
    }
    
    /**
     * Returns the include tags as an HTML string; a null formContext yields only the global
     * includes. All calls in one request share the same FEPageContext, so tags already returned
     * earlier in that request are left out of later results.
     */
    public static String getResourceIncludes(HttpServletRequest request, FormContext formContext) {
        if (formContext == null) {
            return getResourceIncludes(request);
        }
        StringBuilder sb = new StringBuilder();
        Locale locale = formContext.getLocale();
        FEPageContext pageContext = FEPageContext.getPageContext(request);
        getResourceIncludes(sb, pageContext);
        getCustomFormIncludes(sb, pageContext, formContext.getDefinition(), locale);
        return sb.toString();
    }

    private static String getResourceIncludes(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        FEPageContext pageContext = FEPageContext.getPageContext(request);
        getResourceIncludes(sb, pageContext);
        return sb.toString();
    }

    /**
     * Prototype is written before the scriptaculous files and engine scripts. If style_ie7.css was
     * already emitted in this request, the IE 7 conditional comment is still written but stays
     * empty.
     */
    private static void getResourceIncludes(StringBuilder sb, FEPageContext pageContext) {
        appendJSResource(sb, pageContext, "util/prototype.js");
        appendJSResource(sb, pageContext, "fe/js/scriptaculous/builder.js");
        appendJSResource(sb, pageContext, "fe/js/scriptaculous/effects.js");
        appendJSResource(sb, pageContext, "fe/js/scriptaculous/controls.js");
        appendJSResource(sb, pageContext, "fe/js/scriptaculous/slider.js");
        appendJSResource(sb, pageContext, "fe/js/popup.js");
        appendJSResource(sb, pageContext, "fe/js/engine.js");
        appendCSSResource(sb, pageContext, "fe/css/style.css");
        sb.append("<!--[if IE 7]>\n");
        appendCSSResource(sb, pageContext, "fe/css/style_ie7.css");
        sb.append("<![endif]-->\n");
    }
    
    /**
     * Uses the first locale the browser accepts, falling back to the engine's default locale, to
     * resolve Message entries.
     */
    private static String getCustomFormIncludes(HttpServletRequest request, FormDefinition formDefinition) {
        StringBuilder sb = new StringBuilder();
        FEPageContext pageContext = FEPageContext.getPageContext(request);
        getCustomFormIncludes(sb, pageContext, formDefinition, 
                LocaleHelper.getFirstAcceptedBrowserLocale(request, EngineProperties.getInstance().getDefaultLocale()));
        return sb.toString();        
    }
    
    @SuppressWarnings("unchecked")
    private static void getCustomFormIncludes(StringBuilder sb, FEPageContext pageContext, FormDefinition formDefinition, Locale locale) {
        List rendererJS = formDefinition.getRendererJS();
        for (Object jsResource : rendererJS) {
            String jsPath;
            if (jsResource instanceof Message) {
                jsPath = ((Message)jsResource).toString(locale);
            } else {
                jsPath = jsResource.toString();
            }
            appendJSResource(sb, pageContext, jsPath);
        }
        List rendererCss = formDefinition.getRendererCss();
        for (Object cssResource : rendererCss) {
            String cssPath;
            if (cssResource instanceof Message) {
                cssPath = ((Message)cssResource).toString(locale);
            } else {
                cssPath = cssResource.toString();
            }
            appendCSSResource(sb, pageContext, cssPath);
        }    
        List<String> css = formDefinition.getFormCss();
        for (String cssPath : css) {
            if (cssPath.startsWith("/")) {
                cssPath = Strings.assurePrefix(pageContext.getContextPath(), cssPath);
            }
            sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"")
                .append(cssPath)
                .append("\" />\n");
        }
    }

    /**
     * containedResource both tests and registers the path, so the first call for a path writes the
     * tag and later calls in the same request write nothing.
     */
    private static void appendJSResource(StringBuilder sb, FEPageContext pageContext, String scriptPath) {
        if (pageContext.containedResource(scriptPath)) {
            return;
        }
        sb.append("<script type=\"text/javascript\" src=\"");
        appendResourceURL(sb, scriptPath, pageContext);
        sb.append("\"></script>\n");
    }
    
    private static void appendCSSResource(StringBuilder sb, FEPageContext pageContext, String cssPath) {
        if (pageContext.containedResource(cssPath)) {
            return;
        }
        sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        appendResourceURL(sb, cssPath, pageContext);
        sb.append("\" />\n");
    }

    /**
     * A relative path with no context path is delegated to ResourceFilter.buildPath. Otherwise a
     * relative path is served through the resource endpoint, so with context "/app",
     * "fe/js/engine.js" becomes "/app/IMX_RESOURCE?fe/js/engine.js", and an absolute path is
     * prefixed as is, so "/x/y.js" becomes "/app/x/y.js".
     */
    private static void appendResourceURL(StringBuilder sb, String resourcePath, FEPageContext pageContext) {
        boolean isRelativ = ! resourcePath.startsWith("/");
        String contextPath = pageContext.getContextPath();
        if (isRelativ && contextPath == null) {
            sb.append(ResourceFilter.buildPath(resourcePath));
            return;
        }
        if (contextPath != null) {
            sb.append(contextPath);
        }
        if (isRelativ) {
            sb.append("/IMX_RESOURCE?");
        }
        sb.append(resourcePath);
    }
    
    /**
     * Request attribute name under which the per-request FEPageContext is stored.
     */
    private final static String FE_PAGE_CONTEXT = "fe_page_context";
    
    /**
     * Per-request state for tag generation: the context path and the set of resource paths already
     * written.
     */
    private static class FEPageContext {
        
        /**
         * Creates and stores the context on the first call in a request and returns the stored one
         * afterwards. If the stored context was built for a different request object, an error
         * with a stack trace is logged but that stored context is still returned.
         */
        public static FEPageContext getPageContext(HttpServletRequest request) {
            FEPageContext pageContext = (FEPageContext)request.getAttribute(FE_PAGE_CONTEXT);
            if (pageContext == null) {
                pageContext = new FEPageContext(request);
                request.setAttribute(FE_PAGE_CONTEXT, pageContext);
            } else if (pageContext.request != request) {
                logger.error("invalid request at pageContext", new Exception());
            }
            return pageContext;
        }
        
        private FEPageContext(HttpServletRequest request) {
            this.request = request;
            this.contextPath = request.getContextPath();
        }

        /**
         * Kept only for the identity check in getPageContext.
         */
        private HttpServletRequest request;

        private final String contextPath;
        
        /**
         * Paths already written in this request.
         */
        private Set<String> registeredResources = new HashSet<String>(8);

        /**
         * Set.add returns false for a path already present, so this returns true for duplicates
         * and, as a side effect, registers every new path; calling it twice for the same path
         * gives false then true.
         */
        public boolean containedResource(String resourcePath) {
            return ! registeredResources.add(resourcePath);
        }
        
        public String getContextPath() {
            return contextPath;
        }
    }

}
