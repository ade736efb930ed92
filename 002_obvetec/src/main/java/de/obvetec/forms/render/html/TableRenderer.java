/*
 * Renders a repeat as an HTML table: a header row with one labelled cell per visible component
 * definition, then one table row per repeat row, each cell holding the rendered component. Header
 * and row cells count columns only over definitions that are not always hidden, so their
 * fe_table_column_N classes line up and getColumnCount yields the same number. Empty header cells
 * are written when isRenderDeleteRowLeft or isRenderDeleteRowRight is true, at the positions where
 * each row calls the delete-button helpers. Rows take their groups from the repeat and render
 * components through HtmlFormRenderer.renderComponent.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.RepeatDefinition;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.html.presenter.HtmlPresenter;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Iterator;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Renders a repeat as a table.
 */
public class TableRenderer extends AbstractRepeatRenderer {

  private static final Logger logger = Logger.getLogger(TableRenderer.class);
  
  
  public static final String PARAM_FOLDABLE = "foldable";
  public static final String PARAM_DELETE_ROW_BUTTON = "delete-row-button";
  public static final String PARAM_APPEND_ROW_BUTTON = "append-row-button";
  public static final String PARAM_DISABLE_HEADER_BUTTONS = "disable-header-buttons";

  @Override
  protected void renderRepeatHead(
          final Repeat repeat,
          final boolean readonly,
          final Locale locale,
          final XHTMLWriter out) throws XMLStreamException {

    // get component collection of cRepeat definition
    //
    final RepeatDefinition repeatDef
            = (RepeatDefinition) repeat.getContext().getComponentDefinition();

    // create TABLE header
    //
    out.writeStartElement("tr", null, new String[]{ "fe_repeat_table_head" });
    if (isRenderDeleteRowLeft()) {
      out.writeEmptyElement("th");
    }

    final Iterator<ComponentDefinition> defIterator
            = repeatDef.componentIterator();
    // Counts only visible definitions, so hidden ones leave no gap in the class numbers:
    // definitions A, hidden B and C give fe_table_column_0 and fe_table_column_1.
    int column = 0;

    // render the label of all components in components list
    //
    while (defIterator.hasNext()) {
      final ComponentDefinition cDef = defIterator.next();

      if (!cDef.isAlwaysHidden()) {
        final boolean required = cDef.isRequired();
        // The whole class list is one string, e.g. "fe_table_column_2 fe_cattr_required
        // fe_cattr_readonly" for a required component in the third visible column in readonly
        // mode.
        out.writeStartElement("th", null,
                new String[]{"fe_table_column_" + (column++)
            + (required ? " fe_cattr_required" : "")
            + (readonly ? " fe_cattr_readonly" : "")});

        final String componentId = cDef.getLocalName();
        final String[] hint = cDef.getInfo(locale);

        out.writeStartElement("span", null, new String[] { "fe_label" });
        // Info attributes go on the label span itself, while the icon, info element and
        // required-suffix elements are written after the span but still inside the header cell.
        writeInfoLabelAttribute(componentId, hint, cDef, out);
        // check if we have custom label-presenter
        final HtmlPresenter labelPresenter = cDef.getLabelPresenter(RenderType.HTML);
        // A label presenter, when one is defined for HTML, replaces the plain label text
        // completely.
        if (labelPresenter != null) {
          labelPresenter.writeHtml(repeat.getFormContext(), cDef, locale, out);
        } else {
          out.writeTextLines(cDef.getLabel(locale));
        }
        out.writeEndElement();

        writeInfoLabelIcon(componentId, hint, cDef, out);
        writeInfoElement(hint, componentId, out);
        renderRequiredLabelSuffixElements(out);

        out.writeEndElement();
      }
    } // End of while

    if (isRenderDeleteRowRight()) {
      out.writeEmptyElement("th");
    }

    out.writeEndElement(); // END HEAD
  }

  @Override
  protected void renderRepeatContent(
          final Repeat repeat,
          final boolean readonly,
          final Locale locale,
          final XHTMLWriter out)
          throws XMLStreamException, RendererException {
    // get component collection of cRepeat definition
    //
    final RepeatDefinition repeatDef
            = (RepeatDefinition) repeat.getContext().getComponentDefinition();
    final int min = repeat.getMinRowCount();

    // render at least min rows
    //
    for (int i = 0; i < min; ++i) {
      final Group group = repeat.getOrCreateRow(i).getValue();

      renderRow(group, repeatDef,
              readonly ? "fe_repeat_row_" + i : null,
              readonly, locale, out);
    }
  }

  @Override
  public void renderRow(final Group group,
          final RepeatDefinition repeatDef,
          final String rowClass,
          final boolean readonly,
          final Locale locale,
          final XHTMLWriter out) throws XMLStreamException, RendererException {
    final String rowGroupId = group.getContext().getComponentId();

    if (logger.isInfoEnabled()) {
      logger.info("renderTableRow " + group.getContext().getComponent().getLocalName()
              + " " + rowGroupId);
    }

    out.writeStartElement("tr");
    // The row id is the row group's component id with a ":container" suffix, e.g. group id r1
    // gives r1:container.
    out.writeAttribute("id", rowGroupId + ":container");
    out.writeClassAttribute(new String[] { "fe_repeat_table_row", rowClass });
    out.writeAttribute("onclick", "selectRow(event, this);");

    // The left and right delete-button calls bracket the data cells in the same order as the empty
    // header cells in renderRepeatHead.
    renderDeleteButtonIfLeft(readonly, locale, out);
    renderComponentsInRow(repeatDef.componentIterator(), group, out);
    renderDeleteButtonIfRight(readonly, locale, out);

    out.writeEndElement();
  }

  private static void renderComponentsInRow(
          final Iterator<ComponentDefinition> definitions,
          final AbstractContainer<String, FormComponent> container,
          final XHTMLWriter out)
          throws RendererException, XMLStreamException {

    int column = 0;

    while (definitions.hasNext()) {
      final ComponentDefinition cDef = definitions.next();

      // Uses the same visibility test and counter as renderRepeatHead, so each td class matches
      // its header cell.
      if (!cDef.isAlwaysHidden()) {
        out.writeStartElement("td");
        out.writeClassAttribute(new String[] {
                "fe_table_column_" + column++
        });

        // Each component is looked up in the row container by its definition's local name.
        final FormComponent component
                = container.getComponent(cDef.getLocalName());
        HtmlFormRenderer.renderComponent(component, false, out);
        out.writeEndElement();
      }
    }
  }

  /** Returns the column count without always hidden columns.
   * 
   * @param repeatDef the repeat definition
   * 
   * @return the number of visible columns
   */
  public int getColumnCount(RepeatDefinition repeatDef) {
    int columnCount = 0;

    final Iterator<ComponentDefinition> defIterator = repeatDef.componentIterator();
    while (defIterator.hasNext()) {
      ComponentDefinition cDef = defIterator.next();
      if (!cDef.isAlwaysHidden()) ++columnCount;
    }

    return columnCount;
  }

  @Override
  String getTableClass() {
    return "fe_repeat_row_table";
  }
}
