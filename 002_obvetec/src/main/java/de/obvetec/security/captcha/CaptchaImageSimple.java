/*
 * Renders text into a captcha image in the same way as the example renderer, with two differences:
 * each letter's colour is picked from three dark shades, and three thin XOR lines are drawn at
 * random heights instead of fixed bars. Background boxes and per-letter rotation use the inherited
 * size and angle helpers. All steps share one Graphics2D whose state carries from step to step.
 */
package de.obvetec.security.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class CaptchaImageSimple extends AbstractCaptchaImage implements CaptchaImage {

    private static final Color[] RANDOM_BG_COLORS = {
     Color.RED, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.YELLOW,};
    private static final Color[] RANDOM_FG_COLORS = {Color.BLACK, Color.BLUE, Color.DARK_GRAY};

    public BufferedImage renderImage(final String passwd) {
        // The width is 32 pixels per character; passwd must be non-empty because BufferedImage
        // rejects a width of 0.
        final int MAX_X = getLetterWidth() * passwd.length();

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
        g2d.setColor(Color.BLACK);

        g2d.drawRect(0, 0, MAX_X - 1, getMaxHeight() - 1);

        AffineTransform affineTransform = new AffineTransform();
        for (int i = 0; i < passwd.length(); i++) {
            double angle = getRandomAngel();
            // Rotates about the centre of letter i's cell at mid-height. The matching negative
            // rotation below returns the transform to identity, and that identity is what the
            // single setTransform after the loop installs for the lines.
            affineTransform.rotate(angle, getLetterWidth() * i + getLetterWidth() / 2, getMaxHeight() / 2);
            g2d.setTransform(affineTransform);
            setRandomFont(g2d);
            setRandomFGColor(g2d);
            g2d.drawString(passwd.substring(i, i + 1), i * getLetterWidth() + 3, 28 + (int) (Math.random() * 6));
            affineTransform.rotate(-angle, getLetterWidth() * i + getLetterWidth() / 2, getMaxHeight() / 2);
        }
        g2d.setTransform(affineTransform);

        // Draw the grid
        for (int i = 0; i < getDrawLines(); i++) {
            // XOR against red with a random paint colour recolours the pixels a line crosses
            // rather than hiding them; each 4-pixel line's y lies in 0 to 39.
            g2d.setXORMode(Color.RED);
            setRandomBGColor(g2d);
            g2d.setStroke(new BasicStroke(4.0f));
            int y1 = (int) (Math.random() * getMaxHeight());
            g2d.drawLine(0, y1, MAX_X, y1);
        }

        return outImage;
    }

    private void drawBoxes(Graphics2D g2d, double MAX_X) {
        setRandomBGColor(g2d);
        g2d.fillRect(getRandomX(MAX_X), getRandomY(), getRandomX(MAX_X), getRandomY());
    }

    private void setRandomFont(Graphics2D g2d) {
        g2d.setFont(new Font("dialog", Font.BOLD, getLetterWidth()));
    }

    private void setRandomFGColor(Graphics2D g2d) {
        int id = (int) (Math.random() * RANDOM_FG_COLORS.length);
        g2d.setColor(RANDOM_FG_COLORS[id]);
    }

    private void setRandomBGColor(Graphics2D g2d) {
        int id = (int) (Math.random() * RANDOM_BG_COLORS.length);
        g2d.setColor(RANDOM_BG_COLORS[id]);
    }
}
