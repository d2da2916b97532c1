/*
 * Prompt request wrapping a single Resource, fixed at construction and returned as stored by
 * getResource.
 */
package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptRequest;
import com.pelvaro.client.Receiver.repository.stores.Resource;

public final class ResourceParams extends PromptRequest {

    private final Resource resource;

    public ResourceParams(Resource resource) {
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }
}
