package de.obvetec.forms.render.html;


import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.security.captcha.CaptchaImage;
import de.obvetec.security.captcha.CaptchaImageExample;
import de.obvetec.security.captcha.CaptchaImageSimple;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Captcha renderer.
 * <p>
 * This component has no output field and
 * therefore no field value.</p>
 * 
 */
public class CaptchaRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer
{

  /** makes each image url unique */
  private int counter = 0;

  /** log4j category */
  private static final Logger logger = Logger.getLogger(CaptchaRenderer.class);

  protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
    ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {

    // Without a render id no download URL can be built, so nothing is written.
    if (Strings.isEmpty(componentRenderId))
    {
      return;
    }

    // The counter increases on every render, so each render gets a different URL and the browser
    // fetches a fresh image instead of a cached one.
    String imgUrl = getDownloadBaseUrl(componentRenderId) + "&h=" + (counter++);
    out.writeImg(imgUrl, "captcha");
  }

  /**
   * Writes download data to client. 
   * <p>
   * Has to be overwritten by subclasses, if the download feature is used.
   * Method may throw {@link IOException} if writing to client
   * fails.</p>
   * 
   * @param outputValue component outputValue
   * @param request http request
   * @param response http response
   */
  @Override
  protected void writeDownloadData(String outputValue, HttpServletRequest request, HttpServletResponse response) throws
    IOException
  {

    try
    {
      // The content type is set before any image bytes go to the output stream.
      response.setContentType("image/jpeg");

      // choose a captcha image processor
      Class[] processorClasses = new Class[]
      {
        CaptchaImageExample.class, CaptchaImageSimple.class
      };

      // One of the two processors is picked at random per request. Math.random() is below 1, so
      // the index is always 0 or 1. Each class needs a public no-argument constructor.
      CaptchaImage captchaImage = (CaptchaImage) processorClasses[(int) (Math.random() * processorClasses.length)].
        newInstance();

      // render captcha image
      BufferedImage bufferedImage = captchaImage.renderImage(outputValue);

      // send image to client
      javax.imageio.ImageIO.write(bufferedImage, "jpeg", response.getOutputStream());
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage(), ex);
      try
      {
        // Any failure answers 403. If the response is already committed, sendError itself throws,
        // and that is only logged.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
      } catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }

    }
  }

  @Override
  protected String getFirstFieldId(String componentId)
  {
    // The image offers no keyboard actions.
    return null; // no keyboard actions
  }
}
