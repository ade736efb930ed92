package de.obvetec.util.imaging;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads images with javax.imageio, applies manipulations such as scaling to a thumbnail and writes the result as
 * JPEG.
 */
public class ImageManipulationFactory {

	/** interpolation value for smooth scaling */
	private static final int INTERPOLATION_SMOOTH = 1;

	/** interpolation value for fast scaling */
	private static final int INTERPOLATION_FAST = 2;

	/** the maximum width, 0 for no limit */
	private final int width;

	/** the maximum height, 0 for no limit */
	private final int height;

	/** 0 default, 1 smooth, 2 fast */
	private final int interpolation;

	/**
	 * @param width the maximum width of a thumbnail, 0 for no limit
	 * @param height the maximum height of a thumbnail, 0 for no limit
	 * @param interpolation 0 default (bilinear), 1 smooth (bicubic), 2 fast (nearest neighbour)
	 */
	public ImageManipulationFactory(int width, int height, int interpolation) {
		this.width = width;
		this.height = height;
		this.interpolation = interpolation;
	}

	/**
	 * Tests whether an image can be shown unscaled within a maximum.
	 *
	 * @param image the image dimension
	 * @param max the maximum dimension; a bound of 0 or less is not checked
	 * @param enlarge true if images smaller than the maximum are to be enlarged up to a bound
	 * @return true if the image needs no scaling
	 */
	public static boolean keepDimensions(Dimension image, Dimension max, boolean enlarge) {
		boolean fitsWidth = max.getWidth() <= 0 || image.getWidth() <= max.getWidth();
		boolean fitsHeight = max.getHeight() <= 0 || image.getHeight() <= max.getHeight();
		if (!fitsWidth || !fitsHeight)
			return false;
		return !enlarge || image.getWidth() == max.getWidth() || image.getHeight() == max.getHeight();
	}

	/**
	 * Reads an image, applies the manipulations in order and writes the result as JPEG. The input stream is
	 * closed, the output stream is not.
	 *
	 * @param in the image data
	 * @param out receives the JPEG data
	 * @param actions the manipulations
	 * @throws IOException if the image cannot be read or written
	 */
	public void processImage(InputStream in, OutputStream out, ImageManipulationParameter[] actions) throws IOException {
		BufferedImage image;
		try {
			image = ImageIO.read(in);
		} finally {
			in.close();
		}
		if (image == null)
			throw new IOException("unsupported image format");
		for (ImageManipulationParameter action : actions) {
			if (action.getAction() != ImageManipulationParameter.ACTION_THUMBNAIL)
				throw new IllegalArgumentException("unknown image manipulation " + action.getAction());
			image = scale(image);
		}
		// JPEG has no alpha channel: draw onto an opaque RGB image with a white background
		if (image.getType() != BufferedImage.TYPE_INT_RGB)
			image = draw(image, image.getWidth(), image.getHeight());
		if (!ImageIO.write(image, "jpeg", out))
			throw new IOException("no JPEG writer available");
		out.flush();
	}

	/**
	 * Scales the image down to fit into width x height, keeping its proportions.
	 */
	private BufferedImage scale(BufferedImage image) {
		Dimension imageDim = new Dimension(image.getWidth(), image.getHeight());
		if (keepDimensions(imageDim, new Dimension(width, height), false))
			return image;
		double factor = 1;
		if (width > 0)
			factor = (double) width / image.getWidth();
		if (height > 0)
			factor = Math.min(factor, (double) height / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * factor));
		int h = Math.max(1, (int) Math.round(image.getHeight() * factor));
		return draw(image, w, h);
	}

	/**
	 * Draws the image onto a new opaque RGB image of the given size.
	 */
	private BufferedImage draw(BufferedImage image, int w, int h) {
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		try {
			Object hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
			if (interpolation == INTERPOLATION_SMOOTH)
				hint = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
			else if (interpolation == INTERPOLATION_FAST)
				hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g.drawImage(image, 0, 0, w, h, Color.WHITE, null);
		} finally {
			g.dispose();
		}
		return result;
	}

	/**
	 * An image opened for reading its properties without decoding the pixels. {@link #dispose()} releases it.
	 */
	public static class FactoryImage {

		private final ImageInputStream input;

		private final ImageReader reader;

		private final InputStream stream;

		private final Dimension dimension;

		/**
		 * @param file the image file
		 * @throws IOException if the file cannot be read or is no supported image
		 */
		public FactoryImage(File file) throws IOException {
			this(ImageIO.createImageInputStream(file), null);
		}

		/**
		 * @param in the image data, closed by {@link #dispose()}
		 * @param size the size of the data in bytes (not needed for reading)
		 * @throws IOException if the data cannot be read or is no supported image
		 */
		public FactoryImage(InputStream in, int size) throws IOException {
			this(ImageIO.createImageInputStream(in), in);
		}

		private FactoryImage(ImageInputStream input, InputStream stream) throws IOException {
			this.input = input;
			this.stream = stream;
			ImageReader imageReader = null;
			try {
				if (input == null)
					throw new IOException("image cannot be read");
				Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
				if (!readers.hasNext())
					throw new IOException("unsupported image format");
				imageReader = readers.next();
				imageReader.setInput(input, true, true);
				dimension = new Dimension(imageReader.getWidth(0), imageReader.getHeight(0));
			} catch (IOException e) {
				this.reader = imageReader;
				dispose();
				throw e;
			}
			this.reader = imageReader;
		}

		/**
		 * @return the width and height of the (first) image
		 */
		public Dimension getDimension() {
			return dimension;
		}

		/**
		 * Releases the reader and closes the streams.
		 */
		public void dispose() {
			if (reader != null)
				reader.dispose();
			try {
				if (input != null)
					input.close();
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
