/*
 * Fetches config.xml from the profile's URL and parses it into a parser stored on the result,
 * retrying transient failures. The first parameter is the number of retries, so the loop makes up
 * to one plus that many attempts. A fetch that fails with an IO error or socket timeout, or a
 * parse that fails with IOException, SAXException or XPathExpressionException, uses up one attempt
 * and loops again. Success and every other failure leave the loop at once. The result's status
 * always comes from the last attempt, and result.parser is set only when parsing succeeds.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.pnagent.asynctasks.results.AsyncTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.DownloadConfigXmlTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.contenthandlers.ConfigXmlXPathParser;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.networking.XenAppServices;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Asynchronous task for downloading config.xml from XenApp services. The result
 * of this task holds a (possibly null) config.xml parser.
 * @see com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser
 */
public class DownloadAndParseConfigXmlTask extends IAsyncTask.DefaultDelegate<Integer, Void, DownloadConfigXmlTaskResult> {
   
   private final static String TAG = "DownloadConfig";
   
   /** The profile data to configure the request with. */
   private final ProfileData m_profileData;
   
   //--------------------------
   // Constructor
   //--------------------------  
   public DownloadAndParseConfigXmlTask(ProfileData profileData) {
      m_profileData = profileData;
   }
   
   //--------------------------------------------
   //doInBackground 
   //Runs on background thread. No UI updates 
   //can be performed in this method
   //Retrieves config.xml from the server
   //--------------------------------------------
   @Override
   public DownloadConfigXmlTaskResult doInBackground(
         final IAsyncTask<Integer, Void, DownloadConfigXmlTaskResult> task,
         Integer... retriesArray) 
   {
      
      // The nested AsyncTaskResult is created up front because getConfigXml writes its failure
      // status into it.
      final DownloadConfigXmlTaskResult result = new DownloadConfigXmlTaskResult();
      result.result = new AsyncTaskResult();
      //Pull out parameter
      int retries = (retriesArray.length > 0 && retriesArray[0] > 0) ? retriesArray[0] : 0;
      // For example, an argument of 2 gives 3 attempts. A missing, zero or negative argument gives
      // exactly one attempt.
      int attemptsRemaining = (1 + retries);
      
      while (attemptsRemaining > 0) {
         InputStream configXmlStream = XenAppServices.getConfigXml(m_profileData.m_httpClient, m_profileData.m_configXmlUrl, m_profileData.m_agInfo, result.result);
         // A null stream means the fetch failed, and the reason is already stored in
         // result.result.
         if (null == configXmlStream) {
            // XenAppServices.getConfigXml populates the result task status
            AsyncTaskStatus configxmlFailureStatus = result.result.getTaskCompletionStatus();
            // Only IO errors and socket timeouts are retried. Any other fetch failure returns
            // immediately with its status.
            if (configxmlFailureStatus == AsyncTaskStatus.StatusIOException ||
                configxmlFailureStatus == AsyncTaskStatus.StatusSocketTimeout)
            {
               //Retry
               attemptsRemaining--;
               Log.v(TAG, "Failed to get config.xml (reason=" + configxmlFailureStatus.name() + "). Retries remaining=" + attemptsRemaining + ", " + (attemptsRemaining > 0 ? "trying again" : "giving up") );
               // Once attemptsRemaining reaches zero, the loop condition fails and the last
               // failure status is returned.
               continue;
            }
            return result;
         }
         
         try {
            result.parser = ConfigXmlXPathParser.createFromStream(configXmlStream, m_profileData.m_configXmlUrl);
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusSuccess);
            
         } catch (MalformedURLException e) {  
            e.printStackTrace();
            // A malformed URL would fail the same way every time, so it is not retried.
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidAddress);
         } catch (IOException e) {
            //Retry
            e.printStackTrace();
            // A read failure during parsing is reported with the SAX status, so callers cannot
            // tell it apart from malformed XML once the retries run out.
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusSAXException);
            attemptsRemaining--;
            Log.v(TAG, "Failed to get config.xml (reason=" + result.result.getTaskCompletionStatus().name() + "). Retries remaining=" + attemptsRemaining + ", " + (attemptsRemaining > 0 ? "trying again" : "giving up") );
            continue;
         } catch (ParserConfigurationException e) {
            e.printStackTrace();
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusParserConfigurationException);
         } catch (SAXException e) {
            e.printStackTrace();
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusSAXException);
            attemptsRemaining--;
            Log.v(TAG, "Failed to get config.xml (reason=" + result.result.getTaskCompletionStatus().name() + "). Retries remaining=" + attemptsRemaining + ", " + (attemptsRemaining > 0 ? "trying again" : "giving up") );
            continue;
         } catch(XPathExpressionException e){
            e.printStackTrace();
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusSAXException);
            attemptsRemaining--;
            Log.v(TAG, "Failed to get config.xml (reason=" + result.result.getTaskCompletionStatus().name() + "). Retries remaining=" + attemptsRemaining + ", " + (attemptsRemaining > 0 ? "trying again" : "giving up") );
            continue;
         } catch (Exception e) {
            e.printStackTrace();
            // Unexpected exceptions are not retried and are reported as a parser configuration
            // failure.
            result.result.setTaskCompletionStatus(AsyncTaskStatus.StatusParserConfigurationException);
         } finally {
            // Runs on the continue paths too, so each attempt's stream is closed before the next
            // fetch.
            Util.closeInputStream(configXmlStream);
         }
         
         // Reached on success or on a failure that is not retried
         break;
      }
      // Reached on a non-retried success or failure, or when the retries run out.
      return result;
   }

}
