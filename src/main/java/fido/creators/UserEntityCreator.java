package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;

/**
 * Reads a user entity: byte array in field 2, then strings in fields 3, 4 and 5.
 */
public final class UserEntityCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      String str = null;
      String str2 = null;
      String str3 = null;
      byte[] byteArray = null;
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         int k = SafeParcelReader.getFieldId(header);
         if (k == 2) {
            // Field 2 comes first in the constructor; all fields default to null when absent.
            byteArray = SafeParcelReader.createByteArray(parcel, header);
         } else if (k == 3) {
            str3 = SafeParcelReader.createString(parcel, header);
         } else if (k == 4) {
            str2 = SafeParcelReader.createString(parcel, header);
         } else if (k != 5) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            str = SafeParcelReader.createString(parcel, header);
         }
      }
      // Ends with a length check so misaligned parcels fail rather than yield corrupted entities.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new PublicKeyCredentialUserEntity(byteArray, str3, str2, str);
   }

   @Override
   public final Object[] newArray(int size) {
      return new PublicKeyCredentialUserEntity[size];
   }
}
