/*
 * Holds the required basic preference plus optional credential and label type lists, all validated
 * in the constructor.
 */
package com.pelvaro.auth;

import java.util.Arrays;

public class AuthManConfiguration
{
  private CitrixAGBasicPreference m_CitrixAGBasicPreference;
  private String[] m_credentialTypes;
  private String[] m_labelTypes;

  /**
   * The preference must be non-null. Each array may be null, which leaves its getter returning
   * null, but an empty array such as {} throws IllegalArgumentException. Non-empty arrays are
   * copied, so later changes to the caller's array are not seen here.
   */
  public AuthManConfiguration(CitrixAGBasicPreference CitrixAGBasicPreference, String[] credentialTypes, String[] labelTypes)
  {
    if (CitrixAGBasicPreference == null) {
      throw new IllegalArgumentException("citrixAGBasicPreference");
    }
    this.m_CitrixAGBasicPreference = CitrixAGBasicPreference;

    if (credentialTypes != null)
    {
      if (credentialTypes.length == 0) {
        throw new IllegalArgumentException("credentialTypes contains no types");
      }

      m_credentialTypes = Arrays.copyOf(credentialTypes, credentialTypes.length);
    }

    if (labelTypes != null)
    {
      if (labelTypes.length == 0) {
        throw new IllegalArgumentException("labelTypes contains no types");
      }

      this.m_labelTypes = Arrays.copyOf(labelTypes, labelTypes.length);
    }
  }

  public CitrixAGBasicPreference getCitrixAGBasicPreference()
  {
    return this.m_CitrixAGBasicPreference;
  }

  public String[] getCredentialTypes()
  {
    return this.m_credentialTypes;
  }

  public String[] getLabelTypes()
  {
    return this.m_labelTypes;
  }
}
