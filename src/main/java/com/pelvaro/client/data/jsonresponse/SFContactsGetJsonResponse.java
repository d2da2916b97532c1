/*
 * Response whose value is one contact: a name, an id, a primary email and two flags, accountadmin
 * and accountemployee.
 */
package com.pelvaro.client.data.jsonresponse;

public class SFContactsGetJsonResponse extends DataJsonResponse
{
    public SFContactsGet value;

    public static class SFContactsGet
    {
        public String name;
        public String id;
        public String primaryemail;
        public boolean accountadmin;
        public boolean accountemployee;
    }
}
