/*
 * Holds the JDBC plumbing shared by subclasses: data source configuration, connections, close
 * helpers, SQL builders, result set to map conversion and cache key building. Class initialization
 * reads the "db" properties into configMap, keyed by data source name plus a suffix, and then
 * builds a c3p0 pool for each data source marked as pooled. Any failure there is rethrown as a
 * RuntimeException, so neither this class nor its subclasses can load. Both maps are filled only
 * during that initialization and are then read by getDBConnection, which picks either the pool or
 * a direct DriverManager connection for each data source.
 */
package com.ht.db;

import com.ht.util.Md5Util;
import com.ht.util.PropUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DBaseManager
{
	/**
	 * 批量执行最大限制条数
	 */
	protected static final int batchSize = 200;
	
	private static final Logger log = Logger.getLogger( DBaseManager.class );
	
    /**
     * 存放数据库的配置信息hashmap，key表示配置信息名称，value表示配置信息的值
     */
    protected static final Map<String, String> configMap = new HashMap<String, String>();
    
    /**
     * 存放数据库的存储链接池
     */
    private static final Map<String, ComboPooledDataSource> dsMap = new HashMap<String, ComboPooledDataSource>();
    
    /**
     * This property lists data source names separated by commas, and each name must have its own
     * suffixed keys.
     */
    private static final String dslist = "dslist";
    
    /**
     * This property names the data source that getDBConnection uses when called with no argument.
     */
    private static final String defaultdb = "defaultdb";
    
    /**
     * Suffixes are appended to a data source name: for "slave", the driver is read from
     * "slave.driver" and pooling from "slave.ispooled".
     */
    private static final String driver = ".driver";
    
    private static final String url = ".url";
    
    private static final String user = ".user";
    
    private static final String password = ".password";
    
    private static final String ispooled = ".ispooled";
    
    private static final String minconns = ".minconns";
    
    private static final String initconns = ".initconns";
    
    private static final String maxconns = ".maxconns";
    
    private static final String maxidletime = ".maxidletime";
    
    /**
     * Config must be read before pools are built, because initDsMap reads only configMap.
     */
    static
    {
    	try
		{
			initConfigMap();
			initDsMap();
		}
		catch ( Throwable e )
    	{
			log.error( e.getMessage(), e );
			throw new RuntimeException( e.getMessage(), e );
		}
    }

    /**
     * 获取数据库连接
     * @return
     * @throws Throwable 
     */
    public Connection getDBConnection() throws Throwable
    {
    	// The default name is looked up in configMap on every call, so it is whatever
    	// initialization stored.
    	String defaultDsName = configMap.get( defaultdb );
    	return getDBConnection( defaultDsName );
    }
    
	/**
	 * 获取数据库的连接对象
	 * @return
	 * @throws Throwable 
	 */
	public Connection getDBConnection(String dsName)
        throws Throwable
    {
        Connection conn = null;
        String isPool = configMap.get(dsName + ispooled);
    	try
        {
            // A pooled source borrows from its c3p0 pool, and close hands the connection back to
            // the pool. Otherwise a new driver connection is opened on every call. An unknown name
            // has no ispooled entry and takes the non-pooled path, where the missing driver name
            // makes Class.forName fail.
            if("true".equalsIgnoreCase(isPool))
            {
            	conn = dsMap.get(dsName).getConnection();
            }
            else
            {
            	// Loading the driver class by name registers it with DriverManager before the
            	// connection is requested.
            	Class.forName(configMap.get(dsName + driver)).newInstance();
            	conn = DriverManager.getConnection( configMap.get(dsName + url),
                        							configMap.get(dsName + user),
                        							configMap.get(dsName + password));
            }
            return conn;
        }
        catch ( Throwable ex )
        {
            ex.printStackTrace();
            log.error( ex.getMessage(), ex );
            throw new Throwable( ex.getMessage(), ex );
        }
    }
	
	/**
	 * 关闭数据库连接
	 * @param connection
	 * @throws Throwable 
	 */
	public void closeDBConnection( Connection connection ) throws Throwable
	{
		// A null connection is accepted so that finally blocks can pass one that was never opened.
		if ( connection == null )
		{
			return;
		}
		try
		{
			connection.close();
			connection = null;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 关闭Statement
	 * @param st
	 * @throws Throwable 
	 */
	public void closeStatement( Statement st ) throws Throwable
	{
		if ( st == null )
		{
			return;
		}
		try
		{
			st.close();
			st = null;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 关闭PreparedStatement
	 * @param pst
	 * @throws Throwable 
	 */
	public void closePrepareStatement( PreparedStatement pst ) throws Throwable
	{
		if ( pst == null )
		{
			return;
		}
		try
		{
			pst.close();
			pst = null;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 关闭ResultSet
	 * @param rs
	 * @throws Throwable 
	 */
	public void closeResultSet( ResultSet rs ) throws Throwable
	{
		if ( rs == null )
		{
			return;
		}
		try
		{
			rs.close();
			rs = null;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 关闭CallableStatement
	 * @param cs
	 * @throws Throwable 
	 */
	public void closeCallableStatement( CallableStatement cs ) throws Throwable
	{
		if ( cs == null )
		{
			return;
		}
		try
		{
			cs.close();
			cs = null;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 获取更新sql方法
	 * @param valueMap
	 * @param tableName
	 * @param whereMap
	 * @return
	 */
    protected String getUpdateSql(Map<Object, Object> valueMap, String tableName, Map<Object, Object> whereMap)
    {
    	// Builds a parameterized UPDATE from map keys: valueMap {name}, table user and whereMap
    	// {id} give "UPDATE user SET name=? WHERE 1=1  AND id =?". Values must be bound in each
    	// map's own key iteration order, valueMap first and then whereMap, since HashMap order is
    	// not insertion order.
    	StringBuffer valueSB = new StringBuffer( "UPDATE " + tableName + " SET " );
    	Iterator<Object> it = valueMap.keySet().iterator();
    	while ( it.hasNext() )
    	{
    		valueSB.append( it.next() + "=?," );
    	}
    	// Drops the comma after the last column. With an empty valueMap it drops the space after
    	// SET instead.
    	valueSB.deleteCharAt( valueSB.length() - 1 );
    	
    	// WHERE 1=1 lets every condition start with AND. An empty whereMap leaves the update with
    	// no filter.
    	StringBuffer whereSB = new StringBuffer( " WHERE 1=1 " );
    	it = whereMap.keySet().iterator();
    	while ( it.hasNext() )
    	{
    		whereSB.append( " AND " + it.next() + " =?" );
    	}
    	valueSB.append( whereSB.toString() );
    	return valueSB.toString();
    }
    
    /**
     * 获取查询sql方法
     * @param columList
     * @param tableName
     * @param whereMap
     * @return
     */
    protected String getSelectSql(List<Object> columList, String tableName, Map<Object, Object> whereMap)
    {
    	// Columns ["id","name"], table t and whereMap {id} give "SELECT id,name FROM t WHERE 1=1
    	// AND id =?". Column and table names are inserted as text, and only the where values are
    	// placeholders.
    	StringBuffer selectSB = new StringBuffer( "SELECT " );
    	Iterator<Object> it = whereMap.keySet().iterator();
    	
    	for ( Object column : columList )
    	{
    		selectSB.append( column + "," );
    	}
    	// An empty columList would remove the space after SELECT instead of a comma.
    	selectSB.deleteCharAt( selectSB.length() - 1 );
    	
    	selectSB.append( " FROM " + tableName + " WHERE 1=1 " );
    	while ( it.hasNext() )
    	{
    		selectSB.append( " AND " + it.next() + " =?" );
    	}
    	return selectSB.toString();
    }
    
    /**
     * 获取List对象
     * @param rs
     * @return
     * @throws Throwable 
     */
    protected List<Map<Object, Object>> getObjectsFromResultSet( ResultSet rs ) throws Throwable
    {
    	ResultSetMetaData rsmd = null;
    	int colCount = 0;
    	// A result with no rows yields an empty list, never null, and each row becomes its own
    	// map.
    	List<Map<Object, Object>> resultRows = new ArrayList<Map<Object, Object>>();
    	try
    	{
    		rsmd = rs.getMetaData();
    		colCount = rsmd.getColumnCount();
    		Map<Object, Object> resultRow;
            // Reads the result set to its end; closing it is left to the caller.
            while ( rs.next() )
            {
            	resultRow = new HashMap<Object, Object>();
                for ( int i = 1; i <= colCount; ++i )
                {
                	// Column labels (the alias where one is given) are the map keys, so duplicate
                	// labels from a join overwrite each other and only the last column is kept.
                	resultRow.put( rsmd.getColumnLabel( i ), rs.getObject( i ) );
                }
                resultRows.add( resultRow );
            }
            return resultRows;
    	}
    	catch ( Throwable e )
		{
    		e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
    }

	/**
	 * 初始化数据接配置信息
	 * @throws Throwable 
	 */
    private static void initConfigMap() throws Throwable
    {
    	// Keys are stored even when the property is missing, as null values, and they fail later
    	// when used.
    	configMap.put( dslist, PropUtil.getValueByKey( "db", dslist ) );
    	configMap.put( defaultdb, PropUtil.getValueByKey( "db", defaultdb ) );
    	// Names are split on commas without trimming. "main, slave" yields " slave" with a leading
    	// space, which then looks up " slave.url".
    	String[] ds = PropUtil.getValueByKey( "db", dslist ).toString().split( "," );
    	String dsname = null;
    	for ( int i = 0; i < ds.length; i++ )
    	{
    		dsname = ds[i];
    		configMap.put( dsname + driver, PropUtil.getValueByKey( "db", dsname + driver ) );
    		configMap.put( dsname + url, PropUtil.getValueByKey( "db", dsname + url ) );
    		configMap.put( dsname + user, PropUtil.getValueByKey( "db", dsname + user ) );
    		configMap.put( dsname + password, PropUtil.getValueByKey( "db", dsname + password ) );
        	configMap.put( dsname + ispooled, PropUtil.getValueByKey( "db", dsname + ispooled ) );
        	
        	configMap.put( dsname + minconns, PropUtil.getValueByKey( "db", dsname + minconns ) );
        	configMap.put( dsname + initconns, PropUtil.getValueByKey( "db", dsname + initconns ) );
        	configMap.put( dsname + maxconns, PropUtil.getValueByKey( "db", dsname + maxconns ) );
        	configMap.put( dsname + maxidletime, PropUtil.getValueByKey( "db", dsname + maxidletime ) );
		}
	}
	
	/**
	 * 初始化数据库链接池
	 * @throws Throwable 
	 */
	private static void initDsMap() throws Throwable
	{
		// Only sources whose ispooled is true get a pool. The rest are absent from dsMap and
		// connect directly.
		String dsList = configMap.get( dslist );
		String[] ds = dsList.split( "," );
		String dsName = null;
		String isPool = null;
		for ( int i = 0; i < ds.length; i++ )
		{
			dsName = ds[i];
			isPool = configMap.get( dsName + ispooled );
			if ( "true".equalsIgnoreCase( isPool ) )
			{
				//使用C3P0连接池
				dsMap.put( dsName, getDsByName( dsName ) );
			}
		}
	}
	
	private static ComboPooledDataSource getDsByName( String dsName ) throws Throwable
	{
		ComboPooledDataSource dataSource = new ComboPooledDataSource();
		dataSource.setDriverClass( configMap.get( dsName + driver ) );	//loads the jdbc driver
		dataSource.setJdbcUrl( configMap.get( dsName + url ) );
		dataSource.setUser( configMap.get( dsName + user ) );
		dataSource.setPassword( configMap.get( dsName + password ) );
		// The four pool sizes must be integer properties, and a missing one throws
		// NumberFormatException and aborts class initialization. c3p0 reads maxIdleTime in
		// seconds.
		dataSource.setMinPoolSize( Integer.parseInt( configMap.get( dsName + minconns ) ) );
		dataSource.setInitialPoolSize( Integer.parseInt( configMap.get( dsName + initconns ) ) );
		dataSource.setMaxPoolSize( Integer.parseInt( configMap.get( dsName + maxconns ) ) );
		dataSource.setMaxIdleTime( Integer.parseInt( configMap.get( dsName + maxidletime ) ) );
		
		return dataSource;
	}
	
	/**
	 * 根据sql获取memcahced key的值，sql或者SK中重要部分发生变化，都会导致memcahced key值的变化，这就确保了memcahced中数据与数据表中数据一致性
	 * @param sql
	 * @param valueList
	 * @return
	 */
	protected static String getMCKey( String sql, List<Object> valueList )
	{
		// Without values, the SQL text alone is passed on for hashing.
		if ( valueList == null || valueList.size() == 0 )
		{
			return Md5Util.getMCKey( sql );
		}
		Iterator<Object> it = valueList.iterator();
		Matcher matcher = Pattern.compile( "\\?" ).matcher( sql );
		StringBuffer filled = new StringBuffer();
		// The loop stops at whichever runs out first, so extra values are ignored and extra
		// placeholders stay as ? in the hashed text.
		while ( it.hasNext() && matcher.find() )
		{
			// Each ? of the SQL is replaced in order by the text of the next value, so a ? within a
			// value stays as it is, and quoteReplacement stops $ and \ from being read as group
			// references. For example, "a=? and b=?" with [1, x] hashes "a=1 and b=x". A null value
			// gives the text null, and a literal ? in the SQL also gets replaced.
			matcher.appendReplacement( filled, Matcher.quoteReplacement( "" + it.next() ) );
		}
		// appendTail adds the SQL after the last replaced placeholder, and the full text is then
		// passed to Md5Util.getMCKey.
		return Md5Util.getMCKey( matcher.appendTail( filled ).toString() );
	}
	
	/**
	 * 过滤危险字符
	 * @param sql
	 * @return
	 */
	protected static String filterSpecial( String sql )
	{
		// Null and empty input come back unchanged.
		if ( sql == null || "".equals( sql ))
		{
			return sql;
		}
		
		// Removes every backslash and every occurrence of one further character, so the text a\b
		// becomes ab. Nothing else in the SQL is changed.
		sql = sql.replace( "\\", "" );
		sql = sql.replace( "\ue632", "" );
		
		return sql;
	}
}
