package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/** Extract sections from an SDTID file.
*/
public class TokenRecord {
  /** Encoding reported by the reader after parsing.
    */
  private String encoding = "UTF-8";
  /** Extracts the required fields from the parsed data.
    */
  private SdtidSource reader = null;

  /** Gets the encoding for the string of characters that comprise
    * the contents of the token record.
    * @returns A string of charaters identifying a Java encoding.
    */
  public String getEncoding() {
    return encoding;
  }

  /** Returns the values of the indicated section, as found by the reader.
    * @param roleName     Name to look up.
    * @param dataSection  Section path to look up.
    * @param reverseOrder Passed on to the reader.
    */
  public Vector getValues(
    String roleName, String[] dataSection, boolean reverseOrder
  ) throws InvalidParameterException {
    if (roleName == null || dataSection == null) {
      throw new InvalidParameterException();
    }
    return reader.getSections(roleName, dataSection, reverseOrder);
  }

  /** Parses the data from an SDTID with the given reader.
    * @throws XmlParseException if the reader fails to parse the data.
    */
  public TokenRecord(byte[] tokenData, SdtidSource addinFormat)
    throws InvalidParameterException, XmlParseException
  {
    if (tokenData == null || addinFormat == null) {
      throw new InvalidParameterException();
    }
    try {
      reader = addinFormat;
      // Any failure from the reader, not only parse errors, is reported as XmlParseException.
      addinFormat.parse2(tokenData);
      // The reader is kept even if parsing fails, but the exception leaves no object to use it.
      encoding = reader.getVersion();
    } catch (Exception ex) {
      throw new XmlParseException();
    }
    return;
  }

  /** Determines the PIN setting from the AddPIN and PinType fields
    * (or their defaults).
    * @return 30, 31, 32 or 33.
    */
  public int getPinLength() {
    String pinString = reader.getField("AddPIN");
    // Each field falls back to its Def-prefixed default when missing or empty; the same rule
    // applies in the getters below.
    if (pinString == null || pinString.length() == 0) {
      pinString = reader.getField("DefAddPIN");
    }
    String pinTypeString = reader.getField("PinType");
    if (pinTypeString == null || pinTypeString.length() == 0) {
      pinTypeString = reader.getField("DefPinType");
    }
    int maxPinLength = 30;
    // If either value is still null the result is 30.
    if (pinString != null && pinTypeString != null) {
      int pinAdd  = -1;
      int pinType = -1;
      if (pinString.length() > 0) {
        // A non-numeric value throws NumberFormatException out of this method.
        pinAdd  = Integer.parseInt(pinString);
      }
      if (pinTypeString.length() > 0) {
        pinType = Integer.parseInt(pinTypeString);
      }
      // No PinType: AddPIN 0 gives 31, 1 gives 33, other numbers give 30; an empty AddPIN falls
      // through to 32.
      if (pinType == -1) {
        if (pinAdd == 0) {
          return 31;
        }
        else if (pinAdd == 1) {
          return 33;
        }
        else if (pinAdd != -1) {
          return maxPinLength;
        }
      }
      else if (pinType == 0) {
        // PinType 0 gives 33 when AddPIN is empty or 1, 31 when 0, and 30 otherwise.
        if (pinAdd == -1) {
          maxPinLength = 33;
        }
        else if (pinAdd == 0) {
          maxPinLength = 31;
        }
        else if (pinAdd == 1) {
          maxPinLength = 33;
        }
        return maxPinLength;
      }
      else if (pinType != 1) {
        return maxPinLength;
      }
      maxPinLength = 32;
    }
    return maxPinLength;
  }

  /** Returns the Seed field of the token record.
    */
  public String getSeed() {
    return reader.getField("Seed");
  }

  /** Returns the BatchCertificate field of the token record.
    */
  public String getBatchCertificate() {
    return reader.getField("BatchCertificate");
  }

  /** Gets the nickname specified in the token record.
    * @return Nickname text string, or null.
    */
  public String getNickname() {
    return reader.getField("Nickname");
  }

  /** Get the name for the token.
    * @return The Name field, or null.
    */
  public String getName() {
    return reader.getField("Name");
  }

  /** Gets the device serial number from the record.
    * @return The DeviceSerialNumber field, or null.
    */
  public String getDeviceSerialNumber() {
    return reader.getField("DeviceSerialNumber");
  }

  /** Gets the batch signature from the token record.
    */
  public String getBatchSignature() {
    return reader.getField("BatchSignature");
  }

  /** Get the token code interval, from the Interval field or its default.
    * @return interval in seconds, or 0 if missing or not between 1 and one day.
    */
  public int getInterval() {
    String intervalString = reader.getField("Interval");
    if (intervalString == null || intervalString.length() == 0) {
      intervalString = reader.getField("DefInterval");
    }
    int result = 0;
    if (intervalString != null && intervalString.length() > 0) {
      result = Integer.parseInt(intervalString);
      // The upper bound is 86400 seconds (24 * 60 * 60); zero and negatives also become 0.
      if (result > 24 * 60 * 60 || result <= 0) {
        result = 0;
      }
    }
    return result;
  }

  /** Get the death date, parsed as yyyy/MM/dd in GMT. The DefDeath
    * field is used when the Death field is missing or too short.
    * @return Death date in milliseconds.
    */
  public long getDeathDate() throws XmlParseException {
    try {
      String dateString = reader.getField("Death");
      // A Death value shorter than the 10 characters of yyyy/MM/dd is replaced by DefDeath.
      if (dateString == null || dateString.length() < 10) {
        dateString = reader.getField("DefDeath");
      }
      DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
      TimeZone tz = TimeZone.getTimeZone("GMT-0");
      formatter.setTimeZone(tz);
      // A null date string is not caught here; only ParseException becomes XmlParseException.
      Date d = formatter.parse(dateString);
      return d.getTime();
    } catch (ParseException ex) {
      throw new XmlParseException();
    }
  }

  /** Returns 1 if the form factor field starts with "2", otherwise 2.
    */
  public int getFormFactor() {
    String formFactorString = reader.getField("FormFactor");
    if (formFactorString == null || formFactorString.length() == 0) {
      formFactorString = reader.getField("DefFormFactor");
    }
    int formFactor = 2;
    if (formFactorString != null && formFactorString.length() > 0) {
      formFactor = 1;
      // Any nonempty value not starting with "2" yields 2, the same as a missing field.
      if (!formFactorString.startsWith("2")) {
        formFactor = 2;
      }
    }
    return formFactor;
  }

  /** Returns the Dest field of the token record.
    */
  public String getDestination() {
    return reader.getField("Dest");
  }

  /** Gets the token MAC from the record.
    * @return MAC.
    */
  public String getTokenMac() {
    return reader.getField("TokenMAC");
  }

  /** Gets the MAC that verifies that the header has not been modified.
    */
  public String getHeaderMac() {
    return reader.getField("HeaderMAC");
  }

  /** Gets the token serial number.
    * @return serial number.
    */
  public String getSerialNumber() {
    return reader.getField("SN");
  }

  /** Gets the Secret field of the token record.
    */
  public String getSecret() {
    return reader.getField("Secret");
  }

  /** Algorithm of the token.
    * @return 0 or 1, or 9 if missing or unknown.
    */
  public int getAlgorithm() {
    String algorithmString = reader.getField("Alg");
    if (algorithmString == null || algorithmString.length() == 0) {
      algorithmString = reader.getField("DefAlg");
    }
    int result = 9;
    if (algorithmString != null && algorithmString.length() > 0) {
      // A non-numeric value throws NumberFormatException rather than giving 9.
      result = Integer.parseInt(algorithmString);
      if (result == 0) {
        result = 0;
      }
      else if (result == 1) {
        result = 1;
      }
      else {
        result = 9;
      }
    }
    return result;
  }

  /** Number of digits in the token code.
    * @return 6 or 8, or 0 if the field is missing or has another value.
    */
  public int getDigits() {
    String digitsString = reader.getField("Digits");
    if (digitsString == null || digitsString.length() == 0) {
      digitsString = reader.getField("DefDigits");
    }
    int result = 0;
    if (digitsString != null && digitsString.length() > 0) {
      result = Integer.parseInt(digitsString);
      if (result != 6 && result != 8) {
        result = 0;
      }
    }
    return result;
  }

  /** Returns the Origin field of the token record.
    */
  public String getOrigin() {
    return reader.getField("Origin");
  }

  /** Get the authentication mode.
    * @return 0 to 3, 0 if missing, or 9 for any other value.
    */
  public int getMode() {
    String modeString = reader.getField("Mode");
    if (modeString == null || modeString.length() == 0) {
      modeString = reader.getField("DefMode");
    }
    int result = 0;
    if (modeString != null && modeString.length() > 0) {
      int parsed = Integer.parseInt(modeString);
      // Nested checks map 0 through 3 to themselves and any other number to 9.
      if (parsed != 0) {
        result = 1;
        if (parsed != 1) {
          result = 2;
          if (parsed != 2) {
            result = 3;
            if (parsed != 3) {
              result = 9;
            }
          }
        }
      }
    }
    return result;
  }
}
