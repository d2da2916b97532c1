package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzab;

/**
 * Reads one long in field 1 into a zzab, defaulting to 0 when absent.
 */
public final class LongValueCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      long waitLocked = 0L;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         if (SafeParcelReader.getFieldId(header) != 1) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            waitLocked = SafeParcelReader.readLong(parcel, header);
         }
      }
      // Fails if the parcel was not consumed exactly to its end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new zzab(waitLocked);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzab[size];
   }
}
