/*
 * Builds link URLs by substituting the option value and the field value's string form into a fixed
 * pattern, with an optional fixed link target.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.util.Strings;

public class PatternLinkPresenter extends LinkFieldPresenter {

  public static final String PLACEHOLDER_OPTION_VALUE = "{option_value}";

  public static final String PLACEHOLDER_FIELD_VALUE = "{field_value}";

  private final String pattern;

  private final String target;

  public PatternLinkPresenter(String pattern) {
    this(pattern, null);
  }

  public PatternLinkPresenter(String pattern, String target) {
    this.pattern = pattern;
    this.target = target;
  }

  @Override
  protected String getUrl(String optionValue, Object fieldValue, ComponentContext context) {
    // For example, the pattern "/item?opt={option_value}&id={field_value}" with option "x" and
    // field value 7 gives "/item?opt=x&id=7".
    String url = Strings.replace(pattern, PLACEHOLDER_OPTION_VALUE, optionValue);
    return Strings.replace(url, PLACEHOLDER_FIELD_VALUE, Strings.toString(fieldValue));
  }

  @Override
  protected String getTarget(String optionValue, Object fieldValue) {
    return target;
  }

}
