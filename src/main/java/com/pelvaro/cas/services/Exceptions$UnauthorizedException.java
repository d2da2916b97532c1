/*
 * An empty checked exception type that adds nothing to Exception.
 */
package com.pelvaro.cas.services;

public class Exceptions$UnauthorizedException extends Exception {
}
