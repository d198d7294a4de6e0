/*
 * Describes one column for the data layer and moves values between JDBC and Java. The public
 * constructor only records name and type, as for result-set metadata. The package constructor also
 * binds a reflected field, which the field-based methods setStatementParameter and
 * assignResultSetValueToObjectField need. Writes go through setStatementParameterToValue, which
 * turns null or DbNull.Integer into SQL NULL and Dates into milliseconds. Reads pick the ResultSet
 * getter from the field's declared type.
 */
package telvabex.common.data;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A column of a query result, or a column mapped to a field of a data object by
 * DataObjectReflector. Field values are converted by the field's Java type; dates are stored as
 * epoch milliseconds.
 */
public class DbTableColumn {

	public String columnName;
	public int sqlType;
	public String typeName;
	public boolean isID;
	public boolean isSeqNo;

	private Field field;

	public DbTableColumn(String name, int sqlType, String typeName) {
		this.columnName = name;
		this.sqlType = sqlType;
		this.typeName = typeName;
	}

	/**
	 * Derives sqlType and typeName from the field's declared type, so a java.util.Date field gets
	 * BIGINT and typeName Date.
	 */
	DbTableColumn(String name, Field field, boolean isID, boolean isSeqNo) {
		this(name, sqlTypeOf(field.getType()), field.getType().getSimpleName());
		this.field = field;
		this.isID = isID;
		this.isSeqNo = isSeqNo;
		// Lets the private fields of data objects be read and written by reflection.
		field.setAccessible(true);
	}

	/**
	 * Types not listed, such as String or an enum, fall back to VARCHAR.
	 */
	private static int sqlTypeOf(Class<?> t) {
		if (t == int.class || t == Integer.class) return Types.INTEGER;
		if (t == long.class || t == Long.class || t == java.util.Date.class) return Types.BIGINT;
		if (t == short.class || t == Short.class) return Types.SMALLINT;
		if (t == boolean.class || t == Boolean.class) return Types.BOOLEAN;
		if (t == float.class || t == Float.class) return Types.REAL;
		if (t == double.class || t == Double.class) return Types.DOUBLE;
		if (t == byte[].class) return Types.VARBINARY;
		return Types.VARCHAR;
	}

	/** Text and binary large objects come back as String and byte[], anything else as the driver gives it. */
	public Object getResultSetValue(ResultSet rs, int index) throws SQLException {
		switch (sqlType) {
		case Types.CLOB: case Types.NCLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
			return rs.getString(index);
		case Types.BLOB: case Types.LONGVARBINARY:
			return rs.getBytes(index);
		default:
			return rs.getObject(index);
		}
	}

	public void setStatementParameter(PreparedStatement stmt, int index, Object obj) throws Exception {
		setStatementParameterToValue(stmt, index, field.get(obj));
	}

	/** A null value, or DbNull.Integer, is bound as SQL NULL. */
	public void setStatementParameterToValue(PreparedStatement stmt, int index, Object value) throws SQLException {
		if (value == null || value == DbNull.Integer) {
			// The column's sqlType is passed because setNull requires the SQL type of the
			// parameter.
			stmt.setNull(index, sqlType);
		}
		else if (value instanceof java.util.Date) {
			// Matches the BIGINT that sqlTypeOf gives Date fields, so the same column reads back
			// through getLong.
			stmt.setLong(index, ((java.util.Date)value).getTime());
		}
		else {
			stmt.setObject(index, value);
		}
	}

	/** A SQL NULL leaves null in an object field, and 0 or false in a primitive one. */
	public void assignResultSetValueToObjectField(ResultSet rs, int index, Object obj) throws Exception {
		Class<?> t = field.getType();
		Object value;
		// The primitive getters return 0 or false for SQL NULL, so a NULL is only recognised
		// through wasNull below.
		if (t == int.class || t == Integer.class) value = rs.getInt(index);
		else if (t == long.class || t == Long.class) value = rs.getLong(index);
		else if (t == short.class || t == Short.class) value = rs.getShort(index);
		else if (t == boolean.class || t == Boolean.class) value = rs.getBoolean(index);
		else if (t == float.class || t == Float.class) value = rs.getFloat(index);
		else if (t == double.class || t == Double.class) value = rs.getDouble(index);
		else if (t == String.class) value = rs.getString(index);
		else if (t == byte[].class) value = rs.getBytes(index);
		else if (t == java.util.Date.class) value = new java.util.Date(rs.getLong(index));
		else value = rs.getObject(index, t);

		// wasNull reports on the last getter called, so it must come straight after the read
		// above. A NULL Date column first yields new Date(0), which is then replaced with null. A
		// primitive keeps its 0 or false, because setting null on it would fail.
		field.set(obj, rs.wasNull() && !t.isPrimitive() ? null : value);
	}
}
