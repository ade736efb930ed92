package de.obvetec.security.captcha;

/**
 * Shared sizing and random helpers for captcha renderers. Each letter gets a 32-pixel cell in a
 * 40-pixel-high image.
 */
public class AbstractCaptchaImage {

    /**
     * The width of a letter respectively a character in the password. The total image width depends
     * of the number of password characters.
     */
    private static final int LETTER_WIDTH = 32;

    /** This variable defines the rotation angel of a letter in the image. */
    private static final double SKEW = 0.5d;

    private static final int DRAW_LINES = 3;
    private static final int DRAW_BOXES = 300;
    private static final int MAX_Y = 40;

    protected final int getLetterWidth() {
        return LETTER_WIDTH;
    }

    /** This method returns the maximal rotation; angles lie in <code>[-SKEW, +SKEW]</code> */
    private double getSkew() {
        return SKEW; // lay in the interval: [-SKEW, +SKEW]
    }

    protected final int getDrawLines() {
        return DRAW_LINES;
    }

    protected final int getDrawBoxes() {
        return DRAW_BOXES;
    }

    /** This method returns the maximal image height. */
    protected final int getMaxHeight() {
        return MAX_Y;
    }

    /** This method returns a random rotation angle within the skew range. */
    protected final double getRandomAngel() {
        // A fair coin picks the sign, so the angle lies in [-SKEW, +SKEW], here [-0.5, 0.5]
        // radians.
        if (Math.random() * 2d > 1d) { // x*2 => [0.0;   2.0]...
            return (Math.random() * getSkew()); // => [0.0; +skew]
        }
        return (Math.random() * -getSkew()); // => [0.0; -skew]
    }

    /**
     * Returns a value in [0, maxWidth), truncated toward zero.
     */
    protected int getRandomX(double maxWidth) {
        return (int) (Math.random() * maxWidth);
    }

    protected int getRandomY() {
        return (int) (Math.random() * getMaxHeight());
    }
}
