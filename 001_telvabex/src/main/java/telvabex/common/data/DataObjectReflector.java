/*
 * Builds, once per class, the list of database columns a data class maps to by reading its
 * @DbColumn fields, and caches that list in a concurrent map shared by all callers. getAllColumns
 * fills the cache and can report the id column through a ByRef. getNonIDColumns, getIDColumn and
 * findColumn filter that list, and getTableName derives the table name.
 */
package telvabex.common.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.catdv.shared.annotations.DbColumn;
import telvabex.catdv.shared.annotations.DbTable;
import telvabex.util.ByRef;

/**
 * Maps data classes to tables. The columns are the fields annotated with @DbColumn, superclass
 * fields first, each class's in declaration order, which must be the column order of the table.
 * A class without a @DbTable name maps to its simple name without an "S" prefix, starting in
 * lower case (SMediaStore -> mediaStore).
 */
public class DataObjectReflector {

	/**
	 * Two threads may build the same class's columns at once; both build equal arrays, so the
	 * later put only replaces one array with an equal one.
	 */
	private static final Map<Class<?>, DbTableColumn[]> columnsByClass = new ConcurrentHashMap<Class<?>, DbTableColumn[]>();

	public static String getTableName(Class<?> clazz) {
		DbTable table = clazz.getAnnotation(DbTable.class);
		if (table != null && table.name().length() > 0) return table.name();
		String name = clazz.getSimpleName();
		// The S is dropped only when an upper-case letter follows it, so SMediaStore gives
		// mediaStore while Settings gives settings.
		if (name.length() > 1 && name.charAt(0) == 'S' && Character.isUpperCase(name.charAt(1))) name = name.substring(1);
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	public static DbTableColumn[] getAllColumns(Class<?> clazz, ByRef<DbTableColumn> idColumn) {
		DbTableColumn[] columns = columnsByClass.get(clazz);
		if (columns == null) {
			List<DbTableColumn> list = new ArrayList<DbTableColumn>();
			addColumns(clazz, list);
			// The cached array is handed to every caller, so callers must not modify it.
			columns = list.toArray(new DbTableColumn[list.size()]);
			columnsByClass.put(clazz, columns);
		}
		if (idColumn != null) {
			idColumn.value = findID(columns);
		}
		return columns;
	}

	private static void addColumns(Class<?> clazz, List<DbTableColumn> list) {
		if (clazz == null || clazz == Object.class) return;
		// Recursing to the superclass first puts ServerObject's ID column before a subclass's own
		// columns.
		addColumns(clazz.getSuperclass(), list);
		for (Field field : clazz.getDeclaredFields()) {
			DbColumn column = field.getAnnotation(DbColumn.class);
			if (column != null && !Modifier.isStatic(field.getModifiers())) {
				// An empty name in the annotation falls back to the field name; static fields are
				// skipped even when annotated.
				list.add(new DbTableColumn(column.name().length() > 0 ? column.name() : field.getName(), field, column.id(), column.seqNo()));
			}
		}
	}

	public static DbTableColumn[] getNonIDColumns(Class<?> clazz, ByRef<DbTableColumn> idColumn) {
		List<DbTableColumn> list = new ArrayList<DbTableColumn>();
		for (DbTableColumn column : getAllColumns(clazz, idColumn)) {
			// Builds a new array on every call, unlike getAllColumns, which returns the cached
			// one.
			if (!column.isID) list.add(column);
		}
		return list.toArray(new DbTableColumn[list.size()]);
	}

	public static DbTableColumn getIDColumn(Class<?> clazz) {
		return findID(getAllColumns(clazz, null));
	}

	private static DbTableColumn findID(DbTableColumn[] columns) {
		for (DbTableColumn column : columns) {
			if (column.isID) return column;
		}
		// Returns null when no field is marked id=true.
		return null;
	}

	/** Column names are matched ignoring case; null if there is no such column. */
	public static DbTableColumn findColumn(DbTableColumn[] columns, String columnName) {
		for (DbTableColumn column : columns) {
			if (column.columnName.equalsIgnoreCase(columnName)) return column;
		}
		return null;
	}
}
