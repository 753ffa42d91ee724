/*
 * Derives a fixed-length cache key from any string by hashing it, and logs and rethrows any
 * failure as an unchecked exception.
 */
package com.ht.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class Md5Util
{
	private static final Logger log = Logger.getLogger( Md5Util.class );
	
	/**
	 * 获取字符串的memcached key：UTF-8字节的MD5值，32位小写十六进制
	 * @param str
	 * @return
	 */
	public static String getMCKey( String str )
	{
		try
		{
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( str.getBytes( StandardCharsets.UTF_8 ) );
			// The sign argument 1 keeps the digest positive, and the zero padding keeps 32 digits
			// when the hash begins with zero bytes.
			return String.format( "%032x", new BigInteger( 1, digest ) );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			log.error( e.getMessage(), e );
			// A null str fails at getBytes inside the try, so it also surfaces as a
			// RuntimeException.
			throw new RuntimeException( e.getMessage(), e );
		}
	}
}
