package de.obvetec.util.imaging;

/**
 * An immutable width and height in pixels; 0 as a maximum means "not set".
 */
public class Dimension {

	/** the dimension 0 x 0 */
	public static final Dimension EMPTY = new Dimension(0, 0);

	private final int width;

	private final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
