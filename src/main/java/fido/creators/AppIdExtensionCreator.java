package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.FidoAppIdExtension;

/**
 * Reads the app-id string from field 2, not 1; field 1 or any other id is skipped.
 */
public final class AppIdExtensionCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      String str = null;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         if (SafeParcelReader.getFieldId(header) != 2) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            str = SafeParcelReader.createString(parcel, header);
         }
      }
      // Throws if parsing ended anywhere other than the declared end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      // Missing field 2 gives a null app id.
      return new FidoAppIdExtension(str);
   }

   @Override
   public final Object[] newArray(int size) {
      return new FidoAppIdExtension[size];
   }
}
