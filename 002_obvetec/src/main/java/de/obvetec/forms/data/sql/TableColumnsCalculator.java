/*
 * Lists the column names of the table named by the table parameter, read from JDBC database
 * metadata in the order the driver reports them.
 */
package de.obvetec.forms.data.sql;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Strings;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TableColumnsCalculator extends AbstractSqlMetaDataCalculator<Iterable<String>>
{

    public static final String PARAM_TABLE = "table";

    @Override
    protected Iterable<String> getValuesFromMetaData(DatabaseMetaData databaseMetaData, DataContext dataContext) throws SQLException
    {
        // The name is passed to getColumns as a pattern, so under JDBC metadata rules _ and % in
        // it act as wildcards.
        String tableName = Strings.toString(getParameter(PARAM_TABLE, dataContext, null));
        // A null catalog, schema and column pattern leave those criteria unfiltered.
        ResultSet set = databaseMetaData.getColumns(null, null, tableName, null);
        List<String> columnNames = new ArrayList<String>();
        try
        {
            while (set.next())
            {
                columnNames.add(set.getString("COLUMN_NAME"));
            }
        }
        finally
        {
            // Closed in finally, so the result set is released even if reading a row fails.
            set.close();
        }
        return columnNames;
    }
}
