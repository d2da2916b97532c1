package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.zzf;

/**
 * Reads two byte arrays, fields 1 and 2, into a zzf in that order; either may be null.
 */
public final class ByteArrayPairCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      byte[] firstBytes = null;
      byte[] byteArray = null;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         int k = SafeParcelReader.getFieldId(header);
         if (k == 1) {
            firstBytes = SafeParcelReader.createByteArray(parcel, header);
         } else if (k != 2) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            byteArray = SafeParcelReader.createByteArray(parcel, header);
         }
      }
      // Fails if the parcel's consumed length differs from the header's length.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new zzf(firstBytes, byteArray);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zzf[size];
   }
}
