/*
 * Tests the database library against one embedded Derby database that createDatabase builds once
 * in a temporary folder. createDatabase sets up a single data source with a pool of four
 * connections, registers the item table and creates and fills both tables by running an SQL update
 * file. The rows helper reads the item table back as "ID:Name" strings, so each test can check
 * what its operation left behind. All tests share the same database, so each works on its own IDs:
 * 1 from the setup, 2 to 5 from the loaders and 10 from GLSQL.
 */
package com.lanvivia.glbase.gldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXML;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gldb library on an embedded Derby database in a temporary folder: the updater, the loaders,
 * GLSQL, the sequence and the connection pool.
 */
class GLDBTest {
	/**
	 * Static, so the Derby system folder and the database under it are shared by every test in the
	 * class.
	 */
	@TempDir
	static Path _dir;

	/**
	 * The constant names are used as the column names of the item table, as the generated "insert
	 * into H3Item (ID,Name)" shows.
	 */
	enum Item implements IGLColumn {
		ID, Name
	}

	/**
	 * Only the value column is named; tests pick the sequence row with the literal where text
	 * "SequenceID=7".
	 */
	enum Seq implements IGLColumn {
		NextValue
	}

	/**
	 * Each constant's name is used as its table name in the generated SQL.
	 */
	enum ETable implements IGLTable {
		H3Item, H3Seq;

		@Override
		public String getAbbrev() {
			return name();
		}

		@Override
		public Class<? extends Enum<?>> getColumnEnumClass() {
			// Pairs each table with its column enum, so GLSQL can resolve Item or Seq columns for
			// it.
			return this == H3Item ? Item.class : Seq.class;
		}

		@Override
		public String getDataSourceName() {
			return null;
		}
	}

	@BeforeAll
	static void createDatabase() throws Exception {
		GLUtil.initializeProgram(null, null, null);
		// Both the Derby system folder and the database path lie in the temporary folder. The pool
		// test counts on MaxConnections='4'.
		GLDataSource.initialize(new GLXML("<DataSources><H3 Active='Y' Default='Y' Type='Derby' DerbySystemDir='" + _dir
				+ "' Name='" + _dir + "/db' InitialConnections='1' MaxConnections='4' ConnectionTimeoutMillis='200'/>"
				+ "</DataSources>").getTopElement());
		GLDBUtil.registerTable(ETable.H3Item);
		// Statements end with ";" and a "--" line sits between two of them. The update leaves row
		// 1 named 'b', and sequence row 7 starts at 100, the lowest value the sequence test
		// expects.
		final Path sqlFile = Files.writeString(_dir.resolve("update.sql"),
				"create table H3Item (ID int not null primary key, Name varchar(20));\n"
						+ "insert into H3Item (ID, Name) values (1, 'a');\n-- a comment line\nupdate H3Item set Name = 'b' where ID = 1;\n"
						+ "create table H3Seq (SequenceID int not null, NextValue bigint not null);\n"
						+ "insert into H3Seq (SequenceID, NextValue) values (7, 100);\n");
		GLDatabaseUpdater.applyUpdatesFromSQLFile(sqlFile.toString());
	}

	/**
	 * Selects every column of the item table in ID order under the given where text and formats
	 * each row as "ID:Name", for example "1:b".
	 */
	private static List<String> rows(final String where) throws GLDBException {
		final GLSQL select = GLSQL.select().from(ETable.H3Item).orderBy("ID");
		select.whereAnd(0, where, 0).open();
		final List<String> result = new ArrayList<>();
		while (select.next()) {
			result.add(select.asInt(Item.ID) + ":" + select.asString(Item.Name));
		}
		// Closing gives the connection back to the pool, which holds only four connections.
		select.close();
		return result;
	}

	@Test
	void updaterRunsTheSQLFileAndConvertsAndCreatesTables() throws Exception {
		// "1:b" rather than "1:a" shows that the setup file's update ran after its insert.
		assertEquals(List.of("1:b"), rows("ID = 1"));

		// This file has no ";" and one column per line. The expected XML maps int to Int,
		// decimal(10,2) to Decimal with Precision 10 and Scale 2, and varchar(5) to String with
		// Precision 5, and turns "not null" into CanBeNull='N'.
		final Path sqlFile = Files.writeString(_dir.resolve("convert.sql"),
				"create table Conv (\n  ConvID int not null,\n  Amount decimal(10,2),\n  Code varchar(5)\n)\n");
		assertEquals("<Table Name='Conv'><Column Name='ConvID' DataType='Int' CanBeNull='N' SQLType='int'/>"
				+ "<Column Name='Amount' DataType='Decimal' Precision='10' Scale='2' CanBeNull='Y' SQLType='decimal(10,2)'/>"
				+ "<Column Name='Code' DataType='String' Precision='5' CanBeNull='Y' SQLType='varchar(5)'/></Table>",
				GLDatabaseUpdater.convertToXMLFromSQL(sqlFile.toString()).toString());
		// The closing parenthesis shares the last column's line, and that column must still be
		// converted.
		final Path attachedFile = Files.writeString(_dir.resolve("attached.sql"), "create table Att (\n  AttID int not null,\n  Code varchar(5))\n");
		assertEquals("<Table Name='Att'><Column Name='AttID' DataType='Int' CanBeNull='N' SQLType='int'/>"
				+ "<Column Name='Code' DataType='String' Precision='5' CanBeNull='Y' SQLType='varchar(5)'/></Table>",
				GLDatabaseUpdater.convertToXMLFromSQL(attachedFile.toString()).toString());

		// Uses the Type, Null and Length attributes rather than the converter's output form. The
		// primary index on MadeID is what makes the second insert below fail with "duplicate key".
		GLDatabaseUpdater.createTableFromXML(new GLXML("<Table Name='H3Made'><Column Name='MadeID' Type='int' Null='N'/>"
				+ "<Column Name='Label' Type='varchar' Length='9'/><Column Name='Amount' Type='decimal' Precision='8' Scale='2'/>"
				+ "<Index Primary='Y' Columns='MadeID'/></Table>").getTopElement());
		GLDBUtil.execSQL("insert into H3Made (MadeID, Label) values (1, 'x')");
		final GLDBException duplicate = assertThrows(GLDBException.class,
				() -> GLDBUtil.execSQL("insert into H3Made (MadeID, Label) values (1, 'y')"));
		assertTrue(duplicate.getMessage().contains("duplicate key"), duplicate.getMessage());
		// Reads the column through plain JDBC to see what Derby actually built. Derby stores
		// unquoted names in upper case, hence "H3MADE" and "AMOUNT".
		try (Connection connection = DriverManager.getConnection("jdbc:derby:" + _dir + "/db");
				ResultSet amount = connection.getMetaData().getColumns(null, null, "H3MADE", "AMOUNT")) {
			assertTrue(amount.next());
			assertEquals("8,2", amount.getInt("COLUMN_SIZE") + "," + amount.getInt("DECIMAL_DIGITS"));
		}
	}

	@Test
	void loadersPutRowsFromStringsAndFromASheetIntoTheTable() throws Exception {
		// The first string is the header. In "x, 'y'" the double quotes are removed, while the
		// comma and the apostrophe stay in the value.
		GLDataLoader.loadFromStrings("H3Item", new String[] { "ID,Name", "2,\"x, 'y'\"", "3,z" });
		assertEquals(List.of("2:x, 'y'", "3:z"), rows("ID in (2, 3)"));

		final Path xlsx = _dir.resolve("items.xlsx");
		final XSSFWorkbook workbook = new XSSFWorkbook();
		try (FileOutputStream out = new FileOutputStream(xlsx.toFile())) {
			final XSSFSheet sheet = workbook.createSheet();
			// Header row: cell A holds the table name, then "*ID", a "Note" column the table
			// lacks, and "Name". Data rows leave cell A empty.
			final XSSFRow header = sheet.createRow(0);
			header.createCell(0).setCellValue("H3Item");
			header.createCell(1).setCellValue("*ID");
			header.createCell(2).setCellValue("Note");
			header.createCell(3).setCellValue("Name");
			for (int id = 4; id <= 5; id++) {
				// Sheet row = id - 3, so IDs 4 and 5 land in rows 1 and 2 under the header.
				final XSSFRow row = sheet.createRow(id - 3);
				row.createCell(1).setCellValue(id);
				// A column that the table does not have, holding a formula whose result is text.
				row.createCell(2).setCellFormula("\"junk\"");
				row.createCell(3).setCellValue("n" + id);
			}
			// Stores each formula's result in the file, so the "Note" cells carry the text "junk"
			// as their value.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
			workbook.write(out);
		}
		new GLDataLoaderXLS(ETable.values(), xlsx.toString());
		// The second load of the same rows must not throw even though ID is the primary key, and
		// it must leave one row per ID.
		new GLDataLoaderXLS(ETable.values(), xlsx.toString());
		assertEquals(List.of("4:n4", "5:n5"), rows("ID in (4, 5)"));
	}

	@Test
	void glSQLBuildsSelectInsertUpdateAndDelete() throws Exception {
		// The apostrophe in O'Neil is doubled inside the SQL literal.
		final GLSQL insert = GLSQL.insert(ETable.H3Item, false).setValue(Item.ID, 10).setValue(Item.Name, "O'Neil");
		assertEquals("insert into H3Item (ID,Name) values (10,'O''Neil')", insert.getSQL().toString());
		assertEquals(1, insert.execute());
		// An empty string is written as SQL null.
		final GLSQL update = GLSQL.update(ETable.H3Item).setValue(Item.Name, "");
		update.whereAnd(Item.ID, IGLDBEnums.EGLDBOp.Equals, 10);
		assertEquals("update H3Item set Name=null where ID=10", update.getSQL().toString());
		assertEquals(1, update.execute());

		final GLSQL select = GLSQL.select(Item.ID).from(ETable.H3Item).orderBy(ETable.H3Item, Item.ID, false);
		// Comparing with "" matches both null and empty names, so row 10, which the update set to
		// null, is found.
		select.whereAnd(Item.Name, IGLDBEnums.EGLDBOp.Equals, "").open();
		assertEquals("select ID from H3Item where (Name is null  or Name='') order by H3Item.ID desc",
				select.getSQL().toString());
		assertTrue(select.next());
		assertEquals(10, select.asInt(Item.ID));
		select.close();

		// The empty column value map that one caller fills is not the one the next caller gets.
		GLColumnValueMap.getEmptyColumnValueMap().put(Item.Name, "x");
		assertTrue(GLColumnValueMap.getEmptyColumnValueMap().isEmpty());

		// A delete with no where clause is refused before it reaches the database.
		final GLSQL deleteAll = GLSQL.delete(ETable.H3Item);
		assertTrue(assertThrows(GLDBException.class, deleteAll::execute).getMessage().contains("WhereClauseIsRequired"));
		final GLSQL delete = GLSQL.delete(ETable.H3Item).whereAnd(Item.ID, IGLDBEnums.EGLDBOp.Equals, 10);
		// Removes row 10 again, so the item table is left as the other tests expect.
		assertEquals(1, delete.execute());
	}

	@Test
	void sequenceValuesStayUniqueWhenTheRowChangesUnderAnotherCaller() throws Exception {
		// Two threads each draw 30 values from the same row 7 under their own sequence name. 60
		// distinct values with a minimum of 100 and a maximum of 159 means every value from 100 to
		// 159 was handed out exactly once.
		final List<Long> values = Collections.synchronizedList(new ArrayList<>());
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		final List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 2; t++) {
			final String sequenceName = "s" + t;
			threads.add(new Thread(() -> {
				try {
					for (int i = 0; i < 30; i++) {
						values.add(GLDBUtil.getNextSequenceValue(sequenceName, ETable.H3Seq, Seq.NextValue,
								"SequenceID=7", 1));
					}
				} catch (final Throwable e) {
					// An exception in a worker thread would otherwise be lost; it is collected
					// here and checked after the join.
					errors.add(e);
				}
			}));
		}
		threads.forEach(Thread::start);
		for (final Thread thread : threads) {
			thread.join();
		}
		assertEquals(List.of(), errors);
		assertEquals(60, new TreeSet<>(values).size(), values.toString());
		assertEquals(100L, Collections.min(values));
		assertEquals(159L, Collections.max(values));
	}

	@Test
	void poolStopsAtMaxConnectionsAndReconnectsAfterTheDatabaseDropsThem() throws Exception {
		// Opening a query again, or running a new statement on an open result set, gives its connection back first.
		final GLSQL again = GLSQL.select().from(ETable.H3Item);
		final GLResultSet resultSet = GLResultSet.create("select ID from H3Item");
		// Five rounds of two reopens would take ten connections if each reopen kept its old one.
		// The pool holds four, so the loop only finishes if every reopen gives its connection back
		// first.
		for (int i = 0; i < 5; i++) {
			again.open();
			resultSet.executeSQL("select ID from H3Item");
		}
		again.close();
		resultSet.close();

		final List<GLSQL> open = new ArrayList<>();
		// These four queries take every connection in the pool, so a fifth open fails until one of
		// them is closed.
		for (int i = 0; i < 4; i++) {
			open.add(GLSQL.select().from(ETable.H3Item).open());
		}
		final GLSQL fifth = GLSQL.select().from(ETable.H3Item);
		assertTrue(assertThrows(GLDBException.class, fifth::open).getMessage().contains("ErrorGettingConnectionObject"));
		open.get(0).close();
		fifth.open().close();
		for (final GLSQL sql : open) {
			sql.close();
		}

		// Shutting the database down drops every connection of the pool; the one an open query
		// holds still goes back to the pool when the query is closed.
		final GLSQL held = GLSQL.select().from(ETable.H3Item).open();
		// Derby always reports a database shutdown as an SQLException, with SQLState 08006 for a
		// single database.
		final SQLException shutdown = assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:derby:" + _dir + "/db;shutdown=true"));
		assertEquals("08006", shutdown.getSQLState());
		assertThrows(GLDBException.class, held::close);
		open.clear();
		// Four new opens succeed after the shutdown, so the pool replaces each dropped connection
		// with a new one.
		for (int i = 0; i < 4; i++) {
			open.add(GLSQL.select().from(ETable.H3Item).open());
		}
		for (final GLSQL sql : open) {
			sql.close();
		}
		// The data written by the setup survives the shutdown and the reconnect.
		assertEquals(List.of("1:b"), rows("ID = 1"));
	}
}
