/*
 * Fetches node metadata and file content from a server node over authenticated JSON POST requests.
 * buildRequest and buildParams prepare each call. The request goes to the shared
 * AuthManagerWrapper's downloadWithHelper. For metadata, the response text is turned into
 * LeaseNodeServer objects by parseNodes and parseNode. One instance is shared through getClient.
 */
package app.zalbelia

import app.auth2.AuthManagerWrapper
import app.zalbelia.util.FileMetadataKeys
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore as StoreFront
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.client.CtxIoUtils
import http.client.CustomHttpPost
import http.client.CustomStringEntity
import java.io.InputStream
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

class MetaDataClient {

    private val tag = "Shield:MetaDataRequest"

    /**
     * The instance lives in InstanceHolder, so it is created on the first call and reused after
     * that.
     */
    companion object {
        fun getClient(): MetaDataClient {
            return InstanceHolder.client
        }
    }

    /**
     * Returns null only when an AMException is caught. A response that is not valid JSON still
     * yields a list, which may be empty.
     */
    private fun requestMetaData(payload: AMParams.AMAuthFlags,request: CustomHttpPost): ArrayList<LeaseNodeServer>? {
        var nodes: ArrayList<LeaseNodeServer>? = null
        try {
            val coreClient = getCoreClient()
            val response = coreClient?.downloadWithHelper(payload, request)
            val metaData = CtxIoUtils.toString(response)
            nodes = parseNodes(metaData)
        } catch (e: AMException) {
            AppLogger.logError(tag,"ZalbeLia: AMException occurred during getMetaData")
        }
        return nodes
    }

    /**
     * Any missing or mistyped key makes this node null. Callers then skip it, so one bad entry
     * does not fail the rest.
     */
    private fun parseNode(remoteNode: JSONObject) : LeaseNodeServer? {
        return try {
            val fileKeys = FileMetadataKeys
            val name = remoteNode.getString(fileKeys.nameKey)
            val created = remoteNode.getString(fileKeys.createdKey)
            val lastModified = remoteNode.getString(fileKeys.lastModifiedKey)
            val eTag = remoteNode.getString(fileKeys.eTagKey)
            val type = remoteNode.getInt(fileKeys.typeKey)
            LeaseNodeServer(name, created, lastModified, eTag, type)
        } catch (e:JSONException){
            AppLogger.logError(tag,"Parser remoteNode with JSONException")
            null
        }
    }

    /**
     * A single "metadata" object takes precedence over "metadataArray" when both are present. If
     * neither is present, the list is empty. If a JSONException occurs partway through the array,
     * the nodes parsed so far are still returned.
     */
    private fun parseNodes(rawString: String?): ArrayList<LeaseNodeServer> {
        val nodes = ArrayList<LeaseNodeServer>()
        try {
            val jsonObject = JSONObject(rawString)
            if (jsonObject.has("metadata")){
                val node = parseNode(jsonObject.getJSONObject("metadata"))
                node?.let {
                    nodes.add(it)
                }
            }
            else if(jsonObject.has("metadataArray")){
                val jsonArr = jsonObject.getJSONArray("metadataArray")
                val len = jsonArr.length()
                for(i in 0 until len) {
                    val remoteNode = jsonArr.get(i) as JSONObject
                    val node = parseNode(remoteNode)
                    node?.let {
                        nodes.add(it)
                    }
                }
            }
        } catch (e: JSONException) {
            AppLogger.logError(tag,"Parser remoteNode with JSONException")
        }
        return nodes
    }

    /**
     * The body is a two-field JSON object such as {deviceIdKey: deviceId, fullPathKey: path}, sent
     * as UTF-8 application/json. Headers carry the store front's serverHostName2 as the customer
     * id and ask for a JSON response.
     */
    fun buildRequest(storeFront: StoreFront,path: String,nodeUrl: String,deviceId: String) : CustomHttpPost? {
        val jsonPayload = JSONObject()
        val fileKeys = FileMetadataKeys
        jsonPayload.put(fileKeys.deviceIdKey,deviceId)
        jsonPayload.put(fileKeys.fullPathKey,path)
        val payload = jsonPayload.toString()
        val stringEntity = CustomStringEntity(payload, "UTF-8")
        AppLogger.logInfo(tag,"ZalbeLia: MetaDataPayload: $payload for $nodeUrl")
        stringEntity.setContentEncoding("UTF-8")
        stringEntity.setContentType("application/json")
        return CustomHttpPost(URI(nodeUrl))?.also {
            it.entity = stringEntity
            HttpUtil.addCommonPostHeaders(it)
            HttpUtil.setPostCustomerIdHeaders(it, storeFront.serverHostName2)
            HttpUtil.setPostAcceptHeader(it, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)
        }
    }

    /**
     * The flags require authentication for the store front's storeId but show no UI, so the
     * request cannot prompt the user.
     */
    fun buildParams(storeFront: StoreFront): AMParams.AMAuthFlags {
        val payload = AMParams.AMAuthFlags()
        payload.setStoreId(storeFront.storeId)
        payload.setAuthRequired(true)
        payload.setShowUi(false)
        return payload
    }

    fun getCoreClient(): AuthManagerWrapper? {
        return AuthManagerWrapper.getInstance()
    }

    /**
     * Lists the metadata of every node under path. The result is null on an AMException, and empty
     * when nothing parses.
     */
    fun getMetaDataList(storeFront: StoreFront, nodeUrl: String,path: String,deviceId: String) : ArrayList<LeaseNodeServer>?{
        val request = buildRequest(storeFront, path, nodeUrl, deviceId) ?: return null
        val payload = buildParams(storeFront)
        return requestMetaData(payload,request)
    }

    /**
     * Uses the same request as the metadata calls but returns the raw response stream without
     * parsing it. An AMException gives null.
     */
    fun downloadFile(storeFront: StoreFront, nodeUrl: String,path: String,deviceId: String): InputStream? {
        val request = buildRequest(storeFront, path, nodeUrl, deviceId) ?: return null
        return try {
            val payload = buildParams(storeFront)
            val authManagerWrapper = getCoreClient()
            authManagerWrapper?.downloadWithHelper(payload,request)
        } catch (e: AMException) {
            AppLogger.logError(tag,"ZalbeLia: AMException occurred while downloading File")
            null
        }
    }

    /**
     * Sends an empty path and keeps only the first parsed node. The result is null if the request
     * failed or if no node could be parsed.
     */
    fun getMetaData(storeFront: StoreFront,nodeUrl: String,deviceId: String) : LeaseNodeServer?{
        val request = buildRequest(storeFront,"", nodeUrl, deviceId) ?: return null
        val payload = buildParams(storeFront)
        val nodes = requestMetaData(payload,request) ?: return null
        return nodes.getOrNull(0)
    }

    private object InstanceHolder {
        val client = MetaDataClient()
    }
}
