/*
 * Shows a component label as a rotated text image. writeHtml emits an img element pointing at the
 * definition's download URL, and writeDownloadData answers with a PNG rendered from the label
 * lines. Font name, size and style come from configuration parameters, which the setters write.
 * The font is built on first render and kept in a field, so parameter changes made afterwards do
 * not affect it.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.render.html.HtmlComponentRenderer;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

public class VerticalLabelPresenter extends ParameterConfiguration implements HtmlPresenter, HtmlDownloadPresenter {

  public static final String PARAM_FONT = "font";

  public static final String PARAM_FONT_SIZE = "font-size";

  public static final String PARAM_FONT_STYLE = "font-style";

  public static final String PARAM_ROTATE_ANGLE = "rotate-angle";

  public static final String PARAM_VALUE_STYLE_PLAIN = "plain";

  public static final String PARAM_VALUE_STYLE_BOLD = "bold";

  public static final String PARAM_VALUE_STYLE_ITALIC = "italic";

  private static final String CSS_VERTICAL_LABEL = "fe_vertical_label";

  /**
   * Minus ninety degrees in radians, used when no rotate-angle parameter is set.
   */
  private static final double DEFAULT_ROTATE_ANGEL = Math.PI / -2;

  private Font font;

  public void setFontName(String fontName) {
    setStringParameter(PARAM_FONT, fontName);
  }

  public void setFontSize(int fontSize) {
    setParameter(PARAM_FONT_SIZE, fontSize);
  }

  public void setFontStyle(String... fontStyles) {
    // Styles are stored comma-joined, matching the comma split in getFont.
    setStringParameter(PARAM_FONT_STYLE, Strings.toString(',', fontStyles));
  }

  public void writeHtml(FormContext formContext, ComponentDefinition cDef, Locale locale, XHTMLWriter out)
      throws XMLStreamException {
    String[] label = cDef.getLabel(locale);

    String imgScr = HtmlComponentRenderer.getDownloadBaseUrlForDefinition(cDef.getDefinitionId(formContext), "label");
    String labelStr = Strings.toString(' ', label);
    out.writeImg(imgScr, labelStr);
    out.writeClassAttribute(new String[]{CSS_VERTICAL_LABEL});
    out.writeTitleAttribute(labelStr);
  }

  public void writeDownloadData(ComponentDefinition cDefinition, Locale locale,
      HttpServletRequest request, HttpServletResponse response) throws IOException {
    String[] label = cDefinition.getLabel(locale);
    ServletOutputStream out = response.getOutputStream();
    response.setContentType("image/png");
    renderTextImage(out, label);
  }

  public void renderTextImage(OutputStream out, String... text) throws IOException {
    Font font = getFontCached();
    String paramRotateAngle = getParameter(PARAM_ROTATE_ANGLE);
    double rotateAngle;
    if (Strings.isEmpty(paramRotateAngle)) {
      rotateAngle = DEFAULT_ROTATE_ANGEL;
    } else {
      // The parameter is read in degrees and negated when converted to radians, so 90 gives the
      // same value as the default and 45 gives -π/4.
      rotateAngle = Numbers.parseDouble(paramRotateAngle, 90D) * Math.PI / -180D;
    }

    // estimate image size
    int origTextWidth = 0;
    TextLayout[] layouts = new TextLayout[text.length];
    for (int i = 0; i < text.length; i++) {
      TextLayout layout = new TextLayout(text[i], font, new FontRenderContext(null, true, false));
      int textWidth = new Double(layout.getBounds().getWidth()).intValue();
      if (textWidth > origTextWidth) {
        origTextWidth = textWidth;
      }
      layouts[i] = layout;
    }
    // Each line takes one font size of height, so two lines at size 12 make the unrotated box 24
    // high.
    int origTextHeight = font.getSize() * text.length;
    int rotatedWidth = origTextHeight;
    int rotatedHeight = origTextWidth;
    // Without the parameter, width and height are simply swapped for the quarter turn; otherwise
    // the rotated bounding box is built from the absolute sine and cosine. For a 100 by 24 box at
    // 45 degrees, both sides become (int)(70.7 + 17.0) = 87, which gives a 93 by 95 image after
    // the padding below.
    if (paramRotateAngle != null) {
      double cos = Math.abs(Math.cos(rotateAngle));
      double sin = Math.abs(Math.sin(rotateAngle));
      rotatedWidth = (int) ((origTextWidth * cos) + (origTextHeight * sin));
      rotatedHeight = (int) ((origTextWidth * sin) + (origTextHeight * cos));
    }
    int imageWidth = rotatedWidth + font.getSize() / 2;
    int imageHeight = rotatedHeight + 8;

    // render image
    BufferedImage img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D grafx = img.createGraphics();

    // Alpha zero makes the cleared background transparent in the ARGB image.
    Color bgColor = new Color(255, 255, 255, 0);
    Color color = Color.BLACK;

    grafx.setBackground(bgColor);
    grafx.clearRect(0, 0, imageWidth, imageHeight);
    grafx.setColor(color);
    // Moving to the image center, rotating, then shifting back by half the text box turns the text
    // about its own center.
    grafx.translate(rotatedWidth / 2, imageHeight / 2);
    grafx.rotate(rotateAngle);
    grafx.translate(-origTextWidth / 2, -origTextHeight / 2);

    for (int i = 0; i < text.length; i++) {
      TextLayout layout = layouts[i];
      // Line i is drawn with its baseline at (i + 1) times the font size, which stacks the lines
      // downward in text space.
      layout.draw(grafx, 0, (i + 1) * font.getSize());
    }
    // ImageIO.write returns false when no PNG writer is available, and that case becomes an
    // IOException.
    if (!ImageIO.write(img, "png", out)) {
      throw new IOException("No ImageWriter for writing PNGs found.");
    }
  }

  private Font getFontCached() {
    if (font == null) {
      font = getFont();
    }
    return font;
  }

  private Font getFont() {
    // The defaults are Helvetica, size 12 and bold; style names are lowercased and trimmed, and
    // names other than bold and italic add no style bits.
    String fontName = getParameter(PARAM_FONT, "Helvetica");
    int fontSize = getIntParameter(PARAM_FONT_SIZE, 12);
    List<String> styleNames = Strings.split(getParameter(PARAM_FONT_STYLE, PARAM_VALUE_STYLE_BOLD), ',',
        Strings.LOWERCASE_TRIM_PARSER);
    int style = 0;
    if (styleNames.contains(PARAM_VALUE_STYLE_BOLD)) {
      style |= Font.BOLD;
    }
    if (styleNames.contains(PARAM_VALUE_STYLE_ITALIC)) {
      style |= Font.ITALIC;
    }
    return new Font(fontName, style, fontSize);
  }

}
