package de.obvetec.security.captcha;

import java.awt.image.BufferedImage;

/**
 * Implementations size the image by the number of characters in passwd.
 */
public interface CaptchaImage {

    /** Renders the given characters into a randomly distorted image. */
    BufferedImage renderImage(String passwd);
}
