package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.UserVerificationMethodExtension;

/**
 * Reads the user verification method extension: one boolean in field 1, false if missing.
 */
public final class UserVerificationExtensionCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      boolean isSet = false;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         if (SafeParcelReader.getFieldId(header) != 1) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            isSet = SafeParcelReader.readBoolean(parcel, header);
         }
      }
      // Throws unless the position equals the end recorded from the header.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new UserVerificationMethodExtension(isSet);
   }

   @Override
   public final Object[] newArray(int size) {
      return new UserVerificationMethodExtension[size];
   }
}
