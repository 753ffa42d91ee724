/*
 * Checks the shared memcached client against a live server: set, get and delete, expiry of a timed
 * entry, and null for blank keys.
 */
package com.ht.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MClientTest
{
	private final MClient mc = MClient.getInstance();
	
	/**
	 * The nanosecond suffix keeps this key apart from entries that other runs left.
	 */
	private final String key = "mclient_test_" + System.nanoTime();
	
	@Test
	public void setGetDelete() throws Throwable
	{
		assertTrue( mc.set( key, "v" ) );
		assertEquals( "v", mc.get( key ) );
		assertTrue( mc.delete( key ) );
		assertNull( mc.get( key ) );
	}
	
	@Test
	public void setWithExpiryDropsTheValueLater() throws Throwable
	{
		assertTrue( mc.set( key, 1, "v" ) );
		assertEquals( "v", mc.get( key ) );
		// Waiting 2500 ms outlasts the expiry of 1 set above, so the entry must be gone.
		Thread.sleep( 2500 );
		assertNull( mc.get( key ) );
	}
	
	@Test
	public void blankKeyGivesNull() throws Throwable
	{
		assertNull( mc.get( "" ) );
		assertNull( mc.get( null ) );
	}
}
