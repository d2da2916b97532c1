package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;

/**
 * Reads credential parameters: a string in field 2 and a nullable Integer in field 3.
 */
public final class CredentialParametersCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      String str = null;
      Integer num = null;
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         int k = SafeParcelReader.getFieldId(header);
         if (k == 2) {
            str = SafeParcelReader.createString(parcel, header);
         } else if (k != 3) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            // Integer object, so an absent or null-written value stays null rather than 0.
            num = SafeParcelReader.readIntegerObject(parcel, header);
         }
      }
      // Mismatched end position throws instead of returning a partial object.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new PublicKeyCredentialParameters(str, num);
   }

   @Override
   public final Object[] newArray(int size) {
      return new PublicKeyCredentialParameters[size];
   }
}
