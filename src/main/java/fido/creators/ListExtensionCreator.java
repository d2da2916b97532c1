package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzq;
import com.google.android.gms.fido.fido2.api.common.zzs;

import java.util.ArrayList;

/**
 * Reads field 1 as a typed list of zzq elements into a zzs; without field 1 the list is null.
 */
public final class ListExtensionCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      ArrayList list = null;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         if (SafeParcelReader.getFieldId(header) != 1) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            // Each element is built by zzq.CREATOR, so the element layout is fixed by that class.
            list = SafeParcelReader.createTypedList(parcel, header, zzq.CREATOR);
         }
      }
      // Throws when the read position does not match the object end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new zzs(list);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzs[size];
   }
}
