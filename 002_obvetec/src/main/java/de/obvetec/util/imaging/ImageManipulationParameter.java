package de.obvetec.util.imaging;

/**
 * One manipulation step for {@link ImageManipulationFactory#processImage}, identified by its action code.
 */
public class ImageManipulationParameter {

	/** scale the image to fit into the factory's width and height, keeping its proportions */
	static final int ACTION_THUMBNAIL = 301;

	private final int action;

	/**
	 * @param action the action code, 301 for a thumbnail
	 */
	public ImageManipulationParameter(int action) {
		this.action = action;
	}

	int getAction() {
		return action;
	}
}
