/*
 * Boots the web application once per test class in an embedded Jetty on a free local port, then
 * sends real HTTP requests to it. startServer must run before any helper, because get, post and
 * send build their URLs from base. All requests share one default CookieManager, so a session
 * cookie set by one response goes out with later requests. Each helper returns a Response with
 * status, headers and body, and openForm and formId pull the numeric form id out of a page.
 */
package de.obvetec.forms.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the web application in an embedded Jetty from its real web.xml (and jetty-env.xml) and
 * sends HTTP requests to it, as a browser does.
 */
public abstract class WebAppTestBase {

	protected static Server server;
	protected static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// Installing the default cookie handler before any connection opens lets HttpURLConnection
		// keep the session across requests.
		CookieHandler.setDefault(new CookieManager());
		// Port 0 makes Jetty bind a free ephemeral port, which is read back once the server has
		// started.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/forms");
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration() });
		// JSP support, and the engine's jar whose TLD the pages use
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/apache-jsp-[^/]*\\.jar$|.*/002_obvetec[^/]*$");
		// Classes are looked up in the test's class loader before the webapp's own.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/forms";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Runs once after all tests of the class.
		server.stop();
	}

	/** One HTTP answer. */
	protected static class Response {
		public int status;
		public String contentType;
		public String location;
		public byte[] bytes;

		public String text() throws IOException {
			return new String(bytes, "UTF-8");
		}
	}

	protected static Response get(String path) throws IOException {
		return send("GET", path, null, null, null);
	}

	/** POSTs name/value pairs, form-url-encoded. */
	protected static Response post(String path, String... nameValues) throws IOException {
		StringBuilder body = new StringBuilder();
		// Names and values alternate, so an odd count ends in an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2) {
			if (body.length() > 0)
				body.append('&');
			// For example, the pair ("a b", "x&y") becomes "a+b=x%26y".
			body.append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		return send("POST", path, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"), null);
	}

	protected static Response send(String method, String path, String contentType, byte[] body, String referer)
			throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests can check the 3xx status and the Location header
		// themselves.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		// Always asks for English, so responses do not vary with the machine's locale.
		con.setRequestProperty("Accept-Language", "en");
		if (referer != null)
			con.setRequestProperty("Referer", referer);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		Response response = new Response();
		response.status = con.getResponseCode();
		response.contentType = con.getContentType();
		response.location = con.getHeaderField("Location");
		// For 4xx and 5xx, getInputStream throws, so the body comes from getErrorStream, which may
		// be null when there is no body.
		InputStream in = response.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			in.close();
		}
		response.bytes = bytes.toByteArray();
		return response;
	}

	/** Opens /form/name and returns the id of the form that the page holds. */
	protected static String openForm(String name) throws IOException {
		return formId(get("/form/" + name).text());
	}

	protected static String formId(String page) {
		// Finds the first form tag whose name is "f" followed by digits; for <form name="f42" the
		// method returns "42".
		Matcher matcher = Pattern.compile("<form name=\"f(\\d+)\"").matcher(page);
		if (!matcher.find())
			throw new AssertionError("no form in page: " + page);
		return matcher.group(1);
	}
}
