package com.ht.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropUtil
{
	private static final Logger log = Logger.getLogger( PropUtil.class );
	
	/**
	 * 读取类路径上name.properties文件中key的值
	 * @param name 配置文件名，不含.properties
	 * @param key
	 * @return key不存在时返回null
	 */
	public static String getValueByKey( String name, String key )
	{
		Properties props = new Properties();
		// The file is read again on every call, and the name is resolved from the class path root.
		try ( InputStream in = PropUtil.class.getClassLoader().getResourceAsStream( name + ".properties" ) )
		{
			// A file missing from the class path has no keys.
			if ( in != null )
			{
				props.load( in );
			}
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			throw new RuntimeException( e.getMessage(), e );
		}
		// A missing file and a missing key both give null; only a failing read throws.
		return props.getProperty( key );
	}
}
