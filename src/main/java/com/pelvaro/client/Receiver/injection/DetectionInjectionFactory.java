/*
 * Builds detection inputs: a fresh queue of detector use cases, plus the request and response
 * objects passed between the launch and detection steps. getDetectorsQueue fills an ArrayDeque,
 * which is first-in first-out, so detectors come out in the order they were added. Each
 * createRequest overload builds a DetectionParams.Request from a URL plus either launch input or
 * an earlier detection response.
 */
package com.pelvaro.client.Receiver.injection;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.LaunchParams;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.detectors.GateWayDetector;
import com.pelvaro.client.Receiver.usecases.detectors.PNADetector;
import com.pelvaro.client.Receiver.usecases.detectors.StoreFrontDetector;
import com.pelvaro.client.Receiver.usecases.detectors.XAWIDetector;
import com.pelvaro.client.Receiver.usecases.detectors.XDWIDetector;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

public class DetectionInjectionFactory {

    /**
     * Creates a new queue and new detector instances on every call, so callers never share a queue
     * or detector objects. The polling order is GateWay, StoreFront, PNA, XDWI, then XAWI.
     */
    public static Queue<UseCase> getDetectorsQueue(){
        Queue<UseCase> useCaseQueue = new ArrayDeque<>();
        useCaseQueue.add(new GateWayDetector());
        useCaseQueue.add(new StoreFrontDetector());
        useCaseQueue.add(new PNADetector());
        useCaseQueue.add(new XDWIDetector());
        useCaseQueue.add(new XAWIDetector());
        return useCaseQueue;
    }

    /**
     * Starts a detection from launch input: the user input is taken from lRequest, and the fourth
     * constructor argument is passed as null.
     */
    @NonNull
    public static DetectionParams.Request createRequest(@NonNull LaunchParams.Request lRequest, @NonNull URL url, @NonNull Queue<UseCase> useCaseQueue) {
        return new DetectionParams.Request(url, lRequest.getUserInput(), useCaseQueue, null);
    }

    /**
     * Builds a follow-up request for url that carries the previous detection response.
     */
    @NonNull
    public static DetectionParams.Request createRequest(@NonNull URL url,@NonNull DetectionParams.Response response) {
        return new DetectionParams.Request(url,response);
    }

    /**
     * Same as the two-argument form, but also passes storeUrl to the request constructor.
     */
    @NonNull
    public static DetectionParams.Request createRequest(@NonNull URL url,@NonNull DetectionParams.Response response, @NonNull String storeUrl) {
        return new DetectionParams.Request(url ,response, storeUrl);
    }

    /**
     * Wraps the detection result in the response type the launch side expects.
     */
    @NonNull
    public static LaunchParams.Response createResponse(DetectionParams.Response publishedResources) {
        return new LaunchParams.Response(publishedResources);
    }
}
