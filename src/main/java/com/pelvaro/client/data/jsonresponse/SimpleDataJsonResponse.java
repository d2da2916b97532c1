/*
 * Response with no payload; it carries only the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

public class SimpleDataJsonResponse extends DataJsonResponse {

    public SimpleDataJsonResponse() {
        super();
    }
}
