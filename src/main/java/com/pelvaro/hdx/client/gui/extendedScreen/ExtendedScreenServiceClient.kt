/*
 * Binds to ExtendedScreenService and bridges it to an ExtendedScreenConnector. Until binding
 * succeeds, hidDispatcher is a no-op stub and bitmapSupplier returns null. onServiceConnected
 * registers callback first, and only after that succeeds does it swap in the service's handle and
 * a supplier that reads the service screenshot. A failed registration ends the process with status
 * 1. The callback turns service calls into connector calls, and while serviceProxy is null the
 * forwarding methods do nothing.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import java.util.function.Supplier as ResultSupplier

class ExtendedScreenServiceClient {
   val connector: ExtendedScreenConnector

   /**
    * Null before binding, after disconnection, after setVisible, and after attachCallback returns
    * false.
    */
   var serviceProxy: ExtendedScreenServiceInterface? = null
   val disconnectAction = Runnable { exitProcess() }
   var hidDispatcher: ExtendedScreenHidDispatcher = ExtendedScreenHidFactory.createNoOpListener()
   var bitmapSupplier =
      ResultSupplier<android.graphics.Bitmap?> { emptyBitmap() }
   val callback = object : ExtendedScreenServiceCallback.ExtendedScreenServiceCallbackStub() {
      override fun getState(): Int
      {
         // Reports the connector's extended screen scale factor as the state value.
         return connector.extendedScreen.getScaleFactor()
      }

      override fun setWindowBounds(x: Int, y: Int, width: Int, height: Int)
      { connector.renderRegion(x, y, width, height) }

      override fun setVisible(flag: Boolean)
      {
         com.pelvaro.util.LogFacade.logInfo(
            "ExtendedScreenServiceClient",
            "Finish extended screen by host")
         // Clearing serviceProxy after destroying makes later size, release and disconnect
         // requests no-ops and makes the screenshot supplier return null.
         connector.extendedScreen.destroy(flag)
         serviceProxy = null
      }

      override fun onShown() { connector.renderExtendedScreen() }

      override fun onClosed() { connector.requestResize() }

      override fun onHidden() { connector.beginResizing() } }

   private val serviceConnection: android.content.ServiceConnection =
      object : android.content.ServiceConnection {
         override fun onServiceConnected(
            componentName: android.content.ComponentName?,
            service: android.os.IBinder?
         )
         {
            com.pelvaro.util.LogFacade
               .logInfo("ExtendedScreenServiceClient", "Connected to the extended screen service")
            this@ExtendedScreenServiceClient.serviceProxy =
                   ExtendedScreenServiceInterface.ExtendedScreenServiceInterfaceStub.asInterface( service)
            com.pelvaro.util.LogFacade
               .logInfo("ExtendedScreenServiceClient", "Register callback to the extended screen service")
            try
            {
               // A false result clears the proxy before exiting, so no later call reaches a
               // service that did not take the callback.
               if (!this@ExtendedScreenServiceClient.serviceProxy!!.attachCallback(callback))
               {
                  com.pelvaro.util.LogFacade.logError(
                     "ExtendedScreenServiceClient",
                     "Failed to register callback to the extended screen service")
                  this@ExtendedScreenServiceClient.serviceProxy =
                     null
                  disconnectAction.run()
                  return
               } }
            catch (e: java.lang.Exception)
            {
               com.pelvaro.util.LogFacade.logThrowable(
                  "ExtendedScreenServiceClient",
                  "Failed to register callback to the extended screen service",
                  e)
               disconnectAction.run()
               return
            }
            com.pelvaro.util.LogFacade.logInfo(
               "ExtendedScreenServiceClient",
               "Get HID dispatcher from the extended screen service")
            // Reached only after the callback is registered, so input keeps going to the no-op
            // stub until then.
            hidDispatcher =
                   this@ExtendedScreenServiceClient.serviceProxy!!.handle
            // The supplier reads serviceProxy on every call, so it returns null once the proxy is
            // cleared.
            bitmapSupplier = ResultSupplier { bitmapOf(this@ExtendedScreenServiceClient) }
         }

         override fun onServiceDisconnected(name: android.content.ComponentName?)
         {
            com.pelvaro.util.LogFacade.logInfo(
               "ExtendedScreenServiceClient",
               "Disconnected from the extended screen service")
            // hidDispatcher and bitmapSupplier are left as they were; the supplier then yields
            // null through its safe call.
            this@ExtendedScreenServiceClient.serviceProxy = null
         }

         private fun bitmapOf(parent: ExtendedScreenServiceClient): android.graphics.Bitmap?
         { return parent.serviceProxy?.screenshot } }

   constructor(extendedScreenConnector: ExtendedScreenConnector) { this.connector = extendedScreenConnector }

   fun connect(context: android.content.Context)
   {
      com.pelvaro.util.LogFacade
         .logInfo("ExtendedScreenServiceClient", "Connecting to the extended screen service")
      // With the feature off, nothing is bound and the client stays in its no-op state.
      if (!ExtendedScreenUtil.isExtendedScreenEnabled(context))
      {
         com.pelvaro.util.LogFacade.logInfo(
            "ExtendedScreenServiceClient",
            "Extended screen host is not exist")
         return
      }

      val serviceIntent = android.content.Intent(
         context,
         ExtendedScreenService::class.java)
      // BIND_AUTO_CREATE starts the service if it is not running, and the outcome arrives through
      // serviceConnection.
      context.bindService(serviceIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE)
   }

   fun requestSessionSize(width: Int, height: Int)
   {
      // The proxy is read when the runnable runs, not when it is built, so the delayed run can use
      // a proxy that connected in the meantime.
      val sendSession = Runnable {
         this@ExtendedScreenServiceClient.serviceProxy?.setSize(
            width,
            height
         ) }

      if (serviceProxy == null)
      {
         com.pelvaro.util.LogFacade
            .logVerbose("ExtendedScreenServiceClient", "Service is not ready, delay request session size change")
         // There is only one retry, after 1000 ms on the main thread; if the proxy is still null
         // then, the request is dropped.
         android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(sendSession,
            1000L)
         return
      }

      sendSession.run()
   }

   fun onDensityChanged()
   {
      com.pelvaro.util.LogFacade.logInfo("ExtendedScreenServiceClient", "Density DPI changed event")
      this.serviceProxy?.release()
   }

   fun onExtendedScreenExit()
   {
      com.pelvaro.util.LogFacade.logInfo("ExtendedScreenServiceClient", "Extended screen exit event")
      this.serviceProxy?.disconnect()
   }

   fun getBitmap(): android.graphics.Bitmap?
   { return this.bitmapSupplier.get() }

   companion object {
      // Ends the whole process when the service can't take the callback
      private fun exitProcess()
      {
         kotlin.system.exitProcess(1)
      }

      private fun emptyBitmap(): android.graphics.Bitmap?
      {
         com.pelvaro.util.LogFacade.logVerbose("ExtendedScreenServiceClient",
            "Return empty bitmap before IPC ready")
         return null
      }
   }
}
