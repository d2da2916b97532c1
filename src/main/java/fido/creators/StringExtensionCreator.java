package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzag;

/**
 * Reads a single string in field 1 into a zzag; a missing field gives null.
 */
public final class StringExtensionCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      String str = null;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         if (SafeParcelReader.getFieldId(header) != 1) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            str = SafeParcelReader.createString(parcel, header);
         }
      }
      // Guards against a parcel whose length does not match its fields.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new zzag(str);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzag[size];
   }
}
