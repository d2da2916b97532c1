/*
 * Declares an empty abstract class with no members, usable only as a base type.
 */
package com.pelvaro.client.Receiver.repository.stores;

public abstract class StoreBaseMarker {}
