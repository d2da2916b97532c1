/*
 * Holds four optional string parameters in a mutable object whose setters return the same
 * instance, so calls can be chained after create(), as in
 * RequestParams.create().setFirst(a).setSecond(b). Fields that were never set stay null, and the
 * getters return them as stored.
 */
package app.params;

public class RequestParams {
    
    private String first;
    private String third;
    private String fourth;
    private String second;

    public static RequestParams create() {
        return new RequestParams();
    }

    public String getFirst() {
        return this.first;
    }

    public String getThird() {
        return this.third;
    }

    public String getFourth() {
        return this.fourth;
    }

    public String getSecond() {
        return this.second;
    }

    public RequestParams setFirst(String v) {
        this.first = v;
        return this;
    }

    public RequestParams setThird(String v) {
        this.third = v;
        return this;
    }

    public RequestParams setFourth(String v) {
        this.fourth = v;
        return this;
    }

    public RequestParams setSecond(String v) {
        this.second = v;
        return this;
    }
}
