/*
 * Maps a form's fields onto one row of a database table found by an id column, plus optional n:n
 * relation tables keyed by that id. Field values sit in valueMap, which is filled from the row on
 * first access, or starts empty when no id is known; relation fields are loaded from their
 * reference table only when first read. setValue and startSubmission prepare the map, and
 * submitValues(name) picks save or delete by the triggering element's local name. Saving submits
 * nested groups first through submitBottomUp, then inserts or updates the row and syncs the
 * relation rows. initByParameters must run before any database access, since the table, id column
 * and relations come from it.
 */
package de.obvetec.forms.connector;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.type.DefinedFields;
import de.obvetec.forms.type.FieldDefinition;
import de.obvetec.forms.type.FieldDefinitionImpl;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Subclasses supply only how a Connection is obtained and released; each database operation here
 * takes its own connection and hands it back through closeConnection.
 */
public abstract class SqlConnector extends StructuredConnector implements DefinedFields, NamedSubmission {
    private static final Logger logger = Logger.getLogger(SqlConnector.class);

    public static final String PARAM_TABLE = "table";
    public static final String PARAM_ID_COLUMN = "id-column";
    public static final String PARAM_SUBMIT_SAVE = "submit-save";
    public static final String PARAM_SUBMIT_DELETE = "submit-delete";

    public static final String PARAMGROUP_RELATION = "relation";
    public static final String PARAM_RELATION_TYPE = "type";
    public static final String PARAM_RELATION_REFTABLE = "ref-table";
    public static final String PARAM_RELATION_REFCOLUMN = "ref-column";

    /**
     * The only kind of relation; Relation accepts the config value "n:n" for it and rejects every
     * other type.
     */
    public static enum RelationType { NN }

    private String tableName;
    private String idColumn = "id";
    private String submitSave;
    private String submitDelete;

    /**
     * Null marks a new record: reads start from an empty map and submit inserts; otherwise the row
     * is selected and updated by this value. submit replaces it with the id it saved, so a second
     * save updates instead of inserting again.
     */
    private Object idValue = null;
    /**
     * Created lazily by the getter or setter path; keys are table column names or relation source
     * names, and relation entries hold Lists of referenced values.
     */
    private Map<String, Object> valueMap = null;
    /**
     * Stays null when no relation parameters are configured; every user checks for null before
     * reading it.
     */
    private Map<String, Relation> relations = null;


    public SqlConnector(Object idValue) {
        this.idValue = idValue;
    }


    @Override
    public void initByParameters(ParameterConfiguration connectorConfiguration) throws DefinitionException {
        // The base class reads its own parameters before the table-specific ones here.
        super.initByParameters(connectorConfiguration);
        this.tableName = connectorConfiguration.getParameter(PARAM_TABLE);
        this.idColumn = connectorConfiguration.getParameter(PARAM_ID_COLUMN, "id");
        this.submitSave = connectorConfiguration.getParameter(PARAM_SUBMIT_SAVE);
        this.submitDelete = connectorConfiguration.getParameter(PARAM_SUBMIT_DELETE);
        // Each entry key is the source column (field) name, and its value is the relation config
        // string that Relation parses.
        Map<String, Object> relations = connectorConfiguration.getParameters(PARAMGROUP_RELATION);
        parseRelations(relations);
    }

    private void parseRelations(Map<String, Object> relationConfigs) throws DefinitionException {
        // relation.<source_column> = type=<relation_type>;ref-table=<target_table>;ref-column=<target_column>
        if (relationConfigs.isEmpty()) return;
        this.relations = new HashMap<String, Relation>(relationConfigs.size());
        for (Map.Entry<String, Object> relationConfig : relationConfigs.entrySet()) {
            // A malformed config aborts initialization with the DefinitionException thrown by the
            // Relation constructor.
            Relation relation = new Relation((String) relationConfig.getValue());
            this.relations.put(relationConfig.getKey(), relation);
        }
    }


    public String getTableName() {
        return tableName;
    }


    public String getIdColumn() {
        return idColumn;
    }


    protected abstract Connection getConnection() throws SQLException;

    protected abstract void closeConnection(Connection connection) throws SQLException;


    /**
     * Lists one FieldDefinitionImpl per column that DatabaseMetaData reports for the table,
     * passing null catalog and schema so only the table name filters; SQLException becomes an
     * unchecked RuntimeException after the connection is released in finally.
     */
    public List<FieldDefinition> getFieldDefinitions() {
        try {
            Connection connection = getConnection();
            try {
                DatabaseMetaData databaseMetaData = connection.getMetaData();
                ResultSet set = databaseMetaData.getColumns(null, null, tableName, null);
                List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
                while (set.next()) {
                    String colName = set.getString("COLUMN_NAME");
                    fields.add(new FieldDefinitionImpl(colName));
                }
                return fields;
            } finally {
                closeConnection(connection);
            }
        } catch (SQLException se) {
            throw new RuntimeException("error while selecting table columns", se);
        }
    }


    /**
     * No nested groups exist here, so StructuredConnector logs a warning for any dotted name below
     * this connector and drops its value.
     */
    @Override
    public DataConnector getGroupConnector(String groupName) {
        return null;
    }


    /**
     * Reports zero rows for every repeat, so row arrays built from this count are empty.
     */
    @Override
    protected int getRepeatCount(String localName) {
        return 0;
    }


    @Override
    protected DataConnector getRepeatGroupConnector(String repeatName, int repeatIndex) {
        return null;
    }


    @Override
    protected Object getValue(String localName) {
        // The first read triggers the row select, or an empty map for a new record.
        Object value = getValueMapForGetter().get(localName);

        // Relation values are looked up only for a stored record and only when the row map had
        // nothing under that name.
        if (this.idValue != null && value == null) {
            // target value is a relation
            Relation relation = this.relations != null ? this.relations.get(localName) : null;
            if (relation != null) {
                // select values
                if (relation.type == RelationType.NN) {
                    // Example: config tags = type=n:n;ref-table=item_tag;ref-column=item_id with
                    // id 7 runs SELECT tags FROM item_tag WHERE item_id = ? bound to 7 and returns
                    // the list of tags.
                    value = selectColumnValues(relation.refTable, localName, relation.refColumn, this.idValue);
                }
                // put result in map, so we don't have to load it again
                this.valueMap.put(localName, value);
            }
        }
        return value;
    }

    private Map getValueMapForGetter() {
        if (valueMap == null) newOrSelectValueMap();
        return valueMap;
    }

    /**
     * Shared by the getter and setter paths: a select only happens when an id exists.
     */
    private void newOrSelectValueMap() {
        if (idValue == null) {
            valueMap = new HashMap<String, Object>();
        } else {
            valueMap = selectTableValues();
        }
    }


    @Override
    public void startSubmission() {
        // The base class clears the pending group list and resets every nested connector used so
        // far.
        super.startSubmission();
        if (valueMap == null) {
            valueMap = new HashMap<String, Object>();
        } else {
            // Values loaded earlier stay and are written back on save; only the id column is
            // dropped, so it never lands in the SET or INSERT column list and is bound only in the
            // WHERE clause.
            valueMap.remove(idColumn);
        }
    }

    /**
     * When a setter is the first to touch the map, the loaded row is stripped of its id column for
     * the same reason as in startSubmission; an existing map is left as it is.
     */
    private Map getValueMapForSetter() {
        if (valueMap == null) {
            newOrSelectValueMap();
            valueMap.remove(idColumn);
        }
        return valueMap;
    }


    @Override
    public void setValue(String localName, Object value) {
        getValueMapForSetter().put(localName, value);
    }


    /**
     * An unset save or delete name never matches; delete returns a Boolean, save returns the
     * stored id, and any other element name gives null with no database work.
     */
    public Object submitValues(HierarchicName name) {
        if (submitSave != null && submitSave.equals(name.getLocalName())) {
            return submitValues();
        } else if (submitDelete != null && submitDelete.equals(name.getLocalName())) {
            return delete();
        }
        return null;
    }


    public boolean hasIdValue() {
        return idValue != null;
    }


    public Object submitValues() {
        // Nested groups and repeats are submitted first and their results set into this map, so
        // their ids can be saved as columns by submit.
        return submitBottomUp();
    }


    @Override
    public Object submit() {
        // The id must be known before saveRelationValues, which writes it into each reference
        // table.
        this.idValue = saveValuesToTable();
        saveRelationValues();
        return idValue;
    }


    /**
     * Deletes the row, then its relation rows, on one connection; a new record returns false
     * without touching the database, and any SQLException is logged and rethrown unchecked.
     */
    public boolean delete() {
        if (idValue != null) {
            PreparedStatement ps = null;
            Connection conn = null;
            try {
                conn = getConnection();
                ps = conn.prepareStatement(buildDeleteSql());
                ps.setObject(1, idValue);
                ps.executeUpdate();
                deleteRelations(conn);
                return true;
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new RuntimeException("could not delete data from table " + tableName, e);
            } finally {
                closeStatement(ps);
                closeConnectionSafe(conn);
            }
        }
        return false;
    }


    private void deleteRelations(Connection conn) {
        // Only relations already loaded or set in valueMap are cleared; if the map was never
        // created, nothing besides the main row is removed.
        if (relations == null || valueMap == null) return;
        Set<String> colNames = new HashSet<String>(relations.keySet());
        for (String colName : colNames) {
            if (!valueMap.containsKey(colName)) continue;
            Relation relation = relations.get(colName);
            if (relation.type == RelationType.NN) {
                deleteFromNNRelation(conn, relation.refTable, relation.refColumn, this.idValue);
            }
        }
    }

    private void deleteFromNNRelation(Connection conn, String tableName, String refColumn, Object refValue) {
        PreparedStatement ps = null;
        try {
            // Removes every reference row for the record, whatever value it points to.
            ps = conn.prepareStatement("DELETE FROM " + tableName + " WHERE " + refColumn + " = ?");
            ps.setObject(1, refValue);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("could not save data to table " + tableName, e);
        } finally {
            closeStatement(ps);
        }
    }


    private void saveRelationValues() {
        // Relation fields never read or set are left unchanged in their tables.
        if (relations == null) return;
        Set<String> colNames = new HashSet<String>(relations.keySet());
        for (String colName : colNames) {
            if (!valueMap.containsKey(colName)) continue;
            Relation relation = relations.get(colName);
            if (relation.type == RelationType.NN) {
                saveValuesToNNRelation(relation.refTable, colName, relation.refColumn, this.idValue);
            }
        }
    }


    private void saveValuesToNNRelation(String tableName, String colName, String refColumn, Object refValue) {
        // A List comes from a repeat submission or from selectColumnValues; a null entry clears
        // the relation, since every old row is deleted and nothing is inserted.
        List newValues = (List) valueMap.get(colName);
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            // select current values in db
            conn = getConnection();
            // Both columns are selected so the result metadata yields their SQL types for
            // convertValue, even when no rows match.
            ps = conn.prepareStatement("SELECT " + refColumn + ", " + colName + " FROM " + tableName + " WHERE " + refColumn + " = ?");
            ps.setObject(1, refValue);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int refType = meta.getColumnType(1);
            int valueType = meta.getColumnType(2);
            ArrayList<Object> oldValues = new ArrayList<Object>();
            while (rs.next()) {
                oldValues.add(rs.getObject(2));
            }
            // Closed before the variable is reused, because the finally block closes only the last
            // statement.
            ps.close();
            // check values to be deleted and added due for existing or new values in db
            List addValues;
            // Example: old [1, 2] and new [2, 3] give addValues [3] and leave oldValues [1] to
            // delete. Matching uses equals, so the String "2" never matches an Integer 2 read
            // back.
            if (newValues != null) {
                addValues = new ArrayList(newValues);
                addValues.removeAll(oldValues);
                oldValues.removeAll(newValues);
            } else {
                addValues = Collections.EMPTY_LIST;
            }
            // delete old rows
            ps = conn.prepareStatement("DELETE FROM " + tableName + " WHERE " + refColumn + " = ? AND " + colName + " = ?");
            ps.setObject(1, refValue);
            for (Object object : oldValues) {
                ps.setObject(2, object);
                ps.executeUpdate();
            }
            ps.close();
            // insert new rows
            if (newValues != null) {
                ps = conn.prepareStatement("INSERT INTO " + tableName + " (" + refColumn + ", " + colName + ") VALUES (?, ?)");
                // The id parameter is bound once and stays set across every insert in the loop.
                ps.setObject(1, convertValue(refType, refValue));
                for (Object addValue : addValues) {
                    ps.setObject(2, convertValue(valueType, addValue));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("could not save data to table " + tableName, e);
        } finally {
            closeStatement(ps);
            closeConnectionSafe(conn);
        }
    }


    /**
     * Only INTEGER columns are converted, by parsing the value's text: "42" becomes 42. Other
     * types pass through unchanged, and non-numeric text throws NumberFormatException, which the
     * SQLException handlers do not catch.
     */
    private Object convertValue(int valueType, Object value) {
        if (valueType == Types.INTEGER) {
            value = Integer.parseInt(value.toString());
        }
        return value;
    }


    private Object saveValuesToTable() {
        // Relation fields are kept out of the main row; they live in their reference tables.
        List<String> colNames = new ArrayList<String>(valueMap.keySet());
        if (relations != null) {
            colNames.removeAll(relations.keySet());
        }
        String sql = null;
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = getConnection();
            Set<String> tableColumns = selectTableColumnNames(conn);
            for (Iterator<String> it = colNames.iterator(); it.hasNext();) {
                String colName = it.next();
                // Entries such as group results that are not real columns are dropped; comparing
                // upper-case names lets a key "Name" match column NAME.
                if (colName == null || !tableColumns.contains(colName.toUpperCase(Locale.ENGLISH))) {
                    logger.warn("ignoring unknown column " + colName + " for table " + tableName);
                    it.remove();
                }
            }
            // An update with nothing to set skips the database and keeps the current id.
            if (idValue != null && colNames.isEmpty()) {
                return idValue;
            }
            sql = idValue == null ? buildInsertSql(colNames) : buildUpdateSql(colNames);
            boolean supportsGGK = conn.getMetaData().supportsGetGeneratedKeys();
            // Generated keys are requested only for inserts, and only when the driver says it can
            // return them.
            ps = conn.prepareStatement(sql, (idValue == null && supportsGGK) ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
            // Parameters follow colNames order, matching the builders; for an update the id goes
            // last, at index colNames.size() + 1, to fill the WHERE placeholder.
            int i = 1;
            for (String colName : colNames) {
                ps.setObject(i++, valueMap.get(colName));
            }
            if (idValue != null) {
                ps.setObject(i, idValue);
            }
            ps.executeUpdate();
            if (idValue == null) {
                return getGeneratedKey(ps, colNames);
            }
        } catch (SQLException e) {
            logger.error("error with statement " + sql, e);
            throw new RuntimeException("could not save data to table " + tableName, e);
        } finally {
            closeStatement(ps);
            closeConnectionSafe(conn);
        }
        return idValue;
    }


    /**
     * The WHERE 1 = 0 query returns no rows but still exposes the column list through metadata;
     * names are upper-cased with Locale.ENGLISH so the match does not depend on the default
     * locale.
     */
    private Set<String> selectTableColumnNames(Connection conn) throws SQLException {
        Set<String> columns = new HashSet<String>();
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE 1 = 0");
        try {
            ResultSetMetaData metaData = ps.executeQuery().getMetaData();
            int cCount = metaData.getColumnCount();
            for (int i = 1; i <= cCount; i++) {
                columns.add(metaData.getColumnName(i).toUpperCase(Locale.ENGLISH));
            }
        } finally {
            closeStatement(ps);
        }
        return columns;
    }


    /**
     * Close failures are logged and swallowed so a finally block never hides the exception already
     * being thrown.
     */
    private void closeStatement(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Same rule as closeStatement, for connections released through the subclass.
     */
    private void closeConnectionSafe(Connection connection) {
        if (connection != null) {
            try {
                closeConnection(connection);
            } catch (SQLException e) {
                logger.error("error closing connection", e);
            }
        }
    }


    /**
     * Uses the driver's first generated key if there is one; otherwise it searches for the row
     * just inserted, matching every inserted column and taking the highest id. If that also finds
     * nothing, the still-null idValue is returned.
     */
    private Object getGeneratedKey(PreparedStatement ps, List<String> colNames) {
        try {
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) return keys.getObject(1);
        } catch (SQLException e) { // keys not supported
            logger.info(e.getMessage());
        }
        // alternative: select from DB
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(idColumn).append(" FROM ").append(tableName).append(" WHERE ");
        for (String colName : colNames) {
            Object columnValue = this.valueMap.get(colName);
            sql.append(colName);
            // Null values need IS NULL, since = ? never matches null; they get no placeholder, and
            // the binding loop below skips them the same way.
            if (columnValue == null) sql.append(" IS NULL AND ");
            else sql.append(" = ? AND ");
        }
        // Drops the trailing "AND ". Example: name = ? AND city IS NULL ORDER BY id DESC when city
        // is null.
        sql.setLength(sql.length() - 4);
        sql.append(" ORDER BY ").append(idColumn).append(" DESC");
        PreparedStatement selPs = null;
        try {
            // The insert's own connection is reused; it is still open because the caller closes it
            // only in its finally block.
            Connection connection = ps.getConnection();
            selPs = connection.prepareStatement(sql.toString());
            int i = 1;
            for (String colName : colNames) {
                Object columnValue = this.valueMap.get(colName);
                if (columnValue != null) selPs.setObject(i++, columnValue);
            }
            ResultSet rs = selPs.executeQuery();
            if (rs.next()) return rs.getObject(1);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeStatement(selPs);
        }
        return idValue;
    }


    /**
     * Example: [a, b] gives INSERT INTO t (a,b) VALUES (?,?), with one "?," per column except the
     * last and then "?)".
     */
    private String buildInsertSql(List<String> colNames) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(tableName).append(" (");
        for (String colName : colNames) {
            sql.append(colName).append(',');
        }
        sql.setLength(sql.length() - 1);
        sql.append(") VALUES (");
        for (int i = colNames.size(); i > 1; i--) {
            sql.append("?,");
        }
        sql.append("?)");
        return sql.toString();
    }


    /**
     * Example: [a, b] gives UPDATE t SET a = ?,b = ? WHERE id = ?, with the trailing comma cut
     * before WHERE.
     */
    private String buildUpdateSql(List<String> colNames) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tableName).append(" SET ");
        for (String colName : colNames) {
            sql.append(colName).append(" = ?,");
        }
        sql.setLength(sql.length() - 1);
        sql.append(" WHERE ").append(idColumn).append(" = ?");
        return sql.toString();
    }


    private String buildDeleteSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(tableName);
        sql.append(" WHERE ").append(idColumn).append(" = ?");
        return sql.toString();
    }


    /**
     * Keys take the column names as the driver reports them, and getValue looks them up exactly; a
     * missing row yields an empty map, so every field reads as null.
     */
    private Map<String, Object> selectTableValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE " + idColumn + " = ?");
            ps.setObject(1, idValue);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ResultSetMetaData metaData = rs.getMetaData();
                int cCount = metaData.getColumnCount();
                for (int i = 1; i <= cCount; i++) {
                    String cName = metaData.getColumnName(i);
                    Object value = rs.getObject(i);
                    values.put(cName, value);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("could not select data from table " + tableName, e);
        } finally {
            closeStatement(ps);
            closeConnectionSafe(conn);
        }
        return values;
    }


    /**
     * Returns one element per matching reference row, in result order, and an empty list when none
     * match.
     */
    private List<Object> selectColumnValues(String tableName, String columnName, String refColumn, Object refValue) {
        List<Object> values = new ArrayList<Object>();
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement("SELECT " + columnName + " FROM " + tableName + " WHERE " + refColumn + " = ?");
            ps.setObject(1, refValue);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Object value = rs.getObject(1);
                values.add(value);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("could not select data from table " + tableName, e);
        } finally {
            closeStatement(ps);
            closeConnectionSafe(conn);
        }
        return values;
    }


    /**
     * Parses a config such as type=n:n;ref-table=x;ref-column=y. Unknown keys are ignored, a part
     * without '=' throws, and both ref-table and ref-column are required.
     */
    private static class Relation {
        RelationType type = null;
        String refTable = null;
        String refColumn = null;

        public Relation(String configStr) throws DefinitionException {
            List<String> params = Strings.split(configStr, ';');
            String typeStr = null;
            for (String param : params) {
                List<String> paramPair = Strings.split(param, '=');
                if (paramPair.size() < 2) {
                    throw new DefinitionException("invalid parameter '" + param + "' in relation config " + configStr);
                }
                String key = paramPair.get(0);
                String value = paramPair.get(1);
                if (PARAM_RELATION_TYPE.equals(key)) typeStr = value;
                else if (PARAM_RELATION_REFTABLE.equals(key)) refTable = value;
                else if (PARAM_RELATION_REFCOLUMN.equals(key)) refColumn = value;
            }
            if ("n:n".equals(typeStr)) {
                this.type = RelationType.NN;
                if (refTable != null && refColumn != null) return;
                throw new DefinitionException("missing ref-table or ref-column in relation config " + configStr);
            } else {
                throw new DefinitionException("relation type not yet supported");
            }
        }
    }
}
