package com.pelvaro.auth.impl.messages;

/**
 * Encapsulates an authentication protocol and the location from which the authentication service can be discovered.
 */
public class AuthChoice 
{
   /**
    * Holds one protocol and discovery location pair from a requesttokenchoices response.
    */
   public AuthChoice(String protocol, String location) {
		m_protocol = protocol;
		m_location = location;
	}

/**
    * Authentication protocol.
    */
   public final String m_protocol;

   /**
    * Location from which the authentication service can be discovered.
    */
   public final String m_location; 	
}
