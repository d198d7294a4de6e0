/*
 * Pairs a query's column descriptions with its rows, each row a map from column label to value;
 * both are held as given, without copying.
 */
package telvabex.common.data;

import java.util.List;
import java.util.Map;

/**
 * The result of an ad hoc query: its columns and one map per row, keyed by column label.
 */
public class DataSet {

	public DbTableColumn[] columns;
	public List<Map<String, Object>> rows;

	public DataSet(DbTableColumn[] columns, List<Map<String, Object>> rows) {
		this.columns = columns;
		this.rows = rows;
	}
}
