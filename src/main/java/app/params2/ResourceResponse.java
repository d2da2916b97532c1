/*
 * Prompt result reporting what happened to a Resource: the resource, its ResourceResponseType and
 * any exception raised. The resource and the type have getters. The exception appears only in
 * toString, which in turn leaves out the resource.
 */
package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptResult;
import com.pelvaro.client.Receiver.repository.stores.Resource;

public class ResourceResponse extends PromptResult {

    private final Resource.ResourceResponseType responseType;
    private final Exception exception;
    private final Resource resource;

    public ResourceResponse(Resource resource, Resource.ResourceResponseType responseType, Exception exception) {
        this.responseType = responseType;
        this.exception = exception;
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }

    public Resource.ResourceResponseType getResponseType() {
        return responseType;
    }

    @Override
    public String toString() {
        return "ResourceResponse{" +
                "mResult=" + responseType +
                ", mException=" + exception +
                '}';
    }
}
