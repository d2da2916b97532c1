/*
 * Response whose value is a list of ACL lists, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.SFAclList;

import java.util.LinkedList;

public class SFAclListJsonResponse extends DataJsonResponse
{
    public LinkedList<SFAclList> value;
}
