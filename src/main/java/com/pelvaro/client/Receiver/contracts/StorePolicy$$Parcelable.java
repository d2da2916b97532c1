/*
 * Parcelable wrapper that writes a StorePolicy into an Android Parcel and rebuilds it. It uses an
 * IdentityCollection so that an object already written in the same pass is sent only as an
 * identity number. writeToParcel and CREATOR each start a pass with a new, empty
 * IdentityCollection. write and read must handle the fields in the same order: store type name,
 * web-interface flag as 1 or 0, name, mandated store, URL. describeContents is 0 because no file
 * descriptors are written.
 */
package com.pelvaro.client.Receiver.contracts;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.Receiver.repository.stores.Store;

import org.parceler.ParcelerRuntimeException;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class StorePolicy$$Parcelable
        implements Parcelable, ParcelWrapper
{

    private StorePolicy storePolicy;

    public static final Parcelable.Creator<StorePolicy$$Parcelable> CREATOR = new Parcelable.Creator<StorePolicy$$Parcelable>() {
        @Override
        public StorePolicy$$Parcelable createFromParcel(Parcel parcel) {
            return new StorePolicy$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public StorePolicy$$Parcelable[] newArray(int size) {
            return new StorePolicy$$Parcelable[size];
        }
    };

    public StorePolicy$$Parcelable(StorePolicy storePolicy) {
        this.storePolicy = storePolicy;
    }

    @Override
    public StorePolicy getParcel() {
        return storePolicy;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(storePolicy, parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the identity int first. A known identity returns the object already read. An identity
     * that is still only reserved means the object's own fields led back to it before it was
     * finished, so read throws. Otherwise read reserves a slot and stores the new object there
     * before reading its fields. At the end it records the object under the written identity as
     * well.
     */
    public static StorePolicy read(Parcel parcel, IdentityCollection identityMap) {
        StorePolicy storePolicy;
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (StorePolicy) identityMap.get(identity);
        }
        int reservedIdentity = identityMap.reserve();
        StorePolicy newStorePolicy = new StorePolicy(
        );
        identityMap.put(reservedIdentity, newStorePolicy);
        String storeTypeName = parcel.readString();
        // A null type name was written for a null type. valueOf throws for a name that matches no
        // StoreType constant.
        newStorePolicy.storeType = (storeTypeName == null?null:Store.StoreType.valueOf(storeTypeName));
        // Only an int of exactly 1 reads back as true, which matches write's 1 for true and 0 for
        // false.
        newStorePolicy.isWebInterfaceEnabled = (parcel.readInt() == 1);
        newStorePolicy.name = parcel.readString();
        newStorePolicy.mandatedStoreToConfigure = parcel.readString();
        newStorePolicy.url = parcel.readString();
        storePolicy = newStorePolicy;
        identityMap.put(identity, storePolicy);
        return storePolicy;
    }

    public static void write(StorePolicy storePolicy, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an object not yet in the map. put then assigns it a new identity,
        // which is written before the fields. An object already written is sent as its identity
        // alone.
        int identity = identityMap.getKey(storePolicy);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(storePolicy));
            Store.StoreType storeType = storePolicy.storeType;
            parcel.writeString(storeType == null?null:storeType.name());
            parcel.writeInt(storePolicy.isWebInterfaceEnabled ? 1 : 0);
            parcel.writeString(storePolicy.name);
            parcel.writeString(storePolicy.mandatedStoreToConfigure);
            parcel.writeString(storePolicy.url);
        }
    }
}
