package com.pelvaro.auth.impl;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * This class examines an Exception thrown by the HTTP stack when executing a request. The exception may have arisen
 * from a variety of failures including IO failure, TCP failure, SSL failure, and so on.  This class will
 * examine the exception and determine a 'classification' for the exception, indicating whether or not the
 * failure as been understood.
 */
public final class NetworkExceptionCauseAnalyser
{

  /**
   * Holds the outcome of one analyse() call. Fields are set only by analyse() and its check
   * methods, so a result read before a check matched keeps its defaults: a null cause and
   * exceptions.
   */
  public static class AnalysisResult {

    private NetworkFailureCause failureCause;
    private String message;
    private Exception exception;
    private boolean clientCertAllowed;
    private SSLException sslException;
    private CertificateException certificateException;

    /**
     * Returns a human readable message to describe the failure.  This summary is intended for inclusion in an
     * exception or error message, and may rely on interpretations about what has happened.
     */
    public String getMessage() {
      return this.message;
    }

    /**
     * Returns the classification of the failure.
     */
    public NetworkFailureCause getFailureCause(){
      return this.failureCause;
    }


    /**
     * Returns the SSL related failure if one was identified.
     */
    public SSLException getSslException() {
      return this.sslException;
    }

    /**
     * Returns the server certificate related failure induced when handling a server certificate.
     */
    public CertificateException getCertificateException() {
      return this.certificateException;
    }

  }

  public enum NetworkFailureCause
  {
    NetworkFailure,
    ServerCertificateRejected,
    ClientCertificateExpired,
    SSLFailure
  }

  // Access to the exception cause-chain.
  private static ExceptionChainWalker certificateExceptionMatcher = new ExceptionChainWalker(
      CertificateException.class);
  private static ExceptionChainWalker citrixSslExceptionMatcher = new ExceptionChainWalker(
      CitrixSSLException.class);
  private static ExceptionChainWalker sslExceptionMatcher = new ExceptionChainWalker(
      SSLException.class);

  /**
   * Examines the given exception and returns a classification to indicate the cause.
   *
   * @return a classification for the failure cause
   */
  public static AnalysisResult analyse(Exception e, boolean clientCertificateAllowed) {

    AnalysisResult result = new AnalysisResult();
    result.exception = e;
    result.clientCertAllowed = clientCertificateAllowed;
    result.message = "";

    // Order is important in these checks.

    boolean serverCertificateRejected = checkServerCertRejected(e, result);
    if (serverCertificateRejected)
      return result;

    // Only an SSLException somewhere in the cause chain can lead to the client-certificate check.
    // A CitrixSSLException not typed as an SSLException falls through to NetworkFailure.
    boolean sslException = checkSslFailure(e, result);
    if (sslException) {
      boolean clientCertificateExpired = checkClientCertExpired(e, clientCertificateAllowed, result);
      if (clientCertificateExpired)
        return result;

      // Have not got the exact SSL cause but the exact cause is not vital

      result.failureCause = NetworkFailureCause.SSLFailure;
      result.message = describeSslCause(e);
      return result;
    }

    // Reached when no CertificateException or SSLException is in the chain. Every unrecognised
    // failure is treated as a network failure.
    result.failureCause = NetworkFailureCause.NetworkFailure;
    result.message = describeNetworkFailure(e);
    return result;
  }

  private static String describeSslCause(Exception exception) {

    CitrixSSLException csslException = findCitrixSslException(exception);
    if (csslException != null)
      return String.format(
          "The CitrixSSLException in the exception getCause chain gave error code: %s",
          csslException.getRelatedSslsdkStatus());

    SSLException sslException = findSslException(exception);
    if (sslException != null)
      return String.format(
          "The SSLException in the exception getCause chain had type (%s) and message (%s)",
          sslException.getClass().getCanonicalName(), sslException.getMessage());

    // Only reached if checkSslFailure matched but the lookup here now finds nothing. No format
    // arguments are used, so the text is returned as written.
    return String.format("Internal Error. Could not find an SSL exception!?");
  }

  private static String describeNetworkFailure(Exception exception) {

    return String
        .format(
            "The exception cause chain did not contain any recognised SSL related exceptions. "
                + "Assuming some form of network related failure. Exception type is '%s' Original Message: '%s'",
            exception.getClass().getCanonicalName(), exception.getMessage());
  }

  /**
   * Returns the first CertificateException found in the cause chain of the throwable, or null if
   * there is none.
   */
  public static CertificateException findCertificateException(
      Throwable throwable) {
    return (CertificateException) certificateExceptionMatcher
        .findCause(throwable);
  }

  public static CitrixSSLException findCitrixSslException(Throwable throwable) {
    return (CitrixSSLException) citrixSslExceptionMatcher
        .findCause(throwable);
  }

  public static SSLException findSslException(Throwable throwable) {
    return (SSLException) sslExceptionMatcher.findCause(throwable);
  }

  private static boolean checkClientCertExpired(
      Exception e, boolean clientCertificateAllowed, AnalysisResult result) {

    /*
     * A cssl error code of 52 indicates an expired client certificate.
     */

    CitrixSSLException cssl = findCitrixSslException(e);
    // An expired-certificate status is reported only when the caller allowed client certificates.
    // Otherwise the same status falls back to a generic SSLFailure.
    if (clientCertificateAllowed && cssl != null) {

      final int EXPIRED_CERT_CODE = 52;

      if (cssl.getRelatedSslsdkStatus() == (EXPIRED_CERT_CODE)) {

        // This overwrites the SSLException stored by checkSslFailure with the CitrixSSLException
        // that carries the status.
        result.sslException = cssl;
        result.failureCause = NetworkFailureCause.ClientCertificateExpired;
        result.message = "The CitrixSSLException in the exception chain has a status code of 52 indicating an expired client certificate";
        return true;
      }
    }

    return false;
  }

  private static boolean checkSslFailure(
      Throwable throwable, AnalysisResult result) {

    boolean sslException = false;
    SSLException sslexception = findSslException(throwable);
    if (sslexception != null) {
      sslException = true;
    }

    if (sslException) {
      result.sslException = sslexception;
      result.failureCause = NetworkFailureCause.SSLFailure;
    }

    return sslException;
  }

  /**
   * On a match this sets the cause, the exception and the message, so analyse() can return at
   * once.
   */
  private static boolean checkServerCertRejected(
      Exception e, AnalysisResult result) {

    // If the cause of the ssl exception was a java.security.cert.CertificateException
    // Then I am inferring that was thrown from an application or default
    // Android provided X509TrustManager.

    CertificateException certificateException = findCertificateException(e);
    boolean serverRejected = false;

    if (certificateException != null) {
      serverRejected = true;
    }

    if (serverRejected) {
      result.failureCause = NetworkFailureCause.ServerCertificateRejected;
      result.certificateException = certificateException;
      result.message = "The server certificate is not trusted. The cause of the exception was a java.security.cert.CertificateException. "
          + "It is inferred that was thrown from an application or default Android provided X509TrustManager.";
    }

    return serverRejected;
  }

}
