/*
 * Runs SQL through JDBC on connections from DBaseManager. Queries go to the data source named
 * "slave", while updates, inserts, deletes, DDL and batches go to the default data source. Each
 * method opens its own connection and works with one statement. In finally it closes the result
 * set, then the statement, then the connection, so no connection outlives a call. Failures are
 * logged and rethrown as a new Throwable carrying the cause, and one query overload can serve
 * results from MClient, keyed by getMCKey of the SQL and its bound values.
 */
package com.ht.db;

import com.ht.cache.MClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBOperate extends DBaseManager
{
	/**
	 * Every read uses this data source name, so it must be listed in the db properties with its
	 * own suffixed keys.
	 */
	private static final String selectDB = "slave";
	
	public DBOperate()
	{
	}
	
	/**
	 * 获取记录数
	 * @param sql
	 * @return
	 * @throws Throwable 
	 */
	public int getRecordCountSQL( String sql ) throws Throwable
	{
		ResultSet rs = null;
		Statement st = null;
		Connection con = getDBConnection( selectDB );
		int count = 0;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery( sql );
			// Reads column 1 of the first row, as from SELECT COUNT(*). If the query returns no
			// row, getInt throws and the error is rethrown.
			rs.next();
			count = rs.getInt( 1 );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeResultSet( rs );
			closeStatement( st );
			closeDBConnection( con );
		}
		return count;
	}
	
	/**
	 * 获取记录数
	 * @param sql
	 * @return
	 * @throws Throwable 
	 */
	public int getRecordCountSQL( String sql, List<Object> valueList ) throws Throwable
	{
		ResultSet rs = null;
		PreparedStatement pst = null;
		Connection con = getDBConnection( selectDB );
		int count = 0;
		try
		{
			pst = con.prepareStatement( sql );
			int index = 0;
			// Values bind to placeholders 1, 2, ... in list order. valueList must not be null here
			// because it is iterated without a check.
			for ( Object value : valueList )
			{
				++index;
				pst.setObject( index, value );
			}
			rs = pst.executeQuery();
			rs.next();
			count = rs.getInt( 1 );
			return count;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeResultSet( rs );
			closePrepareStatement( pst );
			closeDBConnection( con );
		}
	}
	
	/**
	 * 获取查询列表
	 * @param sql
	 * @return
	 * @throws Throwable 
	 */
	public List<Map<Object, Object>> retrieveSQL( String sql ) throws Throwable
	{
		ResultSet rs = null;
		Statement st = null;
		Connection con = getDBConnection( selectDB );
		List<Map<Object, Object>> result = null;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery( sql );
			result = getObjectsFromResultSet( rs );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeResultSet( rs );
			closeStatement( st );
			closeDBConnection( con );
		}
		return result;
	}
	
	/**
	 * 带有预编译参数的获取查询列表
	 * @param sql
	 * @param valueList
	 * @return
	 * @throws Throwable 
	 */
	public List<Map<Object, Object>> retrieveSQL( String sql, List<Object> valueList ) throws Throwable
	{
		ResultSet rs = null;
		PreparedStatement pst = null;
		Connection con = getDBConnection( selectDB );
		List<Map<Object, Object>> result = null;
		try
		{
			pst = con.prepareStatement( sql );
			int index = 0;
			// A null list runs the statement with no parameters bound.
			if ( valueList != null )
			{
				for ( Object value : valueList )
				{
					++index;
					pst.setObject( index, value );
				}
			}
			rs = pst.executeQuery();
			result = getObjectsFromResultSet( rs );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeResultSet( rs );
			closePrepareStatement( pst );
			closeDBConnection( con );
		}
		return result;
	}
	
	/**
	 * 带有预编译参数的获取查询列表
	 * @param sql
	 * @param valueList
	 * @param isCache 是否缓存结果
	 * @return
	 * @throws Throwable 
	 */
	public List<Map<Object, Object>> retrieveSQL( String sql, List<Object> valueList, boolean isCache )
		throws Throwable
	{
		if ( !isCache )
		{
			return retrieveSQL( sql, valueList );
		}
		// For "id=?" with [5] the key comes from the text "id=5", so the same query with other
		// values gets its own cache entry.
		String mcKey = getMCKey( sql, valueList );
		List<Map<Object, Object>> list = (List<Map<Object, Object>>) MClient.getInstance().get( mcKey );
		// An empty list is never served from cache. A query with no rows therefore reaches the
		// database on every call and stores the empty list again.
		if ( list != null && list.size() > 0)
		{
			return list;
		}
		list = retrieveSQL( sql, valueList );
		// When caching is off, set returns false and EXPIRY is 0, and the fresh list is still
		// returned.
		MClient.getInstance().set( mcKey, MClient.EXPIRY, list );
		return list;
	}
	
	/**
	 * 自定义更新操作
	 * @param sql
	 * @return
	 * @throws Throwable 
	 */
	public int updateData( String sql ) throws Throwable
	{
		// Only this unparameterized form strips characters through filterSpecial; the
		// parameterized overload passes its SQL unchanged.
		sql = filterSpecial( sql );
		Connection con = getDBConnection();
		Statement st = null;
		int count = 0;
		try
		{
			st = con.createStatement();
			count = st.executeUpdate( sql );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeStatement( st );
			closeDBConnection( con );
		}
		return count;
	}
	
	/**
	 * 带有预编译参数的自定义更新操作
	 * @param sql
	 * @param valueList
	 * @return
	 * @throws Throwable 
	 */
	public int updateData( String sql, List<Object> valueList ) throws Throwable
	{
		Connection con = getDBConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		int count = 0;
		try
		{
			// Generated keys are requested so that insertData can return the new key.
			pst = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
			int index = 0;
			for ( Object value : valueList )
			{
				++index;
				pst.setObject( index, value );
			}
			count = pst.executeUpdate();
			rs = pst.getGeneratedKeys();
			// When the driver returns generated keys, the result is the last key's integer value,
			// which replaces the row count. With no keys it stays the affected row count.
			while ( rs.next() )
			{
				count = rs.getInt( 1 );
			}
			return count;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeResultSet( rs );
			closePrepareStatement( pst );
			closeDBConnection( con );
		}
	}
	
	/**
	 * 批量更新，数据不需要保持一致性
	 * @param batchSql
	 * @throws Throwable 
	 */
	public void batchExecute( List<String> batchSql ) throws Throwable
	{
		// A null list returns without opening a connection, but an empty list still opens one and
		// runs an empty batch.
		if ( batchSql == null )
		{
			return;
		}
		Connection con = getDBConnection();
		Statement st = null;
		try
		{
			st = con.createStatement();
			Iterator<String> it = batchSql.iterator();
			int index = 0;
			while ( it.hasNext() )
			{
				++index;
				st.addBatch( it.next() );
				// Sends the batch every batchSize statements. With 450 statements, flushes happen
				// at 200 and 400, and the final executeBatch sends the last 50.
				if ( index % batchSize == 0 )
				{
					st.executeBatch();
				}
			}
			// Flushes the remainder. Statements already sent in earlier flushes are not undone by
			// this method if a later flush fails.
			st.executeBatch();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeStatement( st );
			closeDBConnection( con );
		}
	}
	
	/**
	 * 批量更新
	 * @param batchSql
	 * @param isTransaction 是否支持事务
	 * @throws Throwable 
	 */
	public void batchExecute( List<String> batchSql, boolean isTransaction ) throws Throwable
	{
		if ( !isTransaction )
		{
			batchExecute( batchSql );
			return;
		}
		if ( batchSql == null || batchSql.size() == 0 )
		{
			return;
		}
		Connection con = getDBConnection();
		Statement st = null;
		try
		{
			// Turning off auto-commit makes every statement part of one transaction, which ends in
			// either commit or rollback.
			con.setAutoCommit( false );
			st = con.createStatement();
			Iterator<String> it = batchSql.iterator();
			while ( it.hasNext() )
			{
				// Statements run one at a time rather than as a JDBC batch, so the first failure
				// stops the loop before any later statement runs.
				st.executeUpdate( it.next() );
			}
			con.commit();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			if ( con == null )
			{
				return;
			}
			try
			{
				// Rollback discards every statement run since auto-commit was switched off. If the
				// rollback itself fails, that failure is only logged and the original error is
				// rethrown.
				con.rollback();
			}
			catch ( Throwable e1 )
			{
				e1.printStackTrace();
				log.error( e1.getMessage(), e1 );
			}
			throw new Throwable( e.getMessage(), e );
		}
		finally
		{
			closeStatement( st );
			closeDBConnection( con );
		}
	}
	
	/**
	 * 自定义删除操作
	 * @param sql
	 * @return
	 * @throws Throwable 
	 */
	public int deleteData( String sql ) throws Throwable
	{
		// Runs through updateData, so it uses the default data source and applies filterSpecial to
		// the SQL first.
		return updateData( sql );
	}
	
	/**
	 * 带有预编译参数的自定义删除操作
	 * @param sql
	 * @param valueList
	 * @return
	 * @throws Throwable 
	 */
	public int deleteData( String sql, List<Object> valueList ) throws Throwable
	{
		// Shares updateData's path, so the result can be a generated key rather than a row count
		// when the driver returns one.
		return updateData( sql, valueList );
	}
	
	/**
	 * 自定义插入操作
	 * @param sql
	 * @return
	 * @throws Throwable 
	 */
	public int insertData( String sql ) throws Throwable
	{
		return updateData( sql );
	}
	
	/**
	 * 带有预编译参数的自定义插入操作
	 * @param sql
	 * @param valueList
	 * @return
	 * @throws Throwable 
	 */
	public int insertData( String sql, List<Object> valueList ) throws Throwable
	{
		// Returns the generated key of the inserted row when the driver supplies one, otherwise
		// the affected row count.
		return updateData( sql, valueList );
	}
	
	/**
	 * 执行DDL语句，例如创建、更新表
	 * @param ddl
	 * @throws Throwable 
	 */
	public void executeDDL( String ddl ) throws Throwable
	{
		// The update count is discarded, and the statement passes through filterSpecial like any
		// unparameterized update.
		updateData( ddl );
	}
	
	/**
	 * Because this logger is private to the class, its messages are logged under DBOperate rather
	 * than DBaseManager.
	 */
	private static final Logger log = Logger.getLogger( DBOperate.class );
}
