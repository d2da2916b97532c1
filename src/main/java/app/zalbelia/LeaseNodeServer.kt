/*
 * Holds the metadata of one server node: name, creation and modification timestamps, eTag and an
 * integer type, each mapped to a JSON field of the same name through Gson annotations.
 */
package app.zalbelia

import com.google.gson.annotations.SerializedName

data class LeaseNodeServer (
    @field:SerializedName("name")
    var name: String,
    @field:SerializedName("created")
    val created: String,
    @field:SerializedName("lastModified")
    val lastModified: String,
    @field:SerializedName("eTag")
    val eTag: String,
    @field:SerializedName("type")
    val type: Int
){
        // Name and timestamps compare case-insensitively, the eTag exactly.
        override fun equals(other: Any?): Boolean {
            return other != null && (other as LeaseNodeServer).let {
                name.equals(it.name,true) && created.equals(it.created,true) && lastModified.equals(it.lastModified,true) && type == it.type && (eTag == it.eTag)
            }
        }

        /**
         * Mixes all five fields with the usual multiply-by-31 scheme, in declaration order.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + created.hashCode()
            result = 31 * result + lastModified.hashCode()
            result = 31 * result + eTag.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }
}
