package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;

/**
 * Reads an RP entity from string fields 2, 3 and 4, passed to the constructor in that field order.
 */
public final class RpEntityCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      String str = null;
      String str2 = null;
      String str3 = null;
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         int k = SafeParcelReader.getFieldId(header);
         if (k == 2) {
            // Field 2 goes to the first constructor argument; the variable names are reversed
            // relative to field numbers.
            str3 = SafeParcelReader.createString(parcel, header);
         } else if (k == 3) {
            str2 = SafeParcelReader.createString(parcel, header);
         } else if (k != 4) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            str = SafeParcelReader.createString(parcel, header);
         }
      }
      // Throws when parsing did not end exactly at the object's end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new PublicKeyCredentialRpEntity(str3, str2, str);
   }

   @Override
   public final Object[] newArray(int size) {
      return new PublicKeyCredentialRpEntity[size];
   }
}
