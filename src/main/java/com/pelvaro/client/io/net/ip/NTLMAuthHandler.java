/*
 * Builds NTLM authorization header values by driving the JDK-internal NTLMAuthSequence class
 * through reflection. The static setupClasses step resolves the class, its three-String
 * constructor and getAuthHeader once, then makes a trial call; any failure turns support off for
 * the rest of the process. init picks a challenge, setResponseString turns it into an "NTLM ..."
 * value, and credentials only rebuild the sequence once that value has been read and a real
 * challenge was seen.
 */
package com.pelvaro.client.io.net.ip;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class NTLMAuthHandler extends AuthHandler {

  private String response;

  private String challenge;

  /**
   * Three null arguments for the three-String constructor, shared by every default instance and by
   * the trial call.
   */
  private static final Object[] PARAMS = { null, null, null };

  private static Class authSeqClass;

  private static Constructor authSeqCons;

  private static Method getAuthHeader;

  /** Does not need to be reinitialized before each use. */
  private boolean keepAlive = false;

  private Object sequence;

  private boolean usedOnce = false;

  private static boolean supportsNTLM = true;

  public final static boolean supportsNTLM() {
    setupClasses();
    return supportsNTLM;
  }

  public NTLMAuthHandler() {
    setupClasses();
    try {
      sequence = authSeqCons.newInstance(PARAMS);
    } catch (Exception e) {
      // nothing
    }
  }

  private final static void setupClasses() {
    // Runs only while support is still assumed and the class is unresolved, so after a failure it
    // is never retried.
    if (supportsNTLM && authSeqClass == null) {
      // Set up the NTLMAuthSequence class reflectively on first use.
      try {
        // Fetch the class, constructor, and authentication string generator.
        authSeqClass = Class.forName("sun.net.www.protocol.http.NTLMAuthSequence");
        
        Class str = Class.forName("java.lang.String");
        authSeqCons = authSeqClass.getDeclaredConstructor(str, str, str);
        authSeqCons.setAccessible(true);
        getAuthHeader = authSeqClass.getMethod("getAuthHeader", str);
        
        // Try to call the auth string generator.
        Object seqCapsTest = authSeqCons.newInstance(PARAMS);
        // A trial call with a null challenge; if it throws, this environment is treated as lacking
        // NTLM.
        getAuthHeader.invoke(seqCapsTest, new Object[] { null });
      } catch (Exception ex) {
        // We don't support NTLM in the current environment.
        authSeqCons = null;
        authSeqClass = null;
        supportsNTLM = false;
      }
    }
  }
  
  private void initCredentials(Credentials credentials) {
    try {
      sequence = authSeqCons.newInstance(credentials.username,
          credentials.password, "");
    } catch (Exception e) {
      // nothing
    }
  }

  public String getResponse() {
    usedOnce = true;
    return response;
  }

  public boolean keepAlive() {
    return keepAlive;
  }

  public void init(Map h) {
    if (!h.isEmpty()) {
      // Only the first key of the map is used as the challenge.
      challenge = (String) h.keySet().toArray()[0];
    } else {
      challenge = null;
    }
    setResponseString();
  }

  private void setResponseString() {
    String authInput = null;
    // A challenge of zero or one characters counts as absent: null goes to getAuthHeader and
    // keepAlive is false.
    if (challenge == null || challenge.length() <= 1) {
      keepAlive = false;
    } else {
      authInput = challenge;
      keepAlive = true;
    }
    try {
      String headerVal = (String) getAuthHeader.invoke(sequence, authInput);
      response = "NTLM " + headerVal;
    } catch (Exception e) {
      // Any reflective failure, including a null sequence, leaves response null.
      response = null;
    }
  }

  public void setCredentials(String realm, Credentials credentials) {
    // The sequence is rebuilt with these credentials only after getResponse has been called and
    // the last challenge had content.
    if (usedOnce && keepAlive) {
      initCredentials(credentials);
    }
  }

  public boolean wantsCredentials() {
    return (usedOnce && keepAlive);
  }
}
