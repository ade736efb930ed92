package de.obvetec.util;

/**
 * A color of red, green and blue channels (0-255); each channel may be unset (null).
 */
public class RGBColor {

	private Integer red;
	private Integer green;
	private Integer blue;

	public RGBColor() {
	}

	public Integer getRed() {
		return red;
	}

	public void setRed(Integer red) {
		this.red = red;
	}

	public Integer getGreen() {
		return green;
	}

	public void setGreen(Integer green) {
		this.green = green;
	}

	public Integer getBlue() {
		return blue;
	}

	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	/**
	 * @return true if no channel is set
	 */
	public boolean isEmpty() {
		return red == null && green == null && blue == null;
	}

	/**
	 * @return "#rrggbb" in lower case hex digits, or null unless all channels are set
	 */
	public String toHexString() {
		if (red == null || green == null || blue == null) {
			return null;
		}
		return String.format("#%02x%02x%02x", red, green, blue);
	}

	@Override
	public String toString() {
		return "RGBColor[" + red + ", " + green + ", " + blue + "]";
	}
}
