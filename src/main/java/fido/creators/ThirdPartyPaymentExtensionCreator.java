package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.GoogleThirdPartyPaymentExtension;

/**
 * Reads the third-party payment extension: a boolean in field 1, defaulting to false when absent.
 */
public final class ThirdPartyPaymentExtensionCreator implements Parcelable.Creator {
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
      // Fails if parsing overran or stopped short of the declared end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new GoogleThirdPartyPaymentExtension(isSet);
   }

   @Override
   public final Object[] newArray(int size) {
      return new GoogleThirdPartyPaymentExtension[size];
   }
}
