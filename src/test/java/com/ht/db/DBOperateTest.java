/*
 * Runs DBOperate against a live database and memcached, with a fresh dbop_t table per test whose
 * name column is unique. It checks counts, generated ids, row maps, batches with and without a
 * transaction, builder SQL text, cache keys and cached reads. Cached reads go through a helper
 * that can clear the entry first, so a change to the row in between shows whether a later read
 * came from the cache.
 */
package com.ht.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ht.cache.MClient;

public class DBOperateTest
{
	private static final String INSERT = "INSERT INTO dbop_t ( name, n ) VALUES ( ?, ? )";
	
	private static final String COUNT = "SELECT COUNT(*) FROM dbop_t";
	
	private final DBOperate db = new DBOperate();
	
	@Before
	public void setUp() throws Throwable
	{
		// Recreating the table before each test resets the auto-increment counter, so the first
		// generated id is 1.
		db.executeDDL( "DROP TABLE IF EXISTS dbop_t" );
		db.executeDDL( "CREATE TABLE dbop_t ( id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20) UNIQUE, n INT )" );
	}
	
	@After
	public void tearDown() throws Throwable
	{
		db.executeDDL( "DROP TABLE IF EXISTS dbop_t" );
	}
	
	@Test
	public void executeDDLCreatesAndDropsTables() throws Throwable
	{
		// Assumes the connection's schema is named test.
		String sql = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'test' AND table_name = 'dbop_t'";
		assertEquals( 1, db.getRecordCountSQL( sql ) );
		db.executeDDL( "DROP TABLE dbop_t" );
		assertEquals( 0, db.getRecordCountSQL( sql ) );
	}
	
	@Test
	public void insertDataWithValuesGivesNewId() throws Throwable
	{
		// With bound values insertData returns the generated id, here 1 then 2, while plain SQL
		// returns the affected row count.
		assertEquals( 1, db.insertData( INSERT, Arrays.<Object>asList( "a", 1 ) ) );
		assertEquals( 2, db.insertData( INSERT, Arrays.<Object>asList( "b", 2 ) ) );
	}
	
	@Test
	public void plainInsertDataGivesRowCount() throws Throwable
	{
		assertEquals( 2, db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 ), ( 'b', 2 )" ) );
	}
	
	@Test
	public void updateDataWithValuesGivesRowsChanged() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 ), ( 'b', 2 ), ( 'c', 3 )" );
		// Rows with n 1 and 2 match n < 3, and c keeps 3.
		assertEquals( 2, db.updateData( "UPDATE dbop_t SET n = ? WHERE n < ?", Arrays.<Object>asList( 9, 3 ) ) );
		assertEquals( 2, db.getRecordCountSQL( COUNT + " WHERE n = 9" ) );
	}
	
	@Test
	public void plainUpdateDataDropsBackslashes() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 )" );
		// The Java text "x\\by" is the SQL literal 'x\by', and the stored name is expected without
		// the backslash.
		assertEquals( 1, db.updateData( "UPDATE dbop_t SET name = 'x\\by'" ) );
		assertEquals( "xby", db.retrieveSQL( "SELECT name FROM dbop_t" ).get( 0 ).get( "name" ) );
	}
	
	@Test
	public void deleteDataGivesRowsDeleted() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 ), ( 'b', 2 ), ( 'c', 3 )" );
		assertEquals( 1, db.deleteData( "DELETE FROM dbop_t WHERE name = ?", Arrays.<Object>asList( "a" ) ) );
		// Deleting a earlier leaves b and c.
		assertEquals( 2, db.deleteData( "DELETE FROM dbop_t" ) );
		assertEquals( 0, db.getRecordCountSQL( COUNT ) );
	}
	
	@Test
	public void getRecordCountSQLCountsRows() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 ), ( 'b', 2 ), ( 'c', 3 )" );
		assertEquals( 3, db.getRecordCountSQL( COUNT ) );
		// Only b (2) and c (3) have n > 1.
		assertEquals( 2, db.getRecordCountSQL( COUNT + " WHERE n > ?", Arrays.<Object>asList( 1 ) ) );
	}
	
	@Test
	public void retrieveSQLGivesRowsByColumnName() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 ), ( 'b', 2 )" );
		List<Map<Object, Object>> rows = db.retrieveSQL( "SELECT name, n FROM dbop_t ORDER BY n" );
		assertEquals( 2, rows.size() );
		assertEquals( "a", rows.get( 0 ).get( "name" ) );
		// An INT column comes back as an Integer, so it equals the boxed 2.
		assertEquals( 2, rows.get( 1 ).get( "n" ) );
		rows = db.retrieveSQL( "SELECT name FROM dbop_t WHERE n = ?", Arrays.<Object>asList( 2 ) );
		// Each row map holds exactly the selected columns, so it equals a one-entry map.
		assertEquals( Collections.singletonList( Collections.singletonMap( "name", "b" ) ), rows );
		// Keys follow the column label, so an alias replaces the column name.
		assertEquals( "b", db.retrieveSQL( "SELECT name AS label FROM dbop_t WHERE n = 2" ).get( 0 ).get( "label" ) );
	}
	
	@Test
	public void batchExecuteAppliesEveryStatement() throws Throwable
	{
		List<String> batch = new ArrayList<String>();
		for ( int i = 0; i < 450; i++ )
		{
			batch.add( "INSERT INTO dbop_t ( name, n ) VALUES ( 'r" + i + "', " + i + " )" );
		}
		db.batchExecute( batch );
		assertEquals( 450, db.getRecordCountSQL( COUNT ) );
	}
	
	@Test
	public void batchExecuteInTransactionRollsBackOnFailure() throws Throwable
	{
		String a = "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 )";
		try
		{
			// The third statement repeats name a and breaks the unique index. With the transaction
			// flag the first two inserts are undone, so the count stays 0.
			db.batchExecute( Arrays.asList( a, "INSERT INTO dbop_t ( name, n ) VALUES ( 'b', 2 )", a ), true );
			fail( "duplicate name accepted" );
		}
		catch ( Throwable e )
		{
			assertEquals( 0, db.getRecordCountSQL( COUNT ) );
		}
		// After a failed transaction the same object still runs the next batch.
		db.batchExecute( Arrays.asList( a ), true );
		assertEquals( 1, db.getRecordCountSQL( COUNT ) );
	}
	
	@Test( expected = Throwable.class )
	public void getDBConnectionRefusesUnknownDataSource() throws Throwable
	{
		db.getDBConnection( "nosuchdb" );
	}
	
	@Test
	public void getUpdateSqlBindsValuesThenConditions()
	{
		Map<Object, Object> values = new LinkedHashMap<Object, Object>();
		values.put( "name", "x" );
		values.put( "n", 1 );
		Map<Object, Object> where = new LinkedHashMap<Object, Object>();
		// SET columns follow the LinkedHashMap's insertion order. WHERE starts with 1=1 so each
		// condition can append " AND col =?", and an empty map leaves only the trailing space.
		assertEquals( "UPDATE t SET name=?,n=? WHERE 1=1 ", db.getUpdateSql( values, "t", where ) );
		where.put( "id", 1 );
		where.put( "n", 2 );
		assertEquals( "UPDATE t SET name=?,n=? WHERE 1=1  AND id =? AND n =?", db.getUpdateSql( values, "t", where ) );
	}
	
	@Test
	public void getSelectSqlListsColumnsAndConditions()
	{
		Map<Object, Object> where = new LinkedHashMap<Object, Object>();
		assertEquals( "SELECT id,name FROM t WHERE 1=1 ", db.getSelectSql( Arrays.<Object>asList( "id", "name" ), "t", where ) );
		where.put( "n", 1 );
		assertEquals( "SELECT name FROM t WHERE 1=1  AND n =?", db.getSelectSql( Arrays.<Object>asList( "name" ), "t", where ) );
	}
	
	/**
	 * Reads sql with values through the cache, after deleting the entry that an earlier run left.
	 */
	private List<Map<Object, Object>> cachedRead( String sql, List<Object> values, boolean fresh ) throws Throwable
	{
		if ( fresh )
		{
			// Deletes under the key retrieveSQL uses for this SQL and these values, so the next
			// read has to reach the database.
			MClient.getInstance().delete( DBaseManager.getMCKey( sql, values ) );
		}
		return db.retrieveSQL( sql, values, true );
	}
	
	@Test
	public void cachedRetrieveSQLReadsMemcachedSecond() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'a', 1 ), ( 'b', 2 )" );
		String sql = "SELECT name FROM dbop_t WHERE n = ?";
		List<Object> one = Arrays.<Object>asList( 1 );
		assertEquals( "a", cachedRead( sql, one, true ).get( 0 ).get( "name" ) );
		db.updateData( "UPDATE dbop_t SET name = 'z' WHERE n = 1" );
		// The row now holds z, yet the read without deleting still sees a, which can only come
		// from the cache.
		assertEquals( "a", cachedRead( sql, one, false ).get( 0 ).get( "name" ) );
		// Value 2 gives another key, so this read misses the cache.
		assertEquals( "b", cachedRead( sql, Arrays.<Object>asList( 2 ), true ).get( 0 ).get( "name" ) );
	}
	
	@Test
	public void cachedRetrieveSQLKeepsNoEmptyResult() throws Throwable
	{
		String sql = "SELECT name FROM dbop_t WHERE n = ?";
		List<Object> five = Arrays.<Object>asList( 5 );
		assertEquals( 0, cachedRead( sql, five, true ).size() );
		db.insertData( "INSERT INTO dbop_t ( name, n ) VALUES ( 'e', 5 )" );
		// Had the empty result been cached, this read would still give 0 rows.
		assertEquals( 1, cachedRead( sql, five, false ).size() );
	}
	
	@Test
	public void cachedRetrieveSQLTakesNullValue() throws Throwable
	{
		db.insertData( "INSERT INTO dbop_t ( name ) VALUES ( 'a' )" );
		// <=> matches the NULL n that the insert left, which = ? would not.
		String sql = "SELECT name FROM dbop_t WHERE n <=> ?";
		List<Object> none = Collections.singletonList( null );
		List<Map<Object, Object>> rows = cachedRead( sql, none, true );
		assertEquals( "a", rows.get( 0 ).get( "name" ) );
		// The stored entry equals the rows returned, so a null value still forms a usable key.
		assertEquals( rows, MClient.getInstance().get( DBaseManager.getMCKey( sql, none ) ) );
	}
	
	@Test
	public void getMCKeyFillsValuesInOrder()
	{
		assertEquals( "08c6ab8aa75548e5f12c54ce1d1a4cd1", DBaseManager.getMCKey( "a=? and b=?", Arrays.<Object>asList( 1, "x" ) ) );
		// Placeholders are filled in order, so the key matches the SQL with 1 and x written in.
		assertEquals( "08c6ab8aa75548e5f12c54ce1d1a4cd1", DBaseManager.getMCKey( "a=1 and b=x", null ) );
		// Pins the key for a value holding a dollar sign and a backslash.
		assertEquals( "b4b018b893ea700891d92a5c2b013ac7", DBaseManager.getMCKey( "a=?", Arrays.<Object>asList( "$1\\" ) ) );
		// A question mark inside a filled value is not taken for the next placeholder: x? fills
		// the first and 1 the second.
		assertEquals( DBaseManager.getMCKey( "a=x? and b=1", null ), DBaseManager.getMCKey( "a=? and b=?", Arrays.<Object>asList( "x?", 1 ) ) );
	}
}
