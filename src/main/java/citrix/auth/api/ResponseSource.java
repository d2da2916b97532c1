package citrix.auth.api;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.HttpResponse;

/**
 * Abstracts where an HTTP response comes from.
 */
public interface ResponseSource {

    /**
     * Executes HTTP request.
     * @return HTTP response.
     */
    HttpResponse execute() throws AuthManException;

}
