/*
 * Lists the names of all tables reported by the connection's database metadata, across every
 * catalog and schema, in the order the driver returns them.
 */
package de.obvetec.forms.data.sql;

import de.obvetec.forms.DataContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseTablesCalculator extends AbstractSqlMetaDataCalculator<List<String>>
{

    /**
     * Limits getTables to entries of type TABLE, so views and other object types are left out.
     */
    private static final String[] TYPES = new String[] { "TABLE" };

    @Override
    protected List<String> getValuesFromMetaData(DatabaseMetaData databaseMetaData, DataContext dataContext) throws SQLException
    {
        // Under JDBC metadata rules, a null catalog, schema or name pattern means no filtering on
        // that criterion.
        ResultSet set = databaseMetaData.getTables(null, null, null, TYPES);
        List<String> columnNames = new ArrayList<String>();
        try
        {
            while (set.next())
            {
                columnNames.add(set.getString("TABLE_NAME"));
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
