package com.pelvaro.client.pnagent;

/**
 * This class is to represent NFuse Errors.
 * 
 *         The NFuseError class is a Checked Exception, it forces callers to handle it.
 * 
 */

public class NFuseError extends Exception
{

}
