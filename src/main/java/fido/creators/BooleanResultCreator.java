package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzu;

/**
 * Reads one boolean in field 1 into a zzu, defaulting to false.
 */
public final class BooleanResultCreator implements Parcelable.Creator {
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
      // Verifies the reader stopped exactly at the object's end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new zzu(isSet);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzu[size];
   }
}
