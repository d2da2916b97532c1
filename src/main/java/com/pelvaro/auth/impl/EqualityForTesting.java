package com.pelvaro.auth.impl;

/**
 *  An interface for objects that provide a means for an object 
 *  to be considered equal for purpose of storing in a collection
 *  without being unique/equal using the java equals().  
 */
public interface EqualityForTesting {
	/**
	 * Tests equality of objectForTesting with that of this
	 * object.  
	 * 
	 * @param objectForTesting   an object to test for equality with this object
	 * @return true if equal, false otherwise
	 */
	boolean equalityForTesting(Object objectForTesting);

}
