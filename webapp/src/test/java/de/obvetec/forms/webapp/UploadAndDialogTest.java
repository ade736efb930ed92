/*
 * Covers flows outside the plain form page: an image upload through its frame and the download
 * back, the captcha and its check, a child form in a dialog that hands its value to the parent,
 * and the static resources. Links are taken from pages with find, with &amp; turned back into &.
 * The upload is sent as a hand-built multipart body, and its result is read through the
 * uploadState and download actions.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Uploads, downloads and the captcha of the form "upload"; the dialog of "order"; the served resources. */
public class UploadAndDialogTest extends WebAppTestBase {

	/**
	 * Returns the first capture group of the first match. If nothing matches, it fails the test
	 * and shows the text.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void uploadsAFileAndDownloadsItAgain() throws Exception {
		String page = get("/form/upload").text();
		String id = formId(page);
		// The src attribute is escaped in the page, so &amp; is undone. The /forms prefix stays
		// outside the group, like the other paths passed to get.
		String frame = find("<iframe [^>]*src=\"/forms(/IMX_RESOURCE\\?fe/html/upload.html[^\"]*)\"", page).replace("&amp;", "&");
		String fieldName = "fe:" + id + ":picture:0:file";
		String uploadPage = get(frame).text();
		assertTrue(uploadPage, uploadPage.contains("name=\"" + fieldName + "\""));
		assertTrue(uploadPage, uploadPage.contains("action=\"/forms/Submission\""));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Creates a black 300 by 20 PNG; its width over 200 later makes the renderer scale it
		// down.
		ImageIO.write(new BufferedImage(300, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		String boundary = "----fe";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body has one part named after the file field, with CRLF line ends, and
		// ends with the boundary followed by --.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"black.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		body.write(png.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		Response response = send("POST", "/Submission", "multipart/form-data; boundary=" + boundary, body.toByteArray(),
				base + frame);
		// The upload answers with a redirect whose target ends with the field name, which serves
		// as the upload id below.
		assertEquals(302, response.status);
		assertTrue(response.location, response.location.endsWith("=" + fieldName));

		String state = get("/Submission?action=uploadState&uploadId=" + fieldName).text();
		assertTrue(state, state.contains("\"fe:" + id + ":picture\":{\"conversion\":\"ok\""));
		Response download = get("/FEAction?action=download&componentId=fe:" + id + ":picture:0");
		assertArrayEquals(png.toByteArray(), download.bytes);
		// Index 1 with width and height asks for a thumbnail, which comes back as a JPEG 15 pixels
		// wide.
		Response thumbnail = get("/FEAction?action=download&componentId=fe:" + id + ":picture:1&width=15&height=15");
		assertEquals("image/jpeg", thumbnail.contentType);
		assertEquals(15, ImageIO.read(new ByteArrayInputStream(thumbnail.bytes)).getWidth());
		// scaled to max-width 200 only: no height on the tag
		String image = get("/FEAction?action=renderComponentContent&componentId=fe:" + id + ":picture").text();
		// height=0 in the image URL means that no height was given.
		assertTrue(image, image.contains("&amp;width=200&amp;height=0\" alt=\"black.png\" title"));
	}

	@Test
	public void showsTheCaptchaAsAJpegAndChecksTheTypedText() throws Exception {
		String page = get("/form/upload").text();
		String id = formId(page);
		// The captcha image URL is taken from the page and requested like any download.
		String imageUrl = find("<img src=\"/forms(/FEAction\\?action=download[^\"]*captcha[^\"]*)\"", page).replace("&amp;", "&");
		Response image = get(imageUrl);
		assertEquals("image/jpeg", image.contentType);
		assertTrue(ImageIO.read(new ByteArrayInputStream(image.bytes)).getWidth() > 0);
		// A wrong text fails the captcha input's validation.
		String json = post("/Submission", "fe:" + id + ":captchaInput:0", "wrong").text();
		assertTrue(json, json.contains("\"validation\":\"error\""));
	}

	@Test
	public void opensAFormInADialogAndHandsItsValueToTheParent() throws Exception {
		String id = openForm("order");
		String rendererId = "fe:" + id + ":deliverTo:0";
		String frame = get("/FEDialog?FERendererId=" + rendererId).text();
		assertTrue(frame, frame.contains("<title>Delivery address</title>"));
		String dialogUrl = find("<iframe [^>]*src=\"/forms([^\"]*)\"", frame).replace("&amp;", "&");
		// The dialog frame embeds the child form named address and passes on the parent's renderer
		// id.
		assertEquals("/form?form=address&FERendererId=" + rendererId, dialogUrl);

		String childId = formId(get(dialogUrl).text());
		post("/Submission", "fe:" + childId + ":street:0", "Main St 1");
		post("/Submission", "fe:" + childId + ":city:0", "Berlin");
		String json = post("/Submission", "form_name", "f" + childId, "submit_by", "").text();
		// Submitting the child answers parent-target with street and city joined by a space, plus
		// the parent component that receives the value.
		assertTrue(json, json.contains("\"parent-target\":\"Main St 1 Berlin\",\"parent-component\":\"" + rendererId + "\""));

		String submitted = get("/FEDialogSubmit?FEComponentValue=Main+St+1+Berlin&FERendererId=" + rendererId).text();
		assertTrue(submitted, submitted.contains("Main St 1 Berlin"));
		// The page from FEDialogSubmit writes the value and the quoted renderer id into its script
		// for the parent.
		assertTrue(submitted, submitted.contains("'" + rendererId + "'"));
		assertEquals(200, get("/FEDialogCancel").status);
	}

	@Test
	public void drawsTheRowIconsAndShowsAFailedPreview() throws Exception {
		String css = get("/IMX_RESOURCE/fe/css/style.css").text();
		// the rule of all icons must leave the image of each icon's own rule in place
		String iconRule = find("img\\[class\\$=\"_img\"\\] \\{([^}]*)\\}", css);
		// A background shorthand in the shared rule would reset each icon's own background-image.
		assertFalse(iconRule, iconRule.contains("background:"));
		assertTrue(css, css.contains(".fe_repeat_row_insert_first_img {\n\tbackground-image: url("));
		// The engine script passes either the error or the preview to the progress display.
		assertTrue(get("/IMX_RESOURCE/fe/js/engine.js").text().contains("fe_progress(r, null, o.error || o.preview)"));
	}

	@Test
	public void servesScriptsStylesheetsAndImages() throws Exception {
		Response prototype = get("/IMX_RESOURCE/util/prototype.js");
		assertTrue(prototype.contentType, prototype.contentType.contains("javascript"));
		assertTrue(prototype.text().contains("Prototype"));
		// Resources are served under both the path form and the query form.
		assertTrue(get("/IMX_RESOURCE?fe/js/engine.js").text().contains("function ajaxSubmit"));
		assertTrue(get("/IMX_RESOURCE/fe/css/style.css").contentType.startsWith("text/css"));
		assertEquals("image/gif", get("/IMX_RESOURCE?fe/images/0.gif").contentType);
		// A missing resource is answered with 404.
		assertEquals(404, get("/IMX_RESOURCE?fe/js/missing.js").status);
	}
}
