/*
 * Converts a MySQL database, with its tables and text columns, to the utf8mb4 character set with
 * utf8mb4_unicode_ci collation, and records a schema version. The version is first stored in
 * brackets as a marker and only set to the plain value after the work is done. A database of any
 * other type only has its version updated. Progress goes to the subclass through onProgressUpdate.
 */
package telvabex.catdv.controlpanel.logic;

import java.util.List;

import telvabex.catdv.controlpanel.data.DAL;
import telvabex.common.data.DbConnectionInfo;

public abstract class UpdateToUTF8mb4Task implements Runnable {
    private DAL dal;
	private String updateToSchemaVersion;
	private int dbType;
	private String dbName;

	public UpdateToUTF8mb4Task(DbConnectionInfo dbInfo, String updateToSchemaVersion) {
		this.updateToSchemaVersion = updateToSchemaVersion;
		this.dbType = dbInfo.ServerType;
		this.dbName = dbInfo.Database;
        dal = new DAL(dbInfo);
    }

    @Override
    public void run() {

        try {
			// The bracketed marker stays recorded if the run fails before the final update.
			dal.updateSchema("[" + updateToSchemaVersion + "]");

            onProgressUpdate(0, "Analysing Database..");

			/* 2 = MySQL */
			if (dbType == 2) {
				String sql = "ALTER DATABASE " + dbName + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
				dal.execUpdate(sql);

				List<DAL.MySQLTableInfo> tables = dal.getMySQLTables();
				for (int i = 0; i < tables.size(); i++) {
					DAL.MySQLTableInfo table = tables.get(i);
					// Progress covers 0 to 90 across the tables, with the percentage taken before
					// each table is handled.
					onProgressUpdate(i * 90 / tables.size(), "Updating table '" + table.name + "'");

					System.out.println("Checking TABLE: " + table.name + ", ENGINE: " + table.engine + ", COLLATION: " + table.collation);
					// A table is rewritten when its engine is not InnoDB or MEMORY, or its
					// collation is not the target. Tables that already match are skipped, columns
					// included.
					if (!(table.engine.equals("InnoDB") || table.engine.equals("MEMORY")) || !table.collation.equals("utf8mb4_unicode_ci")) {
						// Only tables with another engine are moved to InnoDB; MEMORY tables keep
						// their engine.
						String engineClause = (!table.engine.equals("InnoDB") && !table.engine.equals("MEMORY")) ? " ENGINE=InnoDB" : "";
						
						sql = "ALTER TABLE " + table.name + engineClause + " CHARACTER SET = utf8mb4 COLLATE = utf8mb4_unicode_ci";
						dal.execUpdate(sql);

						/* Change every column that has a collation to the utf8mb4 character set as well */
						for(DAL.MySQLColumnInfo col : table.columns) {
							// Columns with no collation are not text columns and are left alone.
							if(col.collation!=null) {
								// CHANGE COLUMN redefines the whole column, so NOT NULL is
								// repeated to keep it.
								sql = "ALTER TABLE " + table.name + " CHANGE COLUMN " + col.name + " " + col.name + " " + col.type + " CHARACTER SET 'utf8mb4' COLLATE 'utf8mb4_unicode_ci'" + (col.notNull ? " NOT NULL" : "");
								dal.execUpdate(sql);
							}
						}
					}
				}
			} else {
				onProgressUpdate(99, "No MySQL - nothing to do");
			}

			System.out.println("Data migration complete");

			// Also reached for databases other than MySQL, so their version advances without any
			// conversion.
			dal.updateSchema(updateToSchemaVersion);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            dal.close();
        }
    }

    protected abstract void onProgressUpdate(int progress, String message);
}
