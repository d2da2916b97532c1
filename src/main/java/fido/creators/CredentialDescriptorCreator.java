package fido.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;

import java.util.ArrayList;

/**
 * Reads a credential descriptor: field 2 string, field 3 byte array, field 4 typed list of
 * Transport. Any missing field stays null.
 */
public final class CredentialDescriptorCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      ArrayList list = null;
      byte[] byteArray = null;
      String str = null;
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         int k = SafeParcelReader.getFieldId(header);
         if (k == 2) {
            str = SafeParcelReader.createString(parcel, header);
         } else if (k == 3) {
            byteArray = SafeParcelReader.createByteArray(parcel, header);
         } else if (k != 4) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            list = SafeParcelReader.createTypedList(parcel, header, Transport.CREATOR);
         }
      }
      // Throws if the reader's position is not exactly at the object's end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new PublicKeyCredentialDescriptor(str, byteArray, list);
   }

   @Override
   public final Object[] newArray(int size) {
      return new PublicKeyCredentialDescriptor[size];
   }
}
