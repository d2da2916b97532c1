/*
 * Holds an HTTP status code and body text, built inside the package and read through its getters.
 */
package receiver.protocol;

public class PostResult {
    private int statusCode;
    private String body;

    PostResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
