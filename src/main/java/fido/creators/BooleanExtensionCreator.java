package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzad;

/**
 * Reads a SafeParcelable holding one boolean in field 1 and builds a zzad.
 */
public final class BooleanExtensionCreator implements Parcelable.Creator {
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
      // Throws if the read did not end exactly at the object's end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      // An absent field 1 gives false.
      return new zzad(isSet);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzad[size];
   }
}
