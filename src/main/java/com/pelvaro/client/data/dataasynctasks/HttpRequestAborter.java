package com.pelvaro.client.data.dataasynctasks;

import org.apache.http.client.methods.AbortableHttpRequest;

/**
 * Helper class to abort Http Request.
 * Instead of aborting the request on the calling thread, the request is aborted on a new thread.
 */
public class HttpRequestAborter
{
   /**
    * The request is held in a static field shared by all callers, so two aborts started close
    * together can both abort the later request.
    */
   private static AbortableHttpRequest m_httpRequest;

   private static Runnable m_aborter = new Runnable(){

      @Override
      public void run()
      {
         m_httpRequest.abort();
      }
      
   };
   
   public static void abortHttpRequest(AbortableHttpRequest httpRequest)
   {
      // A null request is ignored, which covers a dismiss that happens before any request has been
      // created.
      if(httpRequest != null)
      {
         m_httpRequest = httpRequest;
         new Thread(m_aborter).start();
      }
   }
}
