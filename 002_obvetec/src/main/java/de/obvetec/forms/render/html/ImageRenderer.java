package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.FileReferencingBinary;
import de.obvetec.util.Base64;
import de.obvetec.util.Codecs;
import de.obvetec.util.Numbers;
import de.obvetec.util.Streams;
import de.obvetec.util.imaging.Dimension;
import de.obvetec.util.imaging.ImageManipulationFactory;
import de.obvetec.util.imaging.ImageManipulationParameter;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * ImageRenderer can be used to render images referenced by Binary, caching is implemented by this renderer.
 * 
 */
public class ImageRenderer extends HtmlComponentRenderer<Binary> implements ReadonlyRenderer {

	private static final Logger logger = Logger.getLogger(ImageRenderer.class);

	/**
	 * Used as the only manipulation passed to processImage in scaleImage.
	 */
	private static final ImageManipulationParameter ACTION_THUMBNAIL = new ImageManipulationParameter(301);

	/** static thumbnail parameters */
	public static final String PARAM_MAX_WIDTH = "max-width";

	public static final String PARAM_MAX_HEIGHT = "max-height";

	public static final String PARAM_SCALE_QUALITY = "scale-quality";

	/** values for 'scale-quality' */
	public static final String PARAM_SCALE_QUALITY_DEFAULT = "default";

	public static final String PARAM_SCALE_QUALITY_SMOOTH = "smooth";

	public static final String PARAM_SCALE_QUALITY_FAST = "fast";

	@Override
	protected void renderFields(final String componentRenderId, final Binary binary, final boolean readonly,
			final Locale locale, final ComponentContext context, final XHTMLWriter out) throws XMLStreamException,
			RendererException {
		// A null or empty binary renders nothing at all.
		if (binary == null || binary.isEmpty()) {
			// XXX image placeholder
			return;
		}

		final DataContext dataContext = context.getDataContext();

		// With neither parameter set both are 0, and scaleImage then declines to scale (it returns
		// false when width and height are both <= 0).
		Dimension maxDimension = getMaxDimensionParameters(0, 0, dataContext);
		int thumbnailScaleQuality = getScaleQuality(this, dataContext);

		renderImage(binary, componentRenderId, maxDimension, thumbnailScaleQuality, out, false);
	}

	protected final Dimension getMaxDimensionParameters(final int defaultWidth, final int defaultHeight,
			final DataContext dataContext) {
		final int maxWidth = getIntParameter(PARAM_MAX_WIDTH, dataContext, defaultWidth);
		final int maxHeight = getIntParameter(PARAM_MAX_HEIGHT, dataContext, defaultHeight);
		return new Dimension(maxWidth, maxHeight);
	}

	/**
	 * Maps "fast" to 2 and "smooth" to 1. A null, "default" or unknown value gives 0, which
	 * renderImage leaves out of the URL.
	 */
	static int getScaleQuality(DynamicParameters parameterConfiguration, DataContext dataContext) {
		int thumbnailScaleQuality = 0;
		String qualityParam = parameterConfiguration.getStringParameter(PARAM_SCALE_QUALITY, dataContext);
		if (qualityParam != null) {
			if (PARAM_SCALE_QUALITY_FAST.equals(qualityParam)) {
				thumbnailScaleQuality = 2;
			} else if (PARAM_SCALE_QUALITY_SMOOTH.equals(qualityParam)) {
				thumbnailScaleQuality = 1;
			} // else: default (0)
		}
		return thumbnailScaleQuality;
	}

	/**
	 * Returns true only when an img tag was written. Non-image binaries render nothing, and any
	 * exception while reading dimensions or writing is logged and yields false.
	 */
	static boolean renderImage(final Binary binary, String componentRenderId, Dimension maxDimension,
			int thumbnailScaleQuality, final XHTMLWriter out, boolean withDownloadLink) {
		// the builtin ImageIO may not be able to handle invalid image content. Thus, test the binary type first.
		boolean renderedImage = false;

		if (binary.isImageType()) {

			int tagHeight = maxDimension.getHeight();
			try {
				ImageManipulationFactory.FactoryImage fImage = null;
				// A referenced file is preferred; the binary's stream is the fallback when there
				// is no file or it is null.
				if (binary instanceof FileReferencingBinary) {
					File binaryFile = ((FileReferencingBinary) binary).getReferencedFile();
					if (binaryFile != null) {
						fImage = new ImageManipulationFactory.FactoryImage(binaryFile);
					}
				}
				if (fImage == null) {
					fImage = new ImageManipulationFactory.FactoryImage(binary.getInputStream(), (int) binary.getSize());
				}
				Dimension imgDimension;
				// dispose() runs in finally so the factory image is released even when reading the
				// dimension throws.
				try {
					imgDimension = fImage.getDimension();
				} finally {
					fImage.dispose();
				}

				// The image already fits, so 0x0 goes into the URL and no scaling is requested.
				// The tag height then comes from the real image instead of the maximum.
				if (ImageManipulationFactory.keepDimensions(imgDimension, maxDimension, false)) {
					maxDimension = Dimension.EMPTY; // was used; resizing should not be needed
					tagHeight = imgDimension.getHeight(); // adjust height
				}

				String name = binary.getName(); // => content-disposition
				String imgUrl = getDownloadBaseUrl(componentRenderId) + "&name="
						+ (name != null ? URLEncoder.encode(name, "UTF-8") : name) + "&size=" + binary.getSize();
				if (withDownloadLink) {
					out.writeLinkStart(imgUrl, "_blank");
				}
				// qual is only added when nonzero; without it scaleImage reads the quality as 1.
				out.writeImg(imgUrl + "&width=" + maxDimension.getWidth() + "&height=" + maxDimension.getHeight()
						+ (thumbnailScaleQuality != 0 ? "&qual=" + thumbnailScaleQuality : ""), name, tagHeight);
				if (name != null) {
					out.writeTitleAttribute(name);
				}
				// The link element is closed only if it was opened above.
				if (withDownloadLink) {
					out.writeEndElement();
				}

				renderedImage = true;

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return renderedImage;
	}

	@Override
	protected String getFirstFieldId(final String componentId) {
		return null;
	}

	@Override
	protected void writeDownloadData(final Binary outputValue, final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		DownloadRenderer.writeDownload(request, response, outputValue);
	}

	/**
	 * Returns false without writing when both dimensions are <= 0. A NoClassDefFoundError yields
	 * false only when the request has onerror=original; otherwise it is rethrown.
	 */
	protected static boolean scaleImage(final Binary binary, final HttpServletRequest request,
			final HttpServletResponse response, int width, int height) throws IOException {
		if (width <= 0 && height <= 0) {
			return false; // error case
		}
		final int interpolation = Numbers.parseInt(request.getParameter("qual"), 1);
		boolean renderException = false;

		try {
			// set response stream
			response.setContentType("image/jpeg");
			response.setHeader("Content-Description", "File Transfer");
			response.setHeader("Content-Disposition", "attachment; fileName=\"" + binary.getName() + "\"");

			// get output stream
			final ServletOutputStream responseStream = response.getOutputStream();

			// (a) check cache for a thumbnail for the requested dimension
			final File cacheFile = getThumbnailCacheFile(binary, width, height);
			// A cached thumbnail is streamed directly and its length is sent as Content-length.
			if (cacheFile.exists()) {
				// (b) if exists write the contents of the cached file to the output stream
				response.setHeader("Content-length", Long.toString(cacheFile.length()));
				// FileInputStream will be closed by copyAndClose()
				Streams.copyAndClose(new FileInputStream(cacheFile), responseStream);
			} else {
				// (c) if not exists create a thumbnail and place it in the cache
				// a temporary file is used for thumbnail creation
				final File tmpCacheFile = File.createTempFile("thumb", null);
				// just in case: delete temporary file on exit
				tmpCacheFile.deleteOnExit();

				// create distribution output stream for both streams (temp, response)
				final Streams.DistributionOutputStream splitStream = Streams
						.getDistributionOutputStream(new OutputStream[] {
								Streams.getAsyncOutputStream(new FileOutputStream(tmpCacheFile)),
								Streams.getAsyncOutputStream(responseStream) });

				// create image factory for image manipulation
				final ImageManipulationFactory imf = new ImageManipulationFactory(width, height, interpolation);

				// Output goes both to the response and to a temp file. The temp file becomes the
				// cache entry only if neither processing nor either stream failed.
				try {
					imf.processImage(binary.getInputStream(), splitStream,
							new ImageManipulationParameter[] { ACTION_THUMBNAIL });
				} catch (Exception e) {
					logger.error(e.getMessage(), e); // image manipulation failed
					renderException = true;
				} finally {
					// Closed before errorOccured is checked, so both async streams have finished
					// writing.
					splitStream.close();
				}

				// if anything went wrong
				if (renderException || splitStream.errorOccured(0, true)) {
					// delete the temporary file
					tmpCacheFile.delete();
				} else {
					// place it in cache
					// check that the parent exists
					final File parentDir = cacheFile.getParentFile();
					// If the parent exists but is not a directory, the thumbnail is not cached and
					// the temp file stays until JVM exit.
					if (parentDir.exists()) {
						if (!parentDir.isDirectory()) {
							logger.warn(parentDir + " is not a directory");
							// Note: tmpCacheFile will be deleted on exit. If now the case occurs sometimes, that the
							// same thumbnail should be created multiple times (performance), deleteOnExit should be
							// removed.
						}
					} else {
						// create the parent
						parentDir.mkdirs();

					}
					// is a directory now?
					if (parentDir.isDirectory()) {
						// move the temporary file to cache - hope it's the same file system
						if (tmpCacheFile.renameTo(cacheFile)) {
							// The cache entry is removed at JVM exit, so the cache only lasts for
							// the process lifetime.
							cacheFile.deleteOnExit(); // FIXME (= skip if cache will be used persistently)
						}
					}
				}
			}

			return true;
		} catch (NoClassDefFoundError err) { // e.g. missing awt library
			logger.error(err.getMessage(), err); // image manipulation failed
			final String modeWhenError = request.getParameter("onerror");
			if ("original".equals(modeWhenError)) {
				return false;
			} else {
				throw err;
			}
		}
	}

	/**
	 * Path layout is thumbnails/<name>/<size>_<hash>/<width>_<height>/<name>. For example, "a.png"
	 * of 500 bytes at 100x80 gives thumbnails/a.png/500_<hash>/100_80/a.png.
	 */
	private static File getThumbnailCacheFile(final Binary binary, int width, int height) {
		File cacheDir = EngineProperties.getInstance().getCacheDirectory();
		cacheDir = new File(cacheDir, "thumbnails");

		final String binName = getCacheFileName(binary.getName());
		cacheDir = new File(cacheDir, binName);

		String hash;
		try {
			// The content hash separates binaries that share a name and size. If reading fails,
			// "_" is used, so such binaries share one path.
			hash = Base64.encodeBytes(Codecs.calculateMD5(binary.getInputStream(), 1000L));
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			hash = "_";
		}
		cacheDir = new File(cacheDir, binary.getSize() + "_" + hash);
		cacheDir = new File(cacheDir, width + "_" + height);
		return new File(cacheDir, binName);
	}

	/**
	 * Only the last path segment is kept, e.g. "dir/../a.png" becomes "a.png". An empty result,
	 * "." or ".." becomes "_".
	 */
	private static String getCacheFileName(final String name) {
		final String fileName = name == null ? "" : new File(name).getName();
		if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
			return "_";
		}
		return fileName;
	}

}
