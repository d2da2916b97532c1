// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. The binder interface of the service, with the local Stub that the service implements.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVideoMixingOverlayService extends IInterface {
    String DESCRIPTOR = "com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService";

    int createOverlay(int handle) throws RemoteException;

    void setFormat(int handle, PixelFormat format, int surfaceWidth, int surfaceHeight) throws RemoteException;

    void setLayout(int handle, Rect clipRect, int numVisibleRects, Rect[] visibleRects) throws RemoteException;

    void startRendering(int handle) throws RemoteException;

    void stopRendering(int handle) throws RemoteException;

    void removeOverlay(int handle) throws RemoteException;

    boolean isHWDecodingSupported() throws RemoteException;

    double getServiceVersion() throws RemoteException;

    void sendClientVersion(double clientVersion) throws RemoteException;

    void sendBuffer(int handle, ByteArray buffer, int length) throws RemoteException;

    void createBuffer(int handle, int size, long id) throws RemoteException;

    void renderBuffer(int handle) throws RemoteException;

    void registerCallback(int handle, IVideoMixingOverlayCallback callback) throws RemoteException;

    int getDecoderState(int handle) throws RemoteException;

    double getRenderingFPS(int handle) throws RemoteException;

    abstract class Stub extends Binder implements IVideoMixingOverlayService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
