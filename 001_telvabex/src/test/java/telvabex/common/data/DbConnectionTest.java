/*
 * Checks that DbConnection maps annotated objects to and from an in-memory H2 table, and that
 * DbConnectionInfo parses, rebuilds and round-trips connection strings. One static TestConnection
 * is opened and its table created before any test, and closed after all of them. Every database
 * call in a test goes through tx, which runs a lambda inside a Transaction. Tests share the table,
 * so each one inserts rows under its own IDs.
 */
package telvabex.common.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.shared.annotations.DbColumn;
import telvabex.catdv.shared.annotations.DbTable;
import telvabex.util.ByRef;

/**
 * DbConnection writes an annotated object to H2 and reads it back; DbConnectionInfo reads and
 * writes its URLs and prefs strings.
 */
class DbConnectionTest {

	/**
	 * Seven annotated fields become columns, with seqNo stored under the name seq. notAColumn has
	 * no annotation, so it is never written: row() sets it to "x" and it reads back as null.
	 */
	@DbTable(name = "testRow")
	public static class TestRow {
		@DbColumn(id = true)
		public int ID;
		@DbColumn(name = "seq", seqNo = true)
		public int seqNo;
		@DbColumn
		public String name;
		@DbColumn
		public Integer parentID;
		@DbColumn
		public long created;
		@DbColumn
		public boolean flag;
		@DbColumn
		public byte[] data;
		public String notAColumn;
	}

	/** Runs each body in a transaction, as the repositories do. */
	static class TestConnection extends DbConnection {
		/**
		 * The body may throw checked exceptions, which lets JDBC calls such as executeQuery appear
		 * directly inside test lambdas.
		 */
		interface Body<T> {
			T run(TestConnection db) throws Exception;
		}

		TestConnection(DbConnectionInfo info) {
			super(info);
		}

		<T> T tx(Body<T> body) {
			// Each call builds a fresh anonymous Transaction whose transaction() hands this
			// connection to the body, and execute() returns the body's value to the test.
			return new Transaction<T>("test") {
				@Override
				protected T transaction() throws Exception {
					return body.run(TestConnection.this);
				}
			}.execute();
		}

		/**
		 * Errors reported through here come back as a RuntimeException that carries the message
		 * and the original cause, so a failing body fails the test with its cause attached.
		 */
		@Override
		protected RuntimeException reportError(Exception e, String msg) {
			return new RuntimeException(msg, e);
		}
	}

	private static TestConnection db;

	@BeforeAll
	static void open() throws Exception {
		// The in-memory database lives only while the JVM does, and DB_CLOSE_DELAY=-1 keeps it
		// alive between connections. Because the table is shared and ID is the primary key, each
		// test uses distinct IDs (1–2, 10, 20–21) so test order can't cause clashes.
		db = new TestConnection(new DbConnectionInfo("jdbc:h2:mem:dbconnection;DB_CLOSE_DELAY=-1"));
		db.execUpdate("CREATE TABLE testRow (ID INT NOT NULL PRIMARY KEY, seq INT, name VARCHAR(255), parentID INT, created BIGINT, flag TINYINT(1), data LONGBLOB)");
	}

	@AfterAll
	static void close() throws Exception {
		db.close();
	}

	private static TestRow row(int id, String name, Integer parentID) {
		TestRow row = new TestRow();
		row.ID = id;
		row.name = name;
		row.parentID = parentID;
		row.created = 1234567890123L;
		row.flag = true;
		row.data = new byte[] { 1, 2, 3 };
		row.notAColumn = "x";
		return row;
	}

	@Test
	void writesAndReadsBackAnAnnotatedObject() {
		// The sum is there only so the lambda returns a value, as Body requires.
		db.tx(c -> c.insertObject(row(1, "first", null)) + c.insertObject(row(2, "second", 1)));

		TestRow read = db.tx(c -> c.loadObject(new TestRow(), 2));
		assertEquals("second", read.name);
		assertEquals(Integer.valueOf(1), read.parentID);
		assertEquals(1234567890123L, read.created);
		assertTrue(read.flag);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.data);
		assertNull(read.notAColumn);

		// This overload looks a row up by a column value instead of by its ID.
		TestRow first = db.tx(c -> c.loadObject(new TestRow(), "name", "first"));
		assertEquals(1, first.ID);
		assertNull(first.parentID);
	}

	@Test
	void updateChecksTheSequenceNumber() {
		// row() leaves seqNo at 0, so the stored seq is 0. An update that carries 7 matches no row
		// and returns 0; the one that carries 0 matches and returns 1.
		db.tx(c -> c.insertObject(row(10, "old", null)));
		TestRow stale = row(10, "new", 5);
		stale.seqNo = 7;
		assertEquals(0, db.tx(c -> c.updateObjectWithMatchingSeqNum(stale)).intValue());
		stale.seqNo = 0;
		assertEquals(1, db.tx(c -> c.updateObjectWithMatchingSeqNum(stale)).intValue());
		assertEquals("new", db.tx(c -> c.loadObject(new TestRow(), 10)).name);
	}

	@Test
	void readsJoinedRowsByOffsetAndDataSets() throws Exception {
		db.tx(c -> c.insertObject(row(20, "parent", null)) + c.insertObject(row(21, "child", 20)));
		String[] names = db.tx(c -> {
			// c.* followed by p.* puts the child's seven columns first and the joined parent's
			// seven after them.
			ResultSet rs = c.getConnection().createStatement().executeQuery("SELECT c.*, p.* FROM testRow c LEFT JOIN testRow p ON (p.ID = c.parentID) WHERE c.ID IN (20,21) ORDER BY c.ID");
			ByRef<Integer> offset = new ByRef<Integer>(0);
			rs.next();
			TestRow parent = c.readFromResultSet(rs, new TestRow(), offset);
			TestRow none = c.readFromResultSetOrNull(rs, new TestRow(), offset);
			// Each read moves offset forward by the seven mapped columns, 0 to 7 to 14. Row 20 has
			// no parent, so its joined columns are all null and the OrNull read returns null.
			assertEquals(14, offset.value.intValue());
			rs.next();
			// Without an offset, reading starts at the first column. Setting offset to 7 then
			// reads the joined copy of row 20.
			TestRow child = c.readFromResultSet(rs, new TestRow());
			offset.value = 7;
			TestRow itsParent = c.readFromResultSetOrNull(rs, new TestRow(), offset);
			rs.close();
			return new String[] { parent.name, none == null ? null : none.name, child.name, itsParent.name };
		});
		assertArrayEquals(new String[] { "parent", null, "child", "parent" }, names);

		DataSet ds = db.execDataSetQuery("SELECT ID, name FROM testRow WHERE ID=21");
		assertEquals(1, ds.rows.size());
		assertEquals("child", ds.rows.get(0).get("name"));
		assertEquals(2, ds.columns.length);

		assertEquals(1, db.tx(c -> c.deleteObject(TestRow.class, 21)).intValue());
	}

	@Test
	void reflectorMapsAnnotatedFieldsInOrder() {
		ByRef<DbTableColumn> id = new ByRef<DbTableColumn>();
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(TestRow.class, id);
		assertEquals("testRow", DataObjectReflector.getTableName(TestRow.class));
		assertEquals(7, columns.length);
		assertEquals("seq", columns[1].columnName);
		assertTrue(columns[1].isSeqNo);
		assertEquals("ID", id.value.columnName);
		// Six is the seven mapped columns without ID.
		assertEquals(6, DataObjectReflector.getNonIDColumns(TestRow.class, null).length);
	}

	@Test
	void connectionInfoReadsUrlsAndPrefsStrings() {
		DbConnectionInfo mysql = new DbConnectionInfo("jdbc:mysql://dbhost/catdv?user=u&password=p");
		assertEquals(2, mysql.ServerType);
		assertEquals("dbhost", mysql.Host);
		assertEquals("catdv", mysql.Database);
		assertEquals("u", mysql.Username);
		assertEquals("jdbc:mariadb://dbhost/catdv?user=u&password=p", mysql.getUrl());
		assertEquals("jdbc:mariadb://dbhost/catdv?user=u&password=*****", mysql.toString());
		mysql.Database = null;
		assertEquals("jdbc:mariadb://dbhost/?user=u&password=p", mysql.getUrl());

		DbConnectionInfo h2 = new DbConnectionInfo("jdbc:h2:/data/catdv;IFEXISTS=TRUE;USER=a;PASSWORD=b");
		assertEquals(1, h2.ServerType);
		assertEquals("/data/catdv", h2.Database);
		assertFalse(h2.AutoCreate);
		// IFEXISTS=TRUE clears AutoCreate. getUrl rebuilds the URL with H2_FLAGS after the path
		// and AUTO_SERVER=TRUE before the credentials.
		assertEquals("jdbc:h2:/data/catdv" + DbConnectionInfo.H2_FLAGS + ";IFEXISTS=TRUE;AUTO_SERVER=TRUE;USER=a;PASSWORD=b", h2.getUrl());
		assertEquals('H', h2.getShortType());

		DbConnectionInfo sqlServer = new DbConnectionInfo("jdbc:sqlserver://box:1433;databaseName=cat;user=sa;password=x;y");
		assertEquals(4, sqlServer.ServerType);
		assertEquals("cat", sqlServer.Database);
		assertEquals("1433", sqlServer.Port);

		DbConnectionInfo oracle = new DbConnectionInfo("jdbc:oracle:thin:scott/tiger@//orahost:1521/XE");
		assertEquals("orahost", oracle.Host);
		assertEquals("XE", oracle.Database);
		assertEquals("tiger", oracle.Password);

		for (DbConnectionInfo info : new DbConnectionInfo[] { mysql, h2, sqlServer, oracle, new DbConnectionInfo(1) }) {
			// Every parsed or default info must come back equal after a trip through its prefs
			// string.
			assertEquals(info, new DbConnectionInfo(info.getPrefsString()));
		}
		DbConnectionInfo odd = new DbConnectionInfo(2);
		odd.Password = "a;b=c&d";
		// A password full of ;, = and & must survive the same trip, since those characters also
		// appear as separators in the URLs above.
		assertEquals(odd, new DbConnectionInfo(odd.getPrefsString()));
		assertEquals(2, DbConnectionInfo.getServerType("MYSQL"));
		assertEquals(4, DbConnectionInfo.getServerType("SQLServer"));
	}

	@Test
	void dbNullIntegerIsItsOwnObject() {
		// A reference comparison against the marker can match only the marker, never a boxed
		// MIN_VALUE read from a column.
		assertNotSame(Integer.valueOf(Integer.MIN_VALUE), DbNull.Integer);
	}
}
