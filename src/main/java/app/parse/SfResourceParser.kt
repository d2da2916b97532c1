/*
 * Turns a JSON resource document into an SfResource. parse requires id, name and type from the
 * resource object, then copies each optional field only when its key exists: path, description,
 * client lease metadata, client types, launch URL, keywords and content location. The optional
 * top-level icaFile is Base64-decoded and stored as well. The launch URL is rebuilt against the
 * resource list URI that is passed to parse.
 */
package app.parse

import app.cache.ClientLeaseMetadata
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.util.UrlUtil
import org.json.JSONObject
import java.net.URI
import java.net.URL
import java.util.Base64

class SfResourceParser(private val sfResourceDocString: String) {

    private val resourceTag = "resource"
    private val idTag = "id"
    private val nameTag = "name"
    private val pathTag = "path"
    private val typeTag = "type"
    private val descriptionTag = "description"
    private val preferLeaseLaunchTag = "preferLeaseLaunch"
    private val clientTypesTag = "clienttypes"
    private val clientMetadataTag = "clmetadata"
    private val resourceKeyTag = "resourcekey"
    private val leaseSupportedTag = "leasesupported"
    private val leaseTypeTag = "leasetype"
    private val launchPreferenceTag = "launchpreference"
    private val leaseVersionTag = "leaseversion"
    private val icaFileTag = "icaFile"
    private val keywordsTag = "keywords"
    private val launchUrlTag = "launchurl"
    private val contentTag = "content"
    private val launchIcaPath = "Resources/LaunchIca"
    private val icaExtension = ".ica"
    private val icaLaunchPath = "/launch/ica"

    /**
     * Returns null when the document has no icaFile key; otherwise it decodes the Base64 text as
     * UTF-8, and the decoder throws IllegalArgumentException on malformed input.
     */
    private fun decodeIcaFile(jsonObject: JSONObject): String? {
        var xmlString: String? = null
        if (jsonObject.has(icaFileTag)) {
            val encodedIcaString = jsonObject.getString(icaFileTag)
            val decodedBytes = Base64.getDecoder().decode(encodedIcaString)
            xmlString = String(decodedBytes, Charsets.UTF_8)
        }
        return xmlString
    }

    fun buildLaunchUrl(launchUrl: String, resourceListUrl: URI): URL? =
            // Replaces the LaunchIca path with the resource list URL and the .ica extension with /launch/ica
            UrlUtil.toUrl(launchUrl.replace(launchIcaPath, resourceListUrl.toString()).replace(icaExtension, icaLaunchPath))

    fun parse(resourceListURI: URI): SfResource {
        // A string that is not JSON, or a missing resource, id, name or type, makes org.json throw
        // JSONException.
        val jsonObject = JSONObject(sfResourceDocString)
        val resourceObject = jsonObject.getJSONObject(resourceTag)

        // icaFile is read from the top-level object, not from the resource object.
        val icaFileContent = decodeIcaFile(jsonObject)
        val sfResource = SfResource(resourceObject.getString(idTag))
        sfResource.icaFileFromWSUI = icaFileContent

        sfResource.title = resourceObject.getString(nameTag)
        CalraNiaHelper.setResourceName(sfResource.title)
        sfResource.setResourceType(resourceObject.getString(typeTag))
        if (resourceObject.has(pathTag)) {
            sfResource.setPath(resourceObject.getString(pathTag))
        }

        if (resourceObject.has(descriptionTag)) {
            sfResource.summary = resourceObject.getString(descriptionTag)
        }

        // Once clmetadata is present, all five of its keys are required, and the same
        // ClientLeaseMetadata object is given to both setCLMetadata and originCLMetadata.
        if (resourceObject.has(clientMetadataTag)) {
            val clientMetadataObject = resourceObject.getJSONObject(clientMetadataTag)
            val launchPreference = clientMetadataObject.getString(launchPreferenceTag)
            val leaseSupported = clientMetadataObject.getBoolean(leaseSupportedTag)
            val leaseType = clientMetadataObject.getString(leaseTypeTag)
            val leaseVersion = clientMetadataObject.getString(leaseVersionTag)
            val resourceKey = clientMetadataObject.getString(resourceKeyTag)

            val clientMetadata = ClientLeaseMetadata(launchPreference, leaseSupported, leaseType, leaseVersion, resourceKey)
            sfResource.setCLMetadata(clientMetadata)
            sfResource.originCLMetadata = clientMetadata
        }

        // Entries are copied in array order, and an empty array still reaches addClientTypes as an
        // empty list.
        if (resourceObject.has(clientTypesTag)) {
            val clientTypes = arrayListOf<String>()
            val clientTypesJsonArray = resourceObject.getJSONArray(clientTypesTag)
            val count = clientTypesJsonArray.length()
            for (index in 0 until count) {
                clientTypes.add(clientTypesJsonArray.getString(index))
            }

            sfResource.addClientTypes(clientTypes)
        }

        // The launch URL is set only when buildLaunchUrl yields a non-null URL.
        if (resourceObject.has(launchUrlTag)) {
            val launchUrl = resourceObject.getString(launchUrlTag)
            val url = buildLaunchUrl(launchUrl, resourceListURI)
            url?.let { sfResource.setLaunchICAUrl(it) }
        }

        // Keywords follow the same copy-in-order pattern as client types.
        if (resourceObject.has(keywordsTag)) {
            val keywords = arrayListOf<String>()
            val keywordsJsonArray = resourceObject.getJSONArray(keywordsTag)
            val count = keywordsJsonArray.length()
            for (index in 0 until count) {
                keywords.add(keywordsJsonArray.getString(index))
            }

            sfResource.addKeyWords(keywords)
        }
        if (resourceObject.has(contentTag)) {
            sfResource.contentLocation = resourceObject.getString(contentTag)
        }
        return sfResource
    }
}
