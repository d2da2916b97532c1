/*
 * Mutable holder for the fields of a SAML token response. Its constructors and methods cover
 * construction with defaults, copying from another result, and resetting.
 */
package com.pelvaro.client.deliveryservices.dataservices.asynctasks.results;

import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;

public class DataSAMLtokenGetTaskResult extends DeliveryServicesResult
{

  public String m_status;
  public String m_subdomain;
  public String m_samlToken;
  public String m_emailID;
  public Long m_timeStamp;
  public int  m_samlIV;
  public byte m_samlEncrypt[];
  public Long m_samlExpiry;
  
  
  /**
   * Starts from the defaults in clear(): empty strings, zero numbers and a null byte array.
   */
  public DataSAMLtokenGetTaskResult(){
    this.clear();
  }

  /**
   * Copies only the eight fields declared here; fields inherited from DeliveryServicesResult are
   * not copied. The byte array is shared by reference, not duplicated.
   */
  public DataSAMLtokenGetTaskResult( DataSAMLtokenGetTaskResult result){
    this.m_status = result.m_status;
    this.m_subdomain = result.m_subdomain;
    this.m_samlToken = result.m_samlToken;
    this.m_emailID = result.m_emailID;
    this.m_timeStamp = result.m_timeStamp;
    this.m_samlIV = result.m_samlIV;
    this.m_samlEncrypt = result.m_samlEncrypt;
    this.m_samlExpiry = result.m_samlExpiry;
  }
  
  /**
   * Same field set as the copy constructor, so the receiver's inherited fields stay unchanged.
   */
  public void copyFrom(DataSAMLtokenGetTaskResult  newResult) {
    this.m_status = newResult.m_status;
    this.m_subdomain = newResult.m_subdomain;
    this.m_samlToken = newResult.m_samlToken;
    this.m_emailID = newResult.m_emailID;
    this.m_timeStamp = newResult.m_timeStamp;
    this.m_samlIV = newResult.m_samlIV;
    this.m_samlEncrypt = newResult.m_samlEncrypt;
    this.m_samlExpiry = newResult.m_samlExpiry;
  }
  
  /**
   * The Long fields are reset to 0L rather than null.
   */
  public void clear() {
    this.m_status = "";
    this.m_subdomain = "";
    this.m_samlToken = "";
    this.m_emailID = "";
    this.m_timeStamp = 0L;
    this.m_samlIV = 0;
    this.m_samlEncrypt = null;
    this.m_samlExpiry = 0L;
  }
}
