/*
 * Response whose value is a list of contacts, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.SFContacts;

import java.util.LinkedList;

public class SFContactsJsonResponse extends DataJsonResponse
{
    public LinkedList<SFContacts> value;
}
