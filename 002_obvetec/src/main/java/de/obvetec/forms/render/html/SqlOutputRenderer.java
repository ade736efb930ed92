/*
 * Readonly renderer that runs the "sql" parameter as a query with the component value as its
 * single bind parameter and writes each returned column value as one text line, optionally
 * prefixed by its label. The DataSource is resolved from the renderer's parameters on first use
 * and then kept on the instance, while a connection is opened and closed for each render. Any
 * failure replaces the output with the exception message instead of failing the render.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionRuntimeException;
import de.obvetec.forms.connector.DataSourceHelper;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.Strings;
import de.obvetec.util.jdbc.DBHelper;
import de.obvetec.util.xml.XHTMLWriter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class SqlOutputRenderer extends HtmlComponentRenderer<Object>
	implements ReadonlyRenderer {

    private final static Logger logger = Logger.getLogger(SqlOutputRenderer.class);

    public static final String PARAM_SQL = "sql";

    public static final String PARAM_SHOW_LABLES = "show-labels";
    
    private DataSource datasource = null;
    
    @Override
	protected void renderFields(String componentRenderId, Object outputValue, boolean readonly, Locale locale,
			ComponentContext context, XHTMLWriter out)
			throws XMLStreamException, RendererException {

    	DataContext dataContext = context.getDataContext();
    	// Parameters are read against the current data context on every render; labels are off
    	// unless show-labels is set.
    	String sql = getStringParameter(PARAM_SQL, dataContext);
    	boolean showLabels = getBooleanParameter(PARAM_SHOW_LABLES, dataContext, false);
    	
    	Connection connection = null;
    	String[] textBlock;
    	try {
			connection = getConnection(context.getDataContext());
			List<DBHelper.ColumnValue> values = DBHelper.executeQuery(connection, sql, new Object[] { outputValue });
			if (values == null) {
				textBlock = null;
			} else {
				textBlock = new String[values.size()];
				for (int i = 0; i < values.size(); i++) {
					DBHelper.ColumnValue columnValue = values.get(i);
					if (showLabels) {
						// With labels on, a column labelled "NAME" holding "Smith" becomes "NAME:
						// Smith"; values go through Strings.toString with "" as the fallback.
						textBlock[i] = columnValue.getLabel() + ": " + Strings.toString(columnValue.getValue(), "");
					} else {
						textBlock[i] = Strings.toString(columnValue.getValue(), "");
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any exception, including a failed connection, becomes a single line holding its
			// message.
			textBlock = new String[] { e.getMessage() };
		} finally {
			closeConnectionSafe(connection);
		}

		out.writeTextLines(textBlock);
	}

	/**
	 * Logs a failure to close instead of throwing, so an exception from the finally block cannot
	 * replace the render result.
	 */
	private void closeConnectionSafe(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
    protected Connection getConnection(DataContext dataContext) throws SQLException, DefinitionRuntimeException {
        return getDataSource(dataContext).getConnection();
    }
    
    protected void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }
    
    /**
     * Resolved once per renderer instance; later renders reuse it even when called with a
     * different data context.
     */
    private DataSource getDataSource(DataContext dataContext) throws DefinitionRuntimeException {
        if (datasource == null) {
            datasource = DataSourceHelper.getDataSourceFromParameters(this, dataContext);
        }
        return datasource;
    }
}
