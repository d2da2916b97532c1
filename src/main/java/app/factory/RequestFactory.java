/*
 * Builds ConnectionRequest and StoreResponse objects, and the ordered queue of detector objects
 * that a queued ConnectionRequest carries.
 */
package app.factory;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

import app.detect.AlternateWebInterfaceDetector;
import app.detect.DefaultWebInterfaceDetector;
import app.detect.GatewayDetector;
import app.detect.StoreConfigDetector;
import app.detect.StoreDetector;
import app.detect.StoreFrontDetector;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;

public class RequestFactory {

    /**
     * The constructor takes isDefault before tag, the reverse of this method's parameter order.
     */
    public static ConnectionRequest newRequest(URL url, FullResponse response, String tag, boolean isDefault) {
        return new ConnectionRequest(url, response, isDefault, tag);
    }

    /**
     * Only the user input and the auto-login flag are taken from the request; the queue is passed
     * in and the last constructor argument is null.
     */
    public static ConnectionRequest newQueuedRequest(PersonNameRequest request, URL url, Queue queue) {
        return new ConnectionRequest(url, request.getUserInput(), request.isAutoLogin(), queue, null);
    }

    public static StoreResponse newHandler(FullResponse response) {
        return new StoreResponse(response);
    }

    /**
     * Builds a new FIFO ArrayDeque on each call, so polling yields StoreDetector first and
     * DefaultWebInterfaceDetector last, and draining one queue leaves other queues untouched.
     */
    public static Queue createHandlerQueue() {
        Queue queue = new ArrayDeque<>();
        queue.add(new StoreDetector());
        queue.add(new GatewayDetector());
        queue.add(new StoreFrontDetector());
        queue.add(new StoreConfigDetector());
        queue.add(new AlternateWebInterfaceDetector());
        queue.add(new DefaultWebInterfaceDetector());
        return queue;
    }
}
