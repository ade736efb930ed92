/*
 * Renders and processes a file upload field. renderFields writes a preview area, an optional name
 * input, an iframe hosting the upload page, and a progress bar with a cancel control. handleAction
 * routes "cancelUpload" to the form's UploadController, and downloads go through DownloadRenderer.
 * For a submitted FileItemBinary, setSubmittedField can replace the browser's content type with
 * one detected from the content, trying the configured methods in order.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.j2ee.filter.ResourceFilter;
import de.obvetec.util.MimeType;
import de.obvetec.util.Streams;
import de.obvetec.util.Strings;
import de.obvetec.util.http.FileItemBinary;
import de.obvetec.util.imaging.Dimension;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class UploadRenderer extends HtmlComponentRenderer<Binary> implements ReadonlyRenderer
{
	private static final Logger logger = Logger.getLogger(UploadRenderer.class);

	/**
	 * Suffixes appended to the render id to form the ids of the generated inputs and elements.
	 */
	private static final String NAME_FIELD = ":name";
	/* package */ static final String FILE_FIELD = ":file";
	private static final String SUFFIX_FILE_PREVIEW = ":file_preview";
	private static final String SUFFIX_IFRAME = ":file_iframe";

	private static final String SUFFIX_PROGRESS = ":file_progress";
	private static final String SUFFIX_PROGRESS_TEXT = ":file_progress_text";
	private static final String SUFFIX_PROGRESS_CONTENT = ":file_progress_content";

	public static final String PARAM_ALTERNATIVE_NAME = "alternative-name";
	public static final String PARAM_SHOW_PREVIEW = "show-preview";
	public static final String PARAM_HIDE_IF_FILLED = "hide-if-filled";
	public static final String PARAM_DETECT_MIME_TYPE = "detect-mime-type";
	public static final String PARAM_MIME_TYPE = "detect-mime-type";
	public static final String MIME_TYPE_FULL = "full";
	public static final String MIME_TYPE_MAGIC = "magic";
	public static final String MIME_TYPE_MIME_UTIL = "mime-util";
	public static final String MIME_TYPE_ACTIVATION = "activation";

	public static final String PARAM_SCALE_QUALITY = "scale-quality"; // image scaling quality (default | smooth | fast)
	public static final String PARAM_SCALE_QUALITY_DEFAULT = "default";
	public static final String PARAM_SCALE_QUALITY_SMOOTH = "smooth";
	public static final String PARAM_SCALE_QUALITY_FAST = "fast";

	/**
	 * Size passed to DownloadRenderer for the preview rendering.
	 */
	private static final Dimension PREVIEW_DIMENSION = new Dimension(100, 60);

	@Override
	protected void renderFields(String componentRenderId, Binary outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
	{
		// With hide-if-filled set, a component that already has a value renders nothing at all.
		if (outputValue != null && getBooleanParameter(PARAM_HIDE_IF_FILLED, context.getDataContext(), false))
			return;

		out.writeDivStart(componentRenderId + SUFFIX_FILE_PREVIEW, "fe_file_preview");
		// The preview div is written in every case but only filled when show-preview is set or the
		// field is read-only.
		if (showPreview(context.getDataContext()) || readonly)
		{
			int scaleQuality = ImageRenderer.getScaleQuality(this, context.getDataContext());
			DownloadRenderer.renderBinaryDownload(outputValue, componentRenderId, PREVIEW_DIMENSION, scaleQuality, out);
		}
		out.writeEndElement();

		if (!readonly)
		{
			boolean alternativeName = getBooleanParameter(PARAM_ALTERNATIVE_NAME, context.getDataContext(), false);
			if (alternativeName)
			{
				out.writeDivStart(null, "fe_file_name");
				out.writeInputElement("text", componentRenderId + NAME_FIELD, componentRenderId + NAME_FIELD, "");
				out.writeClassAttribute("fe_element_name");
				out.writeEndElement();
			}

			out.writeDivStart(null, "fe_upload_iframe_div");
			out.writeStartElement("iframe");
			out.writeAttribute("id", componentRenderId + SUFFIX_IFRAME);
			out.writeClassAttribute("fe_upload_iframe");
			// The iframe source is the upload page with two parameters: the file field id, which
			// is the render id plus ":file", and a context path placeholder.
			out.writeAttribute("src",
				ResourceFilter.buildPathWithParameters("fe/html/upload.html",
					new String[]{componentRenderId + FILE_FIELD, "${j2ee.context-path}"}));
			out.writeAttribute("frameborder", "0");
			out.writeAttribute("scrolling", "no");
			out.writeEndElement();  // iframe
			out.writeEndElement();  // div
		}

		// The progress bar and cancel control are written in read-only mode as well.
		out.writeDivStart(componentRenderId + SUFFIX_PROGRESS, "fe_progressBar");
		out.writeDivStart(null, "fe_progressBarBox");
		out.writeDivStart(componentRenderId + SUFFIX_PROGRESS_TEXT, "fe_progressBarText");
		out.writeEndElement();
		out.writeDivStart(componentRenderId + SUFFIX_PROGRESS_CONTENT, "fe_progressBarContent");
		out.writeEndElement();
		out.writeEndElement();
		out.writeScriptDiv(null, "cancelUpload(this)", "fe_upload_cancel_img");
		out.writeEndElement();
	}

	public boolean showPreview(DataContext dataContext)
	{
		return getBooleanParameter(PARAM_SHOW_PREVIEW, dataContext, false);
	}

	@Override
	public Binary createEmptyValue()
	{
		return null;
	}

	@Override
	protected String getFirstFieldId(String componentId)
	{
		// Reads alternative-name from the fixed parameters rather than the data context, and names
		// the text input only when that parameter is set.
		return getFixParameters().getBooleanParameter(PARAM_ALTERNATIVE_NAME, false) ? componentId + NAME_FIELD : null;
	}

	@Override
	protected Binary handleAction(String action, FieldInfo fieldInfo, Binary outputValue, HttpServletRequest request, HttpServletResponse response) throws IOException, XMLStreamException
	{
		if ("cancelUpload".equals(action))
		{
			// Cancelling goes through the controller of the field's form and leaves the value
			// null.
			UploadController controller = SubmissionServlet.getUploadController(fieldInfo.getFormId());
			controller.cancelUpload(fieldInfo);
			return null;
		}
		else
			return super.handleAction(action, fieldInfo, outputValue, request, response);
	}

	@Override
	protected void writeDownloadData(Binary outputValue, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		DownloadRenderer.writeDownload(request, response, outputValue);
	}

	@Override
	public Binary setSubmittedField(Binary binary, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request) throws ValidatorException
	{
		// Detection only runs for a FileItemBinary with a non-blank detect-mime-type parameter;
		// anything else is returned unchanged.
		if (binary instanceof FileItemBinary)
		{
			String mimeDetection = getStringParameter(PARAM_DETECT_MIME_TYPE, context.getDataContext());
			if (!Strings.isWhite(mimeDetection))
			{
				boolean deleteFile = false;
				File binaryFile = ((FileItemBinary) binary).getTempFile();
				// Without a temp file, the content is copied into a new one that is deleted after
				// detection; if copying fails, the binary keeps its browser content type.
				if (binaryFile == null)
				{
					try
					{
						File tempFile = File.createTempFile("binary_mime_", ".tmp");
						tempFile.deleteOnExit();
						FileOutputStream out = new FileOutputStream(tempFile);
						Streams.copyAndClose(binary.getInputStream(), out);
						binaryFile = tempFile;
						deleteFile = true;
					}
					catch (IOException e)
					{
						logger.error("could not create tmp file for mime detection", e);
						return binary;
					}
				}

				String mimeType = null;
				try
				{
					// The lowercased, trimmed comma list is tried in order until a method gives
					// something other than null or application/x-unknown-mime-type. For
					// "activation, mime-util", mime-util runs only when activation yields nothing
					// usable; "full" and "magic" each try mime-util, then activation.
					for (String detection : Strings.split(mimeDetection.toLowerCase(), ',', Strings.TRIM_PARSER))
					{
						if (MIME_TYPE_FULL.equals(detection) || MIME_TYPE_MAGIC.equals(detection))
						{
							mimeType = getMimeByMimeUtils(binary, binaryFile);
							if (mimeType == null)
								mimeType = MimeType.getMimeTypeByActivationOrURL(binaryFile);
						}
						else if (MIME_TYPE_ACTIVATION.equals(detection))
							mimeType = MimeType.getMimeTypeByActivationOrURL(binaryFile);
						else if (MIME_TYPE_MIME_UTIL.equals(detection))
							mimeType = getMimeByMimeUtils(binary, binaryFile);
						else
							logger.error("invalid value for parameter detect-mime-type: " + mimeDetection);

						if (mimeType != null && !mimeType.equals("application/x-unknown-mime-type"))
							break;
					}
				}
				finally
				{
					// Done in finally so the copied temp file is removed even if a detection
					// method throws.
					if (deleteFile)
						binaryFile.delete();
				}

				// With no usable result, the content type sent by the browser is kept.
				if (mimeType == null || mimeType.equals("application/x-unknown-mime-type"))
				{
					if (logger.isInfoEnabled())
						logger.info("could not detect mimetype, keep browser mimetype: " + binary.getContentType());
				}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug("set detected mimetype: " + mimeType);
					binary.setContentType(mimeType);
				}
			}
		}
		return binary;
	}

	private static String getMimeByMimeUtils(Binary binary, File binaryFile)
	{
		// Passes both the file and the binary's own name to the mime-util lookup.
		return MimeType.getMimeTypeByMimeUtil(binaryFile, binary.getName());
	}
}
