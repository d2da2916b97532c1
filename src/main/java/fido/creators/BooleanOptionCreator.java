package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzz;

/**
 * Reads one boolean in field 1 into a zzz; false when absent.
 */
public final class BooleanOptionCreator implements Parcelable.Creator {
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
      // Throws on a length mismatch between header and consumed data.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new zzz(isSet);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzz[size];
   }
}
