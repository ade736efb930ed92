package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Binary;
import de.obvetec.util.Numbers;
import de.obvetec.util.imaging.Dimension;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

public class DownloadRenderer extends ImageRenderer {

	
	/**
	 * Optional. A maximum width in pixel for the rendered image.
	 * 
	 * @fe:optional;
	 * @fe:parameter-type: java.lang.Integer;
	 */
	public static final String PARAM_MAX_WIDTH = "max-width";

	/**
	 * Optional. A maximum height in pixel for the rendered image.
	 * 
	 * @fe:optional;
	 * @fe:parameter-type: java.lang.Integer;
	 */
	public static final String PARAM_MAX_HEIGHT = "max-height";

	/**
	 * Optional. The quality used for image scaling.
	 * 
	 * @fe:optional: 
	 * @fe:valid-values: default, smooth, fast;
	 * @fe:parameter-type: java.lang.String;
	 */
	public static final String PARAM_SCALE_QUALITY = "scale-quality";
	
	public static final String PARAM_SCALE_QUALITY_DEFAULT = "default";
	public static final String PARAM_SCALE_QUALITY_SMOOTH = "smooth";
	public static final String PARAM_SCALE_QUALITY_FAST = "fast";

	/**
	 * @fe:default-value: <code>true</code>;
	 */
	public static final String PARAM_RENDER_IMAGES = "render-images";



	@Override
	protected void renderFields(String componentRenderId, Binary outputValue, boolean readonly, Locale locale, 
			ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {
		
		DataContext dataContext = context.getDataContext();
		boolean renderImages = getBooleanParameter(PARAM_RENDER_IMAGES, dataContext, true); 
		
		Dimension maxDimension = renderImages ? getMaxDimensionParameters(100, 60, dataContext) : null;
		
		int quality = renderImages ? getScaleQuality(this, dataContext) : 0;
		
		renderBinaryDownload(outputValue, componentRenderId, maxDimension, quality, out);

	}

	static void renderBinaryDownload(Binary binary, String componentRenderId, 
			Dimension maxDimension, int thumbnailScaleQuality, XHTMLWriter out) throws XMLStreamException {
		
		if (binary == null || binary.isEmpty()) return;
		
		boolean imageRendered = false;
		if (maxDimension != null) {
			imageRendered = renderImage(binary, componentRenderId, maxDimension, thumbnailScaleQuality, out, true);
		}
		
		if (!imageRendered) {
			//render a download link
			out.writeLink(getDownloadBaseUrl(componentRenderId), "_blank", binary.getName());
		}
		
	}
	

	/**
	 * Writes an image binary as scaled image or any binary as attachment to the 
	 * servlet response stream.
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param binary the binary to be streamed
	 * @throws IOException an I/O error occured
	 */
	static void writeDownload(HttpServletRequest request, HttpServletResponse response, Binary binary) throws IOException {

		if (binary == null) return;
		
		boolean imageAttached = false;
		if (binary.isImageType()) {
			int width = Numbers.parseInt(request.getParameter("width"), 0);
			int height = Numbers.parseInt(request.getParameter("height"), 0);
			
			imageAttached = scaleImage(binary, request, response, width, height);
		}
		
		if (!imageAttached) {
			
			String contentType = binary.getContentType();
			if (contentType == null) contentType = "application/x-download";
			
			response.setContentType(contentType);
			response.setHeader("Content-Description", "File Transfer");
			response.setHeader("Content-Disposition", "attachment; fileName=\"" + binary.getName() + "\"");
			long size = binary.getSize();
			if (size > 0) {
				response.setContentLength((int) size);
			}
			
			binary.writeToStream(response.getOutputStream());
			
		}
		
	}
	
	



}
