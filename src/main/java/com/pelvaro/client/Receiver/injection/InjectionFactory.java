/*
 * Hands out the collaborators used by the use-case layer from one place. Some methods create a new
 * object on every call: the scheduler, the detection and store use cases, and the XML parser. The
 * others return whatever each class's getInstance accessor gives, so repeated calls go through
 * that accessor rather than constructing anything here.
 */
package com.pelvaro.client.Receiver.injection;

import com.pelvaro.client.Receiver.repository.hdx.HDXEngine;
import com.pelvaro.client.Receiver.repository.hdx.ILaunchEngine;
import com.pelvaro.client.Receiver.repository.hdx.PublishedContentLaunchEngine;
import com.pelvaro.client.Receiver.repository.managers.ServerCertManager;
import com.pelvaro.client.Receiver.repository.storage.IWebStorage;
import com.pelvaro.client.Receiver.repository.storage.WebStorage;
import com.pelvaro.client.Receiver.usecases.ManageStoreUseCase;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.ThreadPoolScheduler;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.UseCaseScheduler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.auth2.AuthDependencies;
import app.auth2.AuthManagerWrapper;
import app.auth2.AuthServiceClient;
import app.detect.DetectionUseCase;

public class InjectionFactory {

    public static UseCaseHandler getUseCaseHandler() {
        return UseCaseHandler.getInstance();
    }

    /**
     * Returns a new ThreadPoolScheduler on each call, so a caller that needs a single scheduler
     * must keep the returned object.
     */
    public static UseCaseScheduler getUseCaseScheduler() {
        return new ThreadPoolScheduler();
    }

    /**
     * Despite the method name, this returns a new DetectionUseCase, not a factory.
     */
    public static UseCase getDetectionFactory() {
        return new DetectionUseCase();
    }

    public static UseCase getManageStores() {
        return new ManageStoreUseCase();
    }

    /**
     * Two engines share the ILaunchEngine type, HDXEngine here and PublishedContentLaunchEngine
     * below, and the caller picks one by choosing the method.
     */
    public static ILaunchEngine getLaunchEngine() {
        return HDXEngine.getInstance();
    }

    public static ILaunchEngine getPublishedContentLaunchEngine() {
        return PublishedContentLaunchEngine.getInstance();
    }

    public static ServerCertManager getServerCertManager() {
       return ServerCertManager.getInstance();
    }

    public static AuthServiceClient getAuthManager() {
        return AuthManagerWrapper.getInstance();
    }

    public static AuthDependencies getAMDependencies()
    {
        return AuthDependencies.getInstance();
    }

    /**
     * A new factory is created for each parser; namespace awareness makes the parsers report
     * namespace URIs and local names.
     */
    private static XmlPullParserFactory getXmlPullParserFactory() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    /**
     * Throws XmlPullParserException if no parser implementation can be created.
     */
    public static XmlPullParser getXmlPullParser() throws XmlPullParserException {
        return getXmlPullParserFactory().newPullParser();
    }

    public static IWebStorage getWebCacheStorage() {
        return WebStorage.getInstance();
    }

    public static QueueHandler getQueueHandler() {return QueueHandler.getInstance();}

}
