/*
 * Wraps one shared memcached client behind a singleton and turns every cache call into a quiet
 * no-op when caching is switched off. Class initialization reads the "dbcache" properties in a
 * fixed order. The on/off flag comes first, then the default expiry and the client, which return 0
 * or null when the flag is off. Each public operation checks both the flag and the client, so a
 * client that failed to build behaves like disabled caching. Any library failure is logged and
 * rethrown as a plain Throwable that wraps the cause.
 */
package com.ht.cache;

import com.ht.util.PropUtil;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.log4j.Logger;

public class MClient
{
	private static final boolean ISOPEN;
	
	public static final int EXPIRY;
	
	private static final MemcachedClient memcachedClient;
	
	private static final MClient instance = new MClient();
	
	private static final Logger log = Logger.getLogger( MClient.class );
	
	/**
	 * Static fields initialize in textual order, so log and instance already exist when this block
	 * runs. ISOPEN must be assigned first because getExpiry and getXMC both read it.
	 */
	static
	{
		ISOPEN = getIsOpen();
		EXPIRY = getExpiry();
		memcachedClient = getXMC();
	}
	
	private static boolean getIsOpen()
	{
        //检测memcached是否启用
        String isOpen = PropUtil.getValueByKey( "dbcache", "memcached.server.isopen" );
        // Any value other than true, in any letter case, turns caching off, and so does a missing
        // key.
        return "true".equalsIgnoreCase( isOpen );
	}
	
	private static int getExpiry()
	{
		if ( !ISOPEN )
		{
			return 0;
		}
		String expiry = PropUtil.getValueByKey( "dbcache", "memcached.server.expiry" );
		// When caching is on, a missing or non-numeric expiry throws here during class
		// initialization, so the class fails to load.
		return Integer.parseInt( expiry );
	}
	
	private static MemcachedClient getXMC()
	{
		if ( !ISOPEN )
		{
			return null;
		}
		String ips = PropUtil.getValueByKey( "dbcache", "memcached.server.machine" );
        // Weights are split on single spaces and pair by position with the addresses: "3 1" gives
        // [3, 1] for the first and second server. A missing or non-numeric weight throws before
        // the try and fails class loading.
        int[] ints = strs2Integers( PropUtil.getValueByKey( "dbcache", "memcached.server.weights" ).split( " " ) );
        //获取超时设置
        String timeout = PropUtil.getValueByKey( "dbcache", "memcached.server.timeout" );
        /**
         * 构造对memcached的连接
         */
        try
        {
        	MemcachedClientBuilder builder = new XMemcachedClientBuilder( AddrUtil.getAddresses( ips ), ints );
        	// Ketama consistent hashing maps each key to one server, so adding or removing a
        	// server remaps only part of the keys.
        	builder.setSessionLocator( new KetamaMemcachedSessionLocator() );
        	// The operation timeout is parsed as milliseconds before the client is built, so a
        	// missing value throws, is caught below, and leaves the client null and unbuilt.
        	long opTimeout = Long.parseLong( timeout );
        	//NIO协议构建memcached客户端.
        	MemcachedClient tmpMc = builder.build();
        	tmpMc.setOpTimeout( opTimeout );
        	return tmpMc;
        }
        catch ( Throwable e )
        {
        	e.printStackTrace();
        	log.error( e.getMessage(), e );
			return null;
		}
	}
	
	private static int[] strs2Integers( String[] strs )
	{
		int[] ints = new int[strs.length];
        for ( int i = 0; i < strs.length; i++ )
        {
            ints[i] = Integer.parseInt( strs[i] );
        }
        return ints;
	}
	
	private MClient()
	{
	}

	public static MClient getInstance()
	{
		return instance;
	}
	
	/**
	 * 添加或更新数据，没有设置过期时间
	 * @param key
	 * @param value
	 * @return
	 * @throws Throwable 
	 */
	public boolean set( String key, Object value ) throws Throwable
	{
	    if ( !ISOPEN || memcachedClient == null )
	    {
	    	return false;
	    }
		try
		{
			// Expiry 0 asks memcached to keep the entry with no time limit, though the server can
			// still evict it.
			return memcachedClient.set( key, 0, value );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 添加或更新数据，指定过期时间
	 * @param key
	 * @param exp
	 * @param value
	 * @return
	 * @throws Throwable 
	 */
	public boolean set( String key, int exp, Object value ) throws Throwable
	{
	    if ( !ISOPEN || memcachedClient == null )
	    {
	    	return false;
	    }
		try
		{
			return memcachedClient.set( key, exp, value );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 获取key对应的对象
	 * @param key
	 * @return
	 * @throws Throwable 
	 */
	public Object get( String key ) throws Throwable
	{
		// A null or empty key counts as a miss and returns null before the enabled check.
		if ( key == null || "".equals( key ) )
		{
			return null;
		}
	    if ( !ISOPEN || memcachedClient == null )
	    {
	    	return null;
	    }
		try
		{
			return memcachedClient.get( key );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 删除key对应的对象
	 * @param key
	 * @return
	 * @throws Throwable 
	 */
	public boolean delete( String key ) throws Throwable
	{
	    if ( !ISOPEN || memcachedClient == null )
	    {
	    	return false;
	    }
		try
		{
			return memcachedClient.delete( key );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	}
	
	/**
	 * 断开cache服务端连接
	 * @throws Throwable 
	 */
	public void shutDown() throws Throwable
	{
		// Shutting down a disabled or unbuilt client does nothing.
		if ( !ISOPEN || memcachedClient == null )
	    {
	    	return;
	    }
	    try
	    {
			memcachedClient.shutdown();
		}
	    catch ( Throwable e )
	    {
	    	e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new Throwable( e.getMessage(), e );
		}
	    
	}
}
