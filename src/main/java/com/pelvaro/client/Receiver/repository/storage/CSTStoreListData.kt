/*
 * Parcelable holder for one store entry: a nullable store URL, four integer access settings and a
 * direct-store flag. The CREATOR companion rebuilds instances through the Parcel constructor,
 * which reads the fields in exactly the order writeToParcel writes them: a string, four ints, then
 * a byte for the flag. equals and hashCode cover all six fields, so two entries match only when
 * every field matches.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.os.Parcel
import android.os.Parcelable

/**
 * Model class for a CST store list entry
 * @param storeUrl: Store URL
 * @param cdmAccess: CDM access
 * @param microphoneAccess: Microphone access
 * @param locationAccess: Location access
 * @param cameraAccess: Camera access
 * @param isDirectICAStore: Whether the store is a direct ICA store
 */
class CSTStoreListData(
    val storeUrl: String?,
    var cdmAccess: Int,
    var microphoneAccess: Int,
    var locationAccess: Int,
    var cameraAccess: Int,
    val isDirectICAStore: Boolean
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CSTStoreListData> {
        override fun createFromParcel(parcel: Parcel): CSTStoreListData {
            return CSTStoreListData(parcel)
        }

        override fun newArray(size: Int): Array<CSTStoreListData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads must mirror the order in writeToParcel; swapping any two readInt calls would silently
     * swap access values, because nothing in the parcel labels them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeUrl)
        parcel.writeInt(cdmAccess)
        parcel.writeInt(microphoneAccess)
        parcel.writeInt(locationAccess)
        parcel.writeInt(cameraAccess)
        // The boolean is stored as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        parcel.writeByte((if (isDirectICAStore) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CSTStoreListData) return false

        if (storeUrl != other.storeUrl) return false
        if (cdmAccess != other.cdmAccess) return false
        if (microphoneAccess != other.microphoneAccess) return false
        if (locationAccess != other.locationAccess) return false
        if (cameraAccess != other.cameraAccess) return false
        if (isDirectICAStore != other.isDirectICAStore) return false

        return true
    }

    override fun hashCode(): Int {
        // A null URL hashes as 0; each later field is folded in with a multiply-by-31 step, so a
        // running value r becomes 31 * r + cdmAccess, and so on.
        var result = storeUrl?.hashCode() ?: 0
        result = 31 * result + cdmAccess
        result = 31 * result + microphoneAccess
        result = 31 * result + locationAccess
        result = 31 * result + cameraAccess
        result = 31 * result + isDirectICAStore.hashCode()
        return result
    }

    override fun toString(): String {
        return "CSTStoreListData(storeUrl=$storeUrl, cdmAccess=$cdmAccess, " +
                "microphoneAccess=$microphoneAccess, locationAccess=$locationAccess, " +
                "cameraAccess=$cameraAccess, isDirectICAStore=$isDirectICAStore)"
    }

}
