/*
 * Base class for one database server type: it creates the database schema or upgrades it, and runs
 * upkeep jobs on the configured database (copy archive status, empty the recycle bin, bump the
 * settings cache version, write audit rows). The static create factory picks a subclass from the
 * connection's server type. Subclasses supply the scripting connection, database creation, start,
 * stop, backup and restore, and the SQL dialect hooks. installOrUpdateSchema builds an ordered
 * list of steps from the schemaUpdates table and checks readiness, which fills primaryFieldSetID
 * and activeFieldSets for the migration tasks. It then runs an UpgradeTask in a thread, which
 * converts each script through ScriptReader and convertScript into the target dialect, executes
 * it, and re-reads the schema version. The backupRunning semaphore makes the upgrade wait for a
 * running backup.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.logic.DataMigrationDialog;
import telvabex.catdv.controlpanel.logic.DataMigrationTask;
import telvabex.catdv.controlpanel.logic.Schema71MigrationTask;
import telvabex.catdv.controlpanel.logic.Schema7MigrationTask;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.controlpanel.logic.UpdateToUTF8mb4Task;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.Log;
import telvabex.util.MessageBox;
import telvabex.util.Task;
import telvabex.util.Util;

/**
 * Subclasses fill in the abstract hooks below. The shared code only chooses among them by the
 * numeric server type, where 2 is the type served by DbManager_MySQL.
 */
public abstract class DbManager {

    /**
     * One step of an upgrade. Exactly one of script and task is set, and the constructor used
     * decides which. perform tries script first and then task.
     */
    protected class SchemaUpdate {
        /**
         * Values for supports. Only installOrUpdateSchema reads supports, and it rejects
         * SUPPORT_MYSQL_ONLY steps when the server type is not 2.
         */
        public static final int SUPPORT_MYSQL_ONLY = 0;
        public static final int SUPPORTS_ALL = 1;

        /**
         * Task ids for built-in Java migrations. The switch in UpgradeTask.perform dispatches on
         * them, and any other value throws there.
         */
        public static final int TASK_UPDATE_TO_395 = 1;
        public static final int TASK_UPDATE_TO_418 = 2;

        /**
         * One task id serves several table entries (3.89, 4.20, 4.49, 4.53). Each run receives its
         * own entry's version string.
         */
        public static final int TASK_UPDATE_TO_UTFMB4 = 3;

        public String version;
        public String script;
        /**
         * Boxed so that null marks a script entry. A task entry always gets supports =
         * SUPPORTS_ALL.
         */
        public Integer task;
        public int supports;

        /**
         * Constructor for script steps. task stays null.
         */
        public SchemaUpdate(String version, String script, int supports) {
            this.version = version;
            this.script = script;
            this.supports = supports;
        }

        /**
         * Constructor for built-in task steps. script stays null.
         */
        public SchemaUpdate(String version, int task) {
            this.version = version;
            this.task = task;
            this.supports = SUPPORTS_ALL;
        }
    }

    /** Map of schema updates between major versions. Supports indicates which DB servers are supported. **/
    protected SchemaUpdate schemaUpdates[] = new SchemaUpdate[] {
            new SchemaUpdate("2.01", "update_catdv201.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("2.02", "update_catdv202.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),

            new SchemaUpdate("3.01", "update_catdv301.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.02", "update_catdv302.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.03", "update_catdv303.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.04", "update_catdv304.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.05", "update_catdv305.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.06", "update_catdv306.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.07", "update_catdv307.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.08", "update_catdv308.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.09", "update_catdv309.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.10", "update_catdv310.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.11", "update_catdv311.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.12", "update_catdv312.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.13", "update_catdv313.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),

            new SchemaUpdate("3.20", "update_catdv320.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.21", "update_catdv321.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
            new SchemaUpdate("3.22", "update_catdv322.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY), new SchemaUpdate("3.23", "update_catdv323.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("3.24", "update_catdv324.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("3.25", "update_catdv325.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("3.26", "update_catdv326.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("3.89", SchemaUpdate.TASK_UPDATE_TO_UTFMB4),
            new SchemaUpdate("3.90", "update_catdv390.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("3.95", SchemaUpdate.TASK_UPDATE_TO_395),

            new SchemaUpdate("4.00", "update_catdv400.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.01", "update_catdv401.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.02", "update_catdv402.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.03", "update_catdv403.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.04", "update_catdv404.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.05", "update_catdv405.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.06", "update_catdv406.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.07", "update_catdv407.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.08", "update_catdv408.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.09", "update_catdv409.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.10", "update_catdv410.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.11", "update_catdv411.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.12", "update_catdv412.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.17", "update_catdv417.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.18", SchemaUpdate.TASK_UPDATE_TO_418), new SchemaUpdate("4.19", "update_catdv419.sql", SchemaUpdate.SUPPORTS_ALL),

            new SchemaUpdate("4.20", SchemaUpdate.TASK_UPDATE_TO_UTFMB4), new SchemaUpdate("4.21", "update_catdv421.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.22", "update_catdv422.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.23", "update_catdv423.sql", SchemaUpdate.SUPPORTS_ALL),

            new SchemaUpdate("4.49", SchemaUpdate.TASK_UPDATE_TO_UTFMB4), new SchemaUpdate("4.50", "update_catdv450.sql", SchemaUpdate.SUPPORTS_ALL),
            new SchemaUpdate("4.51", "update_catdv451.sql", SchemaUpdate.SUPPORTS_ALL), new SchemaUpdate("4.52", "update_catdv452.sql", SchemaUpdate.SUPPORTS_ALL),

            new SchemaUpdate("4.53", SchemaUpdate.TASK_UPDATE_TO_UTFMB4), new SchemaUpdate("4.54", "update_catdv454.sql", SchemaUpdate.SUPPORTS_ALL),
    };

    /**
     * Owner window for every dialog, message box and background task started here.
     */
    protected Frame parent;
    /**
     * The configured target database. Its Database name is copied into each scripting connection,
     * so scripts run against that name and not the one the subclass returns.
     */
    protected DbConnectionInfo dbConnInfo;
    /**
     * Singleton read once at construction. Its connection info is what the upkeep methods and
     * logAction connect with.
     */
    protected ServerConfiguration serverConfig;

    /**
     * Set by the readiness check only for schemas older than 4.20, and handed to the 3.95 and 4.18
     * migration tasks. It stays null for fresh installs and newer schemas.
     */
    private Integer primaryFieldSetID;

    /**
     * Rebuilt on each upgrade call and filled by the readiness check through its out-parameter. It
     * is null until installOrUpdateSchema has run with a non-null schema.
     */
    private Set<String> activeFieldSets;

    /** Flag indicating whether backup and restore operations are supported by this database server. */
    public boolean supportsBackupRestore = false;

    /** Flag indicating whether stop and start operations are supported by this database server. */
    public boolean supportsStartStop = false;

    /** Taken when a backup task starts and given back when it ends (see waitForBackup). */
    protected static final Semaphore backupRunning = new Semaphore(1);

    /** Waits until a running backup has finished, so that a job started after it does not change the data being dumped. */
    public static void waitForBackup() {
        // With a single permit, acquiring blocks while a backup holds it. Releasing at once means
        // the caller only waits and never keeps the backup from starting later.
        backupRunning.acquireUninterruptibly();
        backupRunning.release();
    }

    /**
     * Protected because instances come from create, which chooses the subclass.
     */
    protected DbManager(Frame parent, DbConnectionInfo dbConnInfo) {
        this.parent = parent;
        this.dbConnInfo = dbConnInfo;
        this.serverConfig = ServerConfiguration.getInstance();
    }

    /**
     * Loads each of the four JDBC drivers so that DriverManager can resolve a URL of any supported
     * type. Call it before create or any connection.
     */
    public static void initialise() {
        DbManager_MySQL.loadDriver();
        DbManager_H2.loadDriver();
        DbManager_SqlServer.loadDriver();
        DbManager_Oracle.loadDriver();
    }

    /**
     * Maps the numeric server type to its subclass: 1 → H2, 2 → MySQL, 3 → Oracle, 4 → SqlServer.
     * For example, ServerType 2 yields a DbManager_MySQL.
     */
    public static DbManager create(Frame parent, DbConnectionInfo dbConnInfo) {
        switch (dbConnInfo.ServerType) {
            case 1 :
                return new DbManager_H2(parent, dbConnInfo);
            case 2 :
                return new DbManager_MySQL(parent, dbConnInfo);
            case 3 :
                return new DbManager_Oracle(parent, dbConnInfo);
            case 4 :
                return new DbManager_SqlServer(parent, dbConnInfo);
        }
        // Any other type, including 0, ends up here rather than returning null.
        throw new IllegalArgumentException("Database server type not supported");
    }

    abstract protected DbConnectionInfo getConnectionInfoForScripts();

    /** Gets the scripting connection info, using the configured database name. */
    public DbConnectionInfo getAdminConnectionInfo() {
        // A null from the subclass is passed on. Callers treat it as "stop without doing
        // anything".
        DbConnectionInfo adminConnection = getConnectionInfoForScripts();
        if (adminConnection == null)
            return null;
        // Changes the object the subclass returned, so its Database now matches the configured
        // target.
        adminConnection.Database = dbConnInfo.Database;
        return adminConnection;
    }

    /**
     * Only the URL from getUrl is passed, so everything the driver needs must be inside that
     * string.
     */
    protected Connection getConnection(DbConnectionInfo dbConnectionInfo) throws SQLException {
        return DriverManager.getConnection(dbConnectionInfo.getUrl());
    }

    /**
     * Reads every sourceMedia row that has an archive status, then copies each status to the rows
     * with the same fileDir and fileName whose status is still null. For example, 2 rows with a
     * status and 3 matching rows without give "from 2 clips to 3 others".
     */
    public String copyArchiveStatus() throws Exception {
        Connection conn = null;
        try {
            conn = getConnection(serverConfig.getDbConnectionInfo());
            Statement sql = conn.createStatement();

            List<String> fileDirs = new ArrayList<String>();
            List<String> fileNames = new ArrayList<String>();
            List<String> archiveStatuses = new ArrayList<String>();

            // All rows are buffered into three parallel lists before any update runs, so the query
            // is finished before the same table is written.
            ResultSet rset = sql.executeQuery("SELECT fileDir,fileName,archiveStatus FROM sourceMedia WHERE archiveStatus IS NOT NULL");
            while (rset.next()) {
                fileDirs.add(rset.getString(1));
                fileNames.add(rset.getString(2));
                archiveStatuses.add(rset.getString(3));
            }
            sql.close();
            // originalCount counts rows with a status, not distinct paths. If two rows share a
            // path, the second update matches nothing because the first already filled the null
            // rows, and it adds 0.
            int originalCount = fileDirs.size();
            int updateCount = 0;

            PreparedStatement stmt = conn
                    .prepareStatement("UPDATE sourceMedia SET archiveStatus=? WHERE fileDir=? AND fileName=? AND archiveStatus IS NULL");

            // Index i lines up the three lists, which were appended in the same order for each
            // row.
            for (int i = 0; i < originalCount; i++) {
                stmt.setString(1, archiveStatuses.get(i));
                stmt.setString(2, fileDirs.get(i));
                stmt.setString(3, fileNames.get(i));
                updateCount += stmt.executeUpdate();
            }
            sql.close();

            // With nothing to copy the method returns early, and no audit row is written.
            if (originalCount == 0)
                return "There are no clips with an archive status set";

            String msg = "Propagated archive status from " + originalCount + " clips to " + updateCount + " others with the same file path";

            // updateCount, the number of rows changed, is logged as the clip count.
            logAction(3, "Copy archive status", msg, updateCount);

            return msg;

        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Removes every clip whose catalogID is 0, together with its usage, metaclip and field rows.
     * The returned and logged count covers only the clip rows.
     */
    public String emptyRecycleBin() throws Exception {

        Connection conn = null;
        try {
            conn = getConnection(serverConfig.getDbConnectionInfo());
            Statement sql = conn.createStatement();

            // Remove data for deleted clips
            sql.executeUpdate("DELETE FROM clipUsage WHERE seqId IN (SELECT id FROM clip WHERE catalogID=0)");
            // Dependent rows are deleted first because each subquery finds its targets through
            // clip rows with catalogID 0. Deleting the clips first would leave these rows
            // unmatched.
            sql.executeUpdate("DELETE FROM clipUsage WHERE srcClipId IN (SELECT id FROM clip WHERE catalogID=0)");
            sql.executeUpdate("DELETE FROM metaclip WHERE metaClipID IN (SELECT id FROM clip WHERE catalogID=0)");
            sql.executeUpdate("DELETE FROM metaclip WHERE subClipId IN (SELECT id FROM clip WHERE catalogID=0)");
            sql.executeUpdate("DELETE FROM clipField WHERE clipID IN (SELECT id FROM clip WHERE catalogID=0)");
            // Runs last. Its update count is the number of clips reported.
            int trashClips = sql.executeUpdate("DELETE FROM clip WHERE catalogID=0");

            sql.close();

            // Audit type 1 is used here, while copyArchiveStatus uses 3.
            logAction(1, "Recycle bin", "Cleaned " + trashClips + " clips", trashClips);

            return "Delete " + trashClips + " clips from the recycle bin";

        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Raises the version number in row 1 of cacheSet. Readers that compare against the old number
     * then treat their cached settings as stale.
     */
    public void invalidateSettingsCache() throws Exception {
        Connection conn = null;
        try {
            conn = getConnection(serverConfig.getDbConnectionInfo());
            Statement stmt = conn.createStatement();

            int rows = 0;
            // Zero rows updated means row 1 does not exist yet, so it is created with version 1.
            rows = stmt.executeUpdate("UPDATE cacheSet SET version = version + 1 WHERE id = 1");
            if (rows == 0) // No cache info, so we will create it (will invalidate by definition)
            {
                stmt.executeUpdate("INSERT INTO cacheSet (id, version) VALUES (1,1)");
            }

            stmt.close();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Writes one auditLog row over a connection of its own. Every failure, including connect and
     * insert, is printed and swallowed, so logging never fails the operation that called it.
     */
    public void logAction(int type, String action, String details, int numClips) {

        try {
            String logHost = null;
            try {
                // If the lookup fails, host is stored as null and the row is still written.
                logHost = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Connection conn = getConnection(serverConfig.getDbConnectionInfo());
            PreparedStatement logStmt = conn
                    .prepareStatement("INSERT INTO auditLog (time,userID,logUser,host,action,details,type,numClips) VALUES(?,?,?,?,?,?,?,?)");
            // Milliseconds since the epoch. userID is always null for actions started here, and
            // logUser is the operating-system account.
            logStmt.setLong(1, System.currentTimeMillis());
            logStmt.setNull(2, Types.INTEGER);
            logStmt.setString(3, System.getProperty("user.name"));
            logStmt.setString(4, logHost);
            logStmt.setString(5, action);
            logStmt.setString(6, details);
            // type is narrowed to short. The values passed in this class are 1 and 3.
            logStmt.setShort(7, (short) type);
            logStmt.setInt(8, numClips);
            logStmt.executeUpdate();
            logStmt.close();

            conn.close();

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null currentSchema means a fresh install from create_catdv.sql. Otherwise every table step
     * newer than currentSchema is queued. Versions are compared as strings, which orders correctly
     * for the table's two-digit "d.dd" form, e.g. "3.95".compareTo("4.00") < 0.
     */
    public void installOrUpdateSchema(String currentSchema) {

        ArrayList<SchemaUpdate> requiredUpdates = new ArrayList<SchemaUpdate>();

        boolean installNewDatabase = currentSchema == null;

        if (installNewDatabase) {
            // A null version marks the install step. perform uses it to call createDatabase first
            // and to skip the version comparison.
            requiredUpdates.add(new SchemaUpdate(null, "create_catdv.sql", SchemaUpdate.SUPPORTS_ALL));
        } else {
            ByRef<Integer> byRefPrimaryFieldSetID = new ByRef<Integer>();

            activeFieldSets = new HashSet<String>();

            // Schemas before 4.00 get the 3.95 readiness check, and schemas before 4.20 get the
            // 4.18 one. Each check fills the field-set outputs the later migration task needs, and
            // a false result cancels the upgrade.
            if (currentSchema.compareTo("4.00") < 0) {
                if (!Schema7MigrationTask.checkServer7Readiness(parent, serverConfig.getDbConnectionInfo(), byRefPrimaryFieldSetID, activeFieldSets)) {
                    return;
                }
                this.primaryFieldSetID = byRefPrimaryFieldSetID.value;

            } else if (currentSchema.compareTo("4.20") < 0) {
                if (!Schema71MigrationTask.checkServer71Readiness(parent, serverConfig.getDbConnectionInfo(), byRefPrimaryFieldSetID, activeFieldSets)) {
                    return;
                }
                this.primaryFieldSetID = byRefPrimaryFieldSetID.value;
            }

            // Steps are queued in table order. For example, from "4.21" the list is 4.22, 4.23,
            // 4.49, 4.50, 4.51, 4.52, 4.53, 4.54.
            for (int i = 0; i < schemaUpdates.length; i++) {
                SchemaUpdate schemaUpdate = schemaUpdates[i];
                if (currentSchema.compareTo(schemaUpdate.version) < 0) {
                    // Only steps up to 3.22 are limited to type 2, so this check can only fire for
                    // schemas older than 3.22.
                    if (schemaUpdate.supports == SchemaUpdate.SUPPORT_MYSQL_ONLY && dbConnInfo.ServerType != 2) {
                        throw new IllegalArgumentException("Upgrading from schema version" + currentSchema
                                + " not supported on this database server");
                    }
                    requiredUpdates.add(schemaUpdate);
                }
            }
        }
        // No queued steps means the schema is already at or past the last table entry.
        if (requiredUpdates.size() == 0) {
            throw new IllegalArgumentException("No available script to update from " + currentSchema + " found");
        }

        // For any monitor status other than 3, the user must agree to stop the application server
        // before the update continues.
        if (StatusMonitor.getInstance().getServerStatus(false, false).status != 3) {
            if (!MessageBox.askOKCancel(parent, "Update Schema", "CatDV Server needs to be stopped to update the schema")) {
                return;
            }
            ProcessUtils.stopCatDVServer(parent, null);
            MessageBox.showMessage(parent, "Update Schema", "Please wait for CatDV Server to stop before updating the database schema.");
        }

        // A backup is offered only when upgrading an existing schema on a subclass that sets
        // supportsBackupRestore. Declining still lets the update go ahead.
        if (supportsBackupRestore && currentSchema != null) {
            if (MessageBox.askYesNo(parent, "Update Schema", "It is recommended that you back up the catdv database BEFORE\n"
                    + "updating the schema. Perform a backup now?")) {
                backupDatabase();
            }
        }

        // A null scripting connection cancels the update without a message here.
        final DbConnectionInfo scriptingConnInfo = getConnectionInfoForScripts();
        if (scriptingConnInfo == null) {
            return;
        }

        // For type 2 the MySQL server version must pass DbManager_MySQL.checkMySQLVersion before
        // any script runs.
        if (scriptingConnInfo.ServerType == 2 && !DbManager_MySQL.checkMySQLVersion(parent, scriptingConnInfo)) {
            return;
        }

        // A one-element array lets the local class update the version while the captured variable
        // stays effectively final.
        final String currentSchemaVersion[] = new String[] { currentSchema };

        // Background task that applies requiredUpdates in order. It implements IProgressListener
        // so that executeScript can drive the same progress display.
        class UpgradeTask extends Task implements IProgressListener {
            UpgradeTask() {
                super("Install/Update Schema", "Applying database schema. This may take a while to complete.", true);
            }

            @Override
            public void updateProgress(int progressPercentage, String msg) {
                // Forwards to Task, so script progress and migration progress both reach one
                // display.
                super.updateProgress(progressPercentage, msg);
            }

            @Override
            public String perform() throws Exception {
                // Blocks until a backup started from the prompt above has released the semaphore,
                // so no step changes data that is still being dumped.
                waitForBackup();
                SchemaUpdate schemaUpdate = null;
                String warning = null;
                try {
                    for (int i = 0; i < requiredUpdates.size(); i++) {
                        schemaUpdate = requiredUpdates.get(i);
                        // Overall progress is the index of the step: with 5 steps, the third (i =
                        // 2) starts at 40%.
                        updateProgress(
                                i * 100 / requiredUpdates.size(),
                                (schemaUpdate.version == null ? "Installing latest schema" : "Applying " + schemaUpdate.version
                                        + " update"));

                        // Only the install step creates the database. Later steps assume it
                        // exists.
                        if (schemaUpdate.version == null)
                            createDatabase(scriptingConnInfo, dbConnInfo);
                        scriptingConnInfo.Database = dbConnInfo.Database;
                        // Compares against the version re-read after the previous step, so a step
                        // is skipped if an earlier script already moved the schema to or past it.
                        // Before the first read, null means run.
                        if (currentSchemaVersion[0] == null || currentSchemaVersion[0].compareTo(schemaUpdate.version) < 0) {
                            if (schemaUpdate.script != null) {

                                File scriptfile = findScriptFile(schemaUpdate.script);
                                // The converted dialect copy goes into a temporary file named
                                // after the script, and that copy is what gets executed.
                                File convertedScriptFile = File.createTempFile(scriptfile.getName().replace(".sql", ""), ".sql");
                                convertScript(scriptfile, convertedScriptFile, scriptingConnInfo.ServerType);
                                String script = loadFile(convertedScriptFile);
                                Log.out("Executing SQL script '" + scriptfile.getName() + "'");
                                // Runs on a new connection from the scripting URL, with this task
                                // as progress listener.
                                String w = DbManager.executeScript(scriptingConnInfo.getUrl(), script, this);
                                // Only the first warning from any script is kept for the final
                                // message.
                                if (warning == null) {
                                    warning = w;
                                }
                            } else if (schemaUpdate.task != null) {
                                Runnable updateTask = null;
                                switch (schemaUpdate.task) {
                                    case SchemaUpdate.TASK_UPDATE_TO_395 :
                                        Log.out("Executing built-in task 'Update to 3.95'");
                                        // Each anonymous subclass sends the migration's progress
                                        // to this task, replacing the step-level percentage while
                                        // it runs.
                                        updateTask = new Schema7MigrationTask(scriptingConnInfo, primaryFieldSetID, activeFieldSets) {
                                            @Override
                                            protected void onProgressUpdate(int progressPercentage, String msg) {
                                                UpgradeTask.this.updateProgress(progressPercentage, msg);
                                            }
                                        };
                                        break;
                                    case SchemaUpdate.TASK_UPDATE_TO_418 :
                                        Log.out("Executing built-in task 'Update to 4.18'");
                                        updateTask = new Schema71MigrationTask(scriptingConnInfo, primaryFieldSetID, activeFieldSets) {
                                            @Override
                                            protected void onProgressUpdate(int progressPercentage, String msg) {
                                                UpgradeTask.this.updateProgress(progressPercentage, msg);
                                            }
                                        };
                                        break;
                                    case SchemaUpdate.TASK_UPDATE_TO_UTFMB4 :
                                        Log.out("Executing built-in task 'Update to " + schemaUpdate.version + " (Update to UTF8MB4)'");
                                        // The entry's own version is passed, so one task class
                                        // serves each UTF8MB4 step.
                                        updateTask = new UpdateToUTF8mb4Task(scriptingConnInfo, schemaUpdate.version) {
                                            @Override
                                            protected void onProgressUpdate(int progressPercentage, String msg) {
                                                UpgradeTask.this.updateProgress(progressPercentage, msg);
                                            }
                                        };
                                        break;
                                    default :
                                        // Reached only if the table holds a task id with no case
                                        // here.
                                        throw new Exception("Unknown task type in schema update table");
                                }
                                // Runs synchronously on the task thread, so the version read below
                                // sees its result.
                                updateTask.run();
                            }
                        }
                        if (currentSchema == null)
                            scriptingConnInfo.Database = dbConnInfo.Database;

                        // Re-read after every step, whatever ran. The next comparison and the
                        // success message both use this value.
                        currentSchemaVersion[0] = getCurrentSchemaVersion(scriptingConnInfo.getUrl());
                    }
                    String msg = "Successfully updated database schema to version " + currentSchemaVersion[0] + ".";
                    if (warning != null) {
                        msg += "\n" + warning;
                    }
                    return msg;
                } catch (Exception ex) {
                    // Wraps any failure with the version of the step that failed. For the install
                    // step this reads "null".
                    throw new Exception(ex.toString() + " while processing update " + schemaUpdate.version, ex);
                }
            }
        }

        Task task = new UpgradeTask();
        // Runs off the calling thread, with parent as owner of the progress display.
        task.performInThread(parent);
    }

    /**
     * Copies data from a database the user picks into the configured target. It refuses when type,
     * host and database name all match the target, because the source would then be the target.
     */
    public void migrateSQLData() {
        DataMigrationDialog connectionDialog = new DataMigrationDialog();
        if (connectionDialog.showDialog()) {
            DbConnectionInfo srcConnectionInfo = connectionDialog.getConnectionInfo();
            DbConnectionInfo targetConnectionInfo = getConnectionInfoForScripts();
            if (targetConnectionInfo == null)
                return;
            targetConnectionInfo.Database = dbConnInfo.Database;

            if (srcConnectionInfo.ServerType == targetConnectionInfo.ServerType && srcConnectionInfo.Host.equals(targetConnectionInfo.Host)
                    && srcConnectionInfo.Database.equals(targetConnectionInfo.Database)) {

                MessageBox.showError(parent, "Invalid Migration Source",
                        "You have selected the currently active database as the source of migration data.\n"
                                + "You need to select the database you want to migrate data from.");
                return;
            }

            // Unlike the schema update, this asks only when the monitor status is exactly 1.
            if (StatusMonitor.getInstance().getServerStatus(false, false).status == 1) {
                if (!MessageBox.askOKCancel(parent, "Shutdown CatDV Server?",
                        "CatDV Server must be shut down before performing the migration. Shut down now?")) {
                    return;
                }
                ProcessUtils.stopCatDVServer(parent, null);
            }

            // The task receives the target connection with the configured database name already
            // applied.
            DataMigrationTask migrateTask = new DataMigrationTask(parent, srcConnectionInfo, targetConnectionInfo);
            migrateTask.performInThread(parent);
        }
    }

    /**
     * Returns a text summary of the configured database. detailed adds the product and driver
     * versions and the catalog and clip counts. It connects through DriverManager directly, not
     * through a subclass's getConnection.
     */
    public static String performSchemaChecks(boolean detailed) throws Exception {
        Connection conn = null;
        StringBuffer buff = new StringBuffer();

        try {
            conn = DriverManager.getConnection(ServerConfiguration.getInstance().getDbConnectionInfo().getUrl());

            if (detailed) {
                DatabaseMetaData dbInfo = conn.getMetaData();
                buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion())
                        .append("\n");
                String ver = dbInfo.getDriverVersion();
                // Drops the text from the first " (" onward, e.g. "5.1 (build)" becomes "5.1". A
                // version without it is kept whole.
                if (ver.indexOf(" (") > 0)
                    ver = ver.substring(0, ver.indexOf(" ("));
                buff.append("Driver: ").append(ver).append("\n");

                Statement sql = conn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM version");
                // Only the first row of the version table is shown, as its first column, a colon,
                // then its second column.
                if (rset.next()) {
                    buff.append(rset.getString(1)).append(": ").append(rset.getString(2)).append("\n");
                }
                rset = sql.executeQuery("SELECT COUNT(*) FROM catalog");
                // COUNT(*) always returns one row, so next() is called without checking its
                // result.
                rset.next();
                int catalogCount = rset.getInt(1);
                rset = sql.executeQuery("SELECT COUNT(*) FROM clip");
                rset.next();
                int clipCount = rset.getInt(1);

                buff.append("Content summary: ").append(catalogCount).append(" catalog(s), ").append(clipCount).append(" clip(s)\n");
                sql.close();
                conn.close();
            } else {
                Statement sql = conn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM version");
                if (rset.next()) {
                    buff.append(rset.getString(1)).append(": ").append(rset.getString(2)).append("\n");
                }
                sql.close();
                conn.close();
            }

            return buff.toString();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Runs a script one statement at a time. Blank lines and lines starting with "--" are dropped,
     * and the remaining trimmed lines are joined with spaces until one ends in ";". That semicolon
     * is removed before execution. For example, "CREATE TABLE t (" and "id INT);" run as "CREATE
     * TABLE t ( id INT)".
     */
    protected static String executeScript(String url, String text, IProgressListener progressListener) throws SQLException {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = DriverManager.getConnection(url);
            stmt = conn.createStatement();

            StringBuffer buffer = new StringBuffer();
            String lines[] = Util.splitLines(text);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("--") || line.length() == 0)
                    continue;

                if (buffer.length() > 0) {
                    buffer.append(" ");
                }

                buffer.append(line);

                // Only a semicolon at the end of a line ends a statement. One in the middle of a
                // line stays inside the SQL.
                if (line.endsWith(";")) {
                    String sql = buffer.substring(0, buffer.length() - 1);
                    System.out.println(sql);

                    stmt.execute(sql);
                    buffer.setLength(0);

                    if (progressListener != null) {
                        // Progress is the share of lines read so far, reported only after a
                        // statement runs.
                        progressListener.updateProgress(i * 100 / lines.length, null);
                    }
                }
            }
            // Leftover text means the last statement had no closing ";". It is rejected rather
            // than silently skipped.
            if (buffer.length() > 0) {
                throw new IllegalArgumentException("Final statement isn't terminated with a semicolon");
            }

            // return any warning
            SQLWarning warning = stmt.getWarnings();
            if (warning != null) {
                warning.printStackTrace();
                return warning.toString();
            }
            return null;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Reads the version of the row whose type is 'DB Schema' over a connection of its own.
     * UpgradeTask calls it after each step.
     */
    protected static String getCurrentSchemaVersion(String url) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(url);
            stmt = conn.createStatement();

            Statement sql = conn.createStatement();
            ResultSet rset = sql.executeQuery("SELECT version FROM version WHERE type='DB Schema'");
            rset.next();
            String installedSchema = rset.getString(1);
            rset.close();

            return installedSchema;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Looks for a script in the catdv.sqlscripts system property directory, or else the configured
     * install path; then in the default install path; then in install/mysql under the first
     * directory. The first existing file wins.
     */
    private File findScriptFile(String script) {
        String dir = System.getProperty("catdv.sqlscripts");
        if (dir == null)
            dir = serverConfig.getInstallPath();
        File file = new File(dir, script);
        if (!file.exists()) {
            file = new File(ServerConfiguration.getDefaultInstallPath(), script);
        }
        if (!file.exists()) {
            file = new File(dir + File.separator + "install" + File.separator + "mysql", script);
        }
        if (file.exists())
            return file;

        // The message names only the first directory searched.
        throw new RuntimeException("Failed to locate " + script + " in " + dir);
    }

    abstract protected void createDatabase(DbConnectionInfo scriptingConnInfo, DbConnectionInfo dbConnInfo) throws SQLException;

    /**
     * Reads the whole file, ending each line, the last one included, with "\n" whatever the
     * original line endings were.
     */
    protected String loadFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        StringBuffer builder = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        return builder.toString();
    }

    /** Tells the listener (if any) and the user that this server type leaves the function to its own tools. */
    protected void notAvailable(ProgressListener progressListener, String title, String msg) {
        // -1 is passed as the progress value with the message. The message box is shown even when
        // there is no listener.
        if (progressListener != null) progressListener.updateProgress(-1, msg);
        MessageBox.showMessage(parent, title, msg);
    }

    abstract public void startDatabaseServer(ProgressListener progressListener);

    abstract public void stopDatabaseServer(ProgressListener progressListener);

    abstract public void backupDatabase();

    abstract public void restoreDatabase();

    // ---------------------------------------
    // --- Schema conversion helper stuff ---

    protected abstract String getConstraintOptions();

    /**
     * Writes the target's replacement for a maxId table. createOrAlterTable calls it instead of
     * creating the table, and insertRow drops maxId inserts to match.
     */
    protected abstract void createMaxIdSequence(PrintStream out);

    /**
     * Dialect hooks called by the converter below, each returning SQL text for the target server
     * type.
     */
    protected abstract String getRenameTable(String oldTableName, String newTableName);

    protected abstract String getRenameColumn(String oldColumnName, String newColumnName);

    protected abstract String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String defaultValue,
            String alteration);

    protected abstract String convertColumnValue(String value);

    protected abstract String getTableType(String tableEngine);

    protected abstract String getTableOptions(String tableEngine);

    protected abstract String quote(String value);

    /**
     * A foreign key found in a column's REFERENCES clause. The converter holds these until the
     * whole script is read and then emits them as ALTER TABLE constraints.
     */
    protected class TableReference {
        public String foreignKeyColumn;
        public String targetTable;
    }

    /**
     * Reader that handles preprocessor directives.
     */
    class ScriptReader {
        /**
         * Source of raw script lines. close() closes it.
         */
        private BufferedReader reader;

        /**
         * Server type of the converted script, compared with the types named by #if directives.
         */
        private int targetServerType;

        /**
         * Type named by the open "#if X" block. 0 means no such block, or its #else part.
         */
        private int currentScriptTarget = 0;

        /**
         * Type whose lines are skipped. Set by "#if !X" or by #else, and cleared by #end.
         */
        private int excludeServerType = 0;

        /**
         * Counts every physical line read, skipped ones included.
         */
        private int lineNumber = 0;

        public ScriptReader(BufferedReader reader, int targetServerType) {
            this.reader = reader;
            this.targetServerType = targetServerType;
        }

        /**
         * Returns the next line meant for the target, or null at end of input, and sets
         * passthrough. Blocks do not nest, since a later #if overwrites the state. For example,
         * with "#if X" where X is type 3 and target 4, the block is skipped. After #else, exclude
         * = 3 and current = 0, so the lines pass for target 4, and #end resets both.
         */
        public String readLine(ByRef<Boolean> passthrough) throws IOException {
            String line;
            while ((line = reader.readLine()) != null) {
                ++lineNumber;

                String trimmedLine = line.trim();

                // Reset on every line read, so a value from an earlier line never carries over.
                passthrough.value = false;
                if (trimmedLine.length() == 0 || trimmedLine.startsWith("--") || trimmedLine.equals("/***") || trimmedLine.equals("***/")) {
                    // Drop comment lines
                    continue;
                } else if (trimmedLine.startsWith("#if")) {
                    String serverTypeName = trimmedLine.substring(3).trim();
                    if (serverTypeName.startsWith("!")) {
                        // The text after #if is mapped through DbConnectionInfo.getServerType. "!"
                        // sets the excluded type and leaves currentScriptTarget as it was.
                        excludeServerType = DbConnectionInfo.getServerType(serverTypeName.substring(1));
                    } else {
                        currentScriptTarget = DbConnectionInfo.getServerType(serverTypeName);
                    }
                    continue;
                } else if (trimmedLine.startsWith("#else")) {
                    excludeServerType = currentScriptTarget;
                    currentScriptTarget = 0;
                    continue;
                } else if (trimmedLine.startsWith("#end")) {
                    currentScriptTarget = 0;
                    excludeServerType = 0;
                    continue;
                } else if (currentScriptTarget != 0 && currentScriptTarget != targetServerType || excludeServerType == targetServerType) {
                    continue;
                }

                // Mark as pass through for supported server types
                if (currentScriptTarget == targetServerType) {
                    passthrough.value = true;
                }
                // For MySQL we default to passthrough
                if (targetServerType == 2) {
                    passthrough.value = true;
                }
                // Lines in a block that excludes MySQL are passed through too
                if (excludeServerType == 2) {
                    passthrough.value = true;
                }

                return line;
            }
            return null;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public void close() throws IOException {
            reader.close();
        }
    }

    /**
     * Writes a dialect copy of the script. Pass-through lines are copied. Other lines are
     * dispatched by their leading keyword to the table, insert, update and rename handlers, or
     * copied when they begin DROP or DELETE. Lines with any other start are dropped.
     */
    public void convertScript(File inFile, File outFile, int serverType) throws IOException {

        ScriptReader in = new ScriptReader(new BufferedReader(new FileReader(inFile)), serverType);
        PrintStream out = new PrintStream(outFile);

        Map<String, List<TableReference>> references = new Hashtable<String, List<TableReference>>();

        String s;
        ByRef<Boolean> passthrough = new ByRef<Boolean>(false);
        while ((s = in.readLine(passthrough)) != null) {
            String line = s.trim();
            System.out.println("Convert: " + line);

            if (passthrough.value) {
                if (serverType == 2) {
                    // For type 2 the script's literal database name is replaced by the configured
                    // one in USE, CREATE DATABASE and GRANT lines. replace changes every
                    // occurrence in the line.
                    if (line.startsWith("USE catdv")) {
                        line = "USE " + dbConnInfo.Database + ";";
                    } else if (line.startsWith("CREATE DATABASE")) {
                        line = line.replace("catdv", dbConnInfo.Database);
                    } else if (line.startsWith("GRANT")) {
                        line = line.replace("ON catdv", "ON " + dbConnInfo.Database);
                    }
                }

                out.println(line);
                continue;
            } else if (line.startsWith("CREATE TABLE") || line.startsWith("ALTER TABLE")) {
                // We handle these the same, converting between the two as needed
                createOrAlterTable(line, references, in, out);
                continue;

            } else if (line.startsWith("INSERT")) {
                insertRow(line, out);
                continue;
            } else if (line.startsWith("UPDATE")) {
                updateRow(line, in, out);
                continue;
            } else if (line.startsWith("RENAME")) {
                renameTable(line, out, references);
                continue;
            } else if (line.startsWith("DROP")) {
                out.println(line);
                continue;
            } else if (line.startsWith("DELETE")) {
                out.println(line);
                continue;
            }
        }

        // Output references after we've had a chance to read all the statements
        if (serverType != 2) {
            ouputReferences(references, in, out);
        }

        out.println();

        in.close();
        out.close();
    }

    /**
     * Reads one CREATE or ALTER TABLE statement up to its terminating line and rebuilds it in the
     * target dialect. Columns and constraints go into one list, indexes into another, and foreign
     * keys into references. It writes one CREATE, or one ALTER per entry, followed by CREATE INDEX
     * statements.
     */
    protected void createOrAlterTable(String createOrUpdateStmtLine, Map<String, List<TableReference>> references, ScriptReader in, PrintStream out)
            throws IOException {
        boolean isAlterTable = createOrUpdateStmtLine.startsWith("ALTER"); // Otherwise CREATE

        // Splitting on spaces, tabs and ";" puts the table name at index 2. "ALTER TABLE a RENAME
        // TO b;" gives six fields, with b at index 5.
        String[] fields = createOrUpdateStmtLine.split("[ \t;]");

        String tableName = fields[2];

        // A maxId table is never created as a table. The subclass writes its sequence instead, and
        // the statement's body lines are left to the caller's loop.
        if (!isAlterTable && tableName.equals("maxId")) {
            createMaxIdSequence(out);
            return;
        } else if (isAlterTable && fields.length >= 6 && fields[3].startsWith("RENAME")) {
            // ALTER TABLE x RENAME TO y;
            out.println(getRenameTable(tableName, fields[5]));
            return;
        }

        List<String> columns = new ArrayList<String>();
        List<String> indexes = new ArrayList<String>();
        String s;
        ByRef<Boolean> passthrough = new ByRef<Boolean>(false);
        boolean endOfStatement = false;
        String tableEngine = null;
        Map<String, Integer> columnIndex = new HashMap<String, Integer>();
        while (endOfStatement == false && (s = in.readLine(passthrough)) != null) {
            String line = s.trim();
            // A lone "(" opens the column list and adds nothing.
            if (line.equals("(")) {
                continue;
            } else if (line.startsWith(")") && line.endsWith(";")) {
                // Text between ")" and ";" is the table engine or options. For example, ")
                // ENGINE=X;" gives " ENGINE=X", leading space included.
                if (line.length() > 2) {
                    // Table engine/options between the closing bracket and the semicolon
                    tableEngine = line.substring(1, line.length() - 1);
                }
                // End of table
                endOfStatement = true;
                continue;
            } else {
                if (line.endsWith(",") || line.endsWith(";")) {
                    // A trailing comma or semicolon is removed. A semicolon also ends the
                    // statement, which is how a single-line ALTER body finishes.
                    endOfStatement = line.endsWith(";");
                    line = line.substring(0, line.length() - 1);
                }
            }

            if (passthrough.value) {
                // Lines already in the target dialect are added as they stand.
                columns.add(line);
                continue;
            }

            fields = line.split("[ \t]");
            int field = 0;

            String alteration = "";
            String oldName = null;
            // In an ALTER, the first word is the alteration keyword. "CHANGE COLUMN old new INT"
            // gives alteration "CHANGE ", oldName "old" and column "new".
            if (isAlterTable) {
                alteration = fields[field++] + " ";
                if (alteration.startsWith("CHANGE")) {
                    // Might have a COLUMN keyword
                    if (fields[field].startsWith("COLUMN")) {
                        field++;
                    }
                    oldName = fields[field++];
                } else if (alteration.startsWith("ADD") && fields[field].startsWith("COLUMN")) {
                    // Might have a COLUMN keyword
                    field++;
                }
            }

            String columnOrCommand = fields[field++];
            // Lines starting with these keywords describe keys rather than columns. Each is
            // handled below and never becomes a column definition.
            if (columnOrCommand.startsWith("PRIMARY") || columnOrCommand.startsWith("CONSTRAINT") || columnOrCommand.startsWith("KEY")
                    || columnOrCommand.startsWith("UNIQUE")) {
                // Primary key, key or constraint
                if (columnOrCommand.startsWith("PRIMARY") || columnOrCommand.startsWith("CONSTRAINT")) {
                    columns.add(line);
                } else if (columnOrCommand.startsWith("KEY")) {
                    // Add an index to the table
                    String indexColumnSpec = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
                    String indexName = line.substring(line.indexOf("KEY") + 3, line.indexOf('(')).trim();
                    String[] indexColumns = indexColumnSpec.split(",");
                    String convertedIndexColumns = "";
                    for (int i = 0; i < indexColumns.length; i++) {
                        if (i > 0)
                            convertedIndexColumns += ",";

                        if (!indexColumns[i].contains("(")) {
                            convertedIndexColumns += indexColumns[i].trim();
                        } else {
                            // Column with a key length spec
                            String indexedColumn = indexColumns[i].substring(0, indexColumns[i].indexOf("(")).trim();
                            // A length-limited "value" is indexed through an added column valueIdx
                            // VARCHAR(20), placed right after value. value must be declared
                            // earlier in the same statement, or the lookup finds no position.
                            if (indexedColumn.equals("value")) {
                                // Special handling for indexed metadata values
                                String indexColumnName = indexedColumn + "Idx";
                                convertedIndexColumns += indexColumnName;
                                int indexedColumnIndex = columnIndex.get(indexedColumn);
                                columns.add(indexedColumnIndex + 1, getColumnDefinition(tableName, indexColumnName, "VARCHAR(20)", true, null, ""));
                            }
                        }
                    }
                    if (convertedIndexColumns.length() > 0) {
                        if (indexName.length() == 0) {
                            // An unnamed index gets a name built from the table and columns. Table
                            // t with "a ASC,b" gives t_a_b_idx.
                            indexName = tableName + "_" + convertedIndexColumns.replace("ASC", "").replace(" ", "").replace(",", "_") + "_idx";
                        }
                        indexes.add("CREATE INDEX " + indexName + " ON " + tableName + "(" + convertedIndexColumns + ")");
                    }
                } else if (columnOrCommand.startsWith("UNIQUE")) {
                    // Unique constraint
                    String indexColumns = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
                    // Named by position. If two entries come before it, the constraint is t_uniq3.
                    // In an ALTER the keyword, e.g. "ADD ", is put in front.
                    columns.add(alteration + "CONSTRAINT " + tableName + "_uniq" + (columns.size() + 1) + " UNIQUE (" + indexColumns + ")");
                }
                continue;
            }

            if (alteration.startsWith("DROP") && columnOrCommand.startsWith("COLUMN")) {
                // drop column
                columns.add("DROP COLUMN " + fields[2]);
                continue;
            }

            // Real column
            String columnType = fields[field++];
            // "INT UNSIGNED" is joined into one type so the dialect hook sees it whole.
            if (columnType.equals("INT") && fields.length > field && fields[field].equals("UNSIGNED")) {
                columnType = "INT UNSIGNED";
                ++field;
            }

            Boolean nullable = true;
            // The optional clauses are matched only in the order NOT NULL, DEFAULT, AFTER,
            // REFERENCES. A clause out of that order is not recognized.
            if (fields.length > field + 1 && fields[field].equals("NOT") && fields[field + 1].equals("NULL")) {
                nullable = false;
                field += 2;
            }

            String defaultValue = null;
            if (fields.length > field + 1 && fields[field].equals("DEFAULT")) {
                defaultValue = fields[field + 1];
                field += 2;
            }

            String afterColumn = null;
            if (fields.length > field + 1 && fields[field].equals("AFTER")) {
                afterColumn = fields[field + 1];
                field += 2;
            }

            // "catalogID INT REFERENCES catalog" records a key from this table's catalogID to
            // catalog. The constraint itself is written after the whole script.
            if (fields.length > field + 1 && fields[field].equals("REFERENCES")) {
                String referencesTable = fields[field + 1];
                List<TableReference> tableReferences = references.get(tableName);
                if (tableReferences == null) {
                    tableReferences = new ArrayList<TableReference>();
                    references.put(tableName, tableReferences);
                }
                TableReference reference = new TableReference();
                reference.targetTable = referencesTable;
                reference.foreignKeyColumn = columnOrCommand;
                tableReferences.add(reference);
                field += 2;
            }

            // Saves the column's list position before adding it, so a later KEY on value can
            // insert valueIdx right after it.
            columnIndex.put(columnOrCommand, columns.size());

            columns.add(getColumnDefinition(tableName, columnOrCommand, columnType, nullable, defaultValue, alteration)
                    + (afterColumn != null ? " AFTER " + afterColumn : ""));
            // A CHANGE that also renames emits the column definition plus the dialect's rename of
            // old to new.
            if (alteration.startsWith("CHANGE") && oldName != null && !oldName.equals(columnOrCommand)) {
                columns.add(getRenameColumn(oldName, columnOrCommand));
            }
        }

        out.println();

        // CREATE writes every collected entry in one statement, with a comma after each entry
        // except the last.
        if (!isAlterTable) {
            out.println("CREATE " + getTableType(tableEngine) + " TABLE " + tableName + " (");
            for (int i = 0; i < columns.size(); i++) {
                out.println("    " + columns.get(i) + (i < columns.size() - 1 ? "," : ""));
            }
            out.println(")" + getTableOptions(tableEngine) + ";");
        } else {
            // We don't output a combined statement in this case, though maybe could
            for (int i = 0; i < columns.size(); i++) {
                // ALTER repeats the original header line for each entry, so two entries give two
                // separate statements.
                out.println(createOrUpdateStmtLine);
                out.println("    " + columns.get(i) + ";");
            }
        }

        // Indexes are done outside CREATE statements
        for (int i = 0; i < indexes.size(); i++) {
            out.println(indexes.get(i) + ";");
        }
    }

    /**
     * Handles "RENAME TABLE a TO b". Pending references are moved to the new name, so the
     * constraints written at the end name the table as it will exist.
     */
    private void renameTable(String renameTableLine, PrintStream out, Map<String, List<TableReference>> references) {
        String[] fields = renameTableLine.split("[ \t]");
        String oldTableName = fields[2];
        String newTableName = fields[4];
        out.println(getRenameTable(oldTableName, newTableName));
        List<TableReference> tableReferences = references.get(oldTableName);
        if (tableReferences != null) {
            references.remove(oldTableName);
            references.put(newTableName, tableReferences);
        }
    }

    /**
     * Rewrites a VALUES insert through convertColumnValue, one value at a time. Inserts into maxId
     * are dropped because that table is replaced by a sequence. INSERT ... SELECT is copied as it
     * is.
     */
    protected void insertRow(String insertStmtLine, PrintStream out) {
        String[] fields = insertStmtLine.split("[ \t]");
        String tableName = fields[2];

        if (tableName.equals("maxId"))
            return;

        if (insertStmtLine.contains("SELECT")) {
            // Passed through unchanged
            out.println(insertStmtLine);
        } else {
            int valuesIndex = insertStmtLine.indexOf("VALUES");
            // For "INSERT INTO t (a,b) VALUES (1,'x');" the text between the "(" after VALUES and
            // the last ")" is "1,'x'". It is split on commas into "1" and "'x'".
            String columnSpecs = insertStmtLine.substring(insertStmtLine.indexOf('(', valuesIndex) + 1, insertStmtLine.lastIndexOf(')'));

            String values[] = columnSpecs.split(",");

            // Everything before VALUES, column list included, is kept as written.
            String insertStmt = insertStmtLine.substring(0, valuesIndex) + " VALUES (";

            for (int i = 0; i < values.length; i++) {
                insertStmt += (i > 0 ? "," : "");
                insertStmt += convertColumnValue(values[i].trim());
            }

            insertStmt += ");";

            out.println("");
            out.println(insertStmt);
        }
    }

    /**
     * Copies the statement line unchanged after a blank line.
     */
    protected void updateRow(String updateStmtLine, ScriptReader in, PrintStream out) {
        // Passed through unchanged
        out.println("");
        out.println(updateStmtLine);
    }

    /**
     * Writes one ALTER TABLE ... ADD CONSTRAINT per recorded reference, with the dialect's
     * constraint options. clip → catalog via catalogID is named clip_catalog_catalogID. Tables
     * come out in Hashtable key order.
     */
    private void ouputReferences(Map<String, List<TableReference>> references, ScriptReader in, PrintStream out) {
        for (String tableName : references.keySet()) {
            List<TableReference> tableReferences = references.get(tableName);
            out.println("");
            for (int i = 0; i < tableReferences.size(); i++) {
                TableReference ref = tableReferences.get(i);
                String options = getConstraintOptions();

                out.println("ALTER TABLE " + tableName);
                out.println("    ADD CONSTRAINT " + tableName + "_" + ref.targetTable + "_" + ref.foreignKeyColumn + " FOREIGN KEY("
                        + ref.foreignKeyColumn + ") REFERENCES " + ref.targetTable + options + ";");
            }
        }
    }

    /**
     * Progress callback used by executeScript and UpgradeTask. It is declared here, separate from
     * the imported ProgressListener used by the start and stop hooks.
     */
    interface IProgressListener {
        public void updateProgress(int progressPercentage, String msg);
    }

}
