/*
 * Holds a contact with a copy constructor, ordered by primary email without regard to case.
 */
package com.pelvaro.client.data;

public class SFContacts implements Comparable<SFContacts>
{
    public String id;
    public String name;
    public String primaryemail; 
    public String company;
    
    public SFContacts(SFContacts contact)
    {
      id = contact.id;
      name = contact.name;
      primaryemail = contact.primaryemail;
      company = contact.company;
    }
    
    public SFContacts()
    {
    }
    
    /**
     * Lower-cases both emails, so "ABC" and "abc" compare as equal; a null primaryemail on either
     * side throws NullPointerException.
     */
    public int compareTo(SFContacts c) 
    { 
      String first = primaryemail.toLowerCase();
      String second = c.primaryemail.toLowerCase();
      return first.compareTo(second);
    }
}
