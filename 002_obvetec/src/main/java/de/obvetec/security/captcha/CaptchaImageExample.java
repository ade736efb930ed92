/*
 * Renders text into a captcha image 32 pixels wide per character and 40 high. It paints a white
 * background, then random coloured boxes, then each character in black with its own random
 * rotation and vertical jitter, then three XOR bars across the middle. The steps share one
 * Graphics2D, so each relies on the colour, transform and paint mode left by the step before.
 */
package de.obvetec.security.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class CaptchaImageExample extends AbstractCaptchaImage implements CaptchaImage {

    private static final Color[] RANDOM_BG_COLORS = {
     Color.RED, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.YELLOW,};

    public BufferedImage renderImage(String passwd) {
        // Five characters give 160 pixels; an empty string gives width 0, which BufferedImage
        // rejects.
        int MAX_X = getLetterWidth() * passwd.length();

        // Create the image
        BufferedImage outImage = new BufferedImage(MAX_X, getMaxHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = outImage.createGraphics();

        // Background
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, MAX_X, getMaxHeight());

        // Draw some random boxes in the background
        for (int i = 0; i < getDrawBoxes(); i++) {
            drawBoxes(g2d, MAX_X);
        }

        // Draw the passwd
        g2d.setFont(new Font("dialog", Font.BOLD, getLetterWidth()));
        g2d.setColor(Color.BLACK);

        g2d.drawRect(0, 0, MAX_X - 1, getMaxHeight() - 1);

        AffineTransform affineTransform = new AffineTransform();
        for (int i = 0; i < passwd.length(); i++) {
            double angle = getRandomAngel();
            // Turns about the centre of cell i at mid-height, for example (80, 20) for i = 2, so
            // each letter rotates in place.
            affineTransform.rotate(angle, getLetterWidth() * i + getLetterWidth() / 2, getMaxHeight() / 2);
            g2d.setTransform(affineTransform);
            g2d.drawString(passwd.substring(i, i + 1), i * getLetterWidth() + 3, 28 + (int) (Math.random() * 6));
            // Undoing the same angle about the same point keeps the rotations from adding up
            // across letters.
            affineTransform.rotate(-angle, getLetterWidth() * i + getLetterWidth() / 2, getMaxHeight() / 2);
            g2d.setTransform(affineTransform);
        }

        // Draw the grid
        g2d.setXORMode(RANDOM_BG_COLORS[(int) (Math.random() * RANDOM_BG_COLORS.length)]);
        g2d.setStroke(new BasicStroke(10.0f));
        g2d.drawLine(0, getMaxHeight() / 2, MAX_X, getMaxHeight() / 2);
        g2d.setXORMode(RANDOM_BG_COLORS[(int) (Math.random() * RANDOM_BG_COLORS.length)]);
        g2d.drawLine(0, getMaxHeight() / 2 - 10, MAX_X, getMaxHeight() / 2 - 10);
        g2d.setXORMode(RANDOM_BG_COLORS[(int) (Math.random() * RANDOM_BG_COLORS.length)]);
        g2d.drawLine(0, getMaxHeight() / 2 + 10, MAX_X, getMaxHeight() / 2 + 10);

        return outImage;
    }

    private void drawBoxes(Graphics2D g2d, double MAX_X) {
        int id = (int) (Math.random() * RANDOM_BG_COLORS.length);
        g2d.setColor(RANDOM_BG_COLORS[id]);
        g2d.fillRect(getRandomX(MAX_X), getRandomY(), getRandomX(MAX_X), getRandomY());
    }
}
