/*
 * Persists a per-store tree of sync metadata nodes in one SQLite table, where each row keeps
 * StoreId, NodeName, ParentNodeId, CreateTime, LastModified, Etag and NodeType, and ParentNodeId
 * holds another row's _id. Reads turn rows into LeaseNodeClient objects that wrap a MetaDataNode,
 * while inserts and updates both build their columns through toContentValues. Each write runs in
 * its own transaction and is committed only if setTransactionSuccessful is reached before
 * endTransaction in the finally block; otherwise it is rolled back. Every method scopes its rows
 * to a single StoreId, so several stores share the table.
 */
package syncmetadata

import android.content.ContentValues
import android.provider.BaseColumns
import app.zalbelia.LeaseNodeServer as MetaDataNode
import app.zalbelia.util.FileMetadataKeys
import app.lease.storage.LeaseNodeClient
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper
import com.pelvaro.client.Receiver.util.AppLogger

class SyncMetaDataStore(
    private val mSQLiteOpenHelper: ReceiverSqliteHelper,
    private val mEncryption: EncryptionService
) {
    // Table name, also used as the log tag
    private val syncMetaDataTableName: String = "ZalbeLiaMetaDataTable"

    /**
     * Returns the _id of the row named nodeName in storeId whose parent row is named
     * parentNodeName, or -1 when nothing matches; the parent subquery matches by name alone, and
     * if it yields several rows SQLite compares against the first one.
     */
    fun findNodeId(storeId: String, nodeName: String, parentNodeName: String ):Int{
        var nodeId = -1
        val db = mSQLiteOpenHelper.writableDatabase
        val cursor = db.rawQuery(
            "select _id from $syncMetaDataTableName where StoreId=? And NodeName=? And ParentNodeId=(select _id from $syncMetaDataTableName where NodeName=?)",
            arrayOf(storeId, nodeName, parentNodeName)
        )
        // Only the first matching row is read; with no match, nodeId stays -1.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            nodeId = cursor.getInt(0)
        }
        cursor.close()
        return nodeId
    }

    /**
     * Removes all rows of the given store in one transaction, with the store id passed as a bound
     * argument.
     */
    fun deleteByStoreId(
        storeId: String
    ) {
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            val deleteQuery = "DELETE FROM ${syncMetaDataTableName} WHERE StoreId = ?"
            AppLogger.e(syncMetaDataTableName, "ZalbeLia: delete query: $deleteQuery")
            db.execSQL(deleteQuery, arrayOf(storeId))
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the rows of the store whose _id is in list; each id is truncated by toLong, so [3,
     * 7.9] becomes the text "3,7".
     */
    fun deleteNodes(storeId: String, list:List<Number> ){
        val param = StringBuffer()
        list.forEach {
            param.append(it.toLong().toString())
            param.append(",")
        }
        // Drops the trailing comma; an empty list leaves lastIndex at -1, so deleteCharAt throws
        // StringIndexOutOfBoundsException before the database is opened.
        param.deleteCharAt(param.lastIndex)

        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            // The ids are written into the SQL text because one ? binds a single value and cannot
            // stand for an IN list; only StoreId is bound.
            val deleteQuery = "DELETE FROM ${syncMetaDataTableName} WHERE  (${BaseColumns._ID} IN ($param) AND StoreId = ?)"
            AppLogger.e(syncMetaDataTableName,"ZalbeLia: delete query: $deleteQuery")
            db.execSQL(deleteQuery, arrayOf(storeId))
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the first row of the store with this NodeName as a LeaseNodeClient, or null when no
     * row matches.
     */
    fun getNodeByName(storeId: String, name: String): LeaseNodeClient? {
        AppLogger.e(
            syncMetaDataTableName,
            "getLocalNodeFromMetaData for store $storeId with name $name"
        )
        var leaseNode: LeaseNodeClient? = null
        val db = mSQLiteOpenHelper.writableDatabase

        val cursor = db.query(
            syncMetaDataTableName, null, "StoreId" + "=? And " + "NodeName" + "=?",
            arrayOf(storeId, name), null, null, null
        )

        if (cursor.count > 0) {
            cursor.moveToFirst()
            // Column 0 is read as the row's own id, which holds only while _id is the table's
            // first column, since the query selects all columns.
            val localMetaDataNode = cursor.getInt(0)
            val metaDataNodeId =
                cursor.getInt(cursor.getColumnIndexOrThrow("ParentNodeId"))
            val nodeNameLocal =
                cursor.getString(cursor.getColumnIndexOrThrow("NodeName"))
            val createdLocal =
                cursor.getString(cursor.getColumnIndexOrThrow("CreateTime"))
            val lastModifiedTs =
                cursor.getString(cursor.getColumnIndexOrThrow("LastModified"))
            val etag =
                cursor.getString(cursor.getColumnIndexOrThrow("Etag"))
            val nodeType =
                cursor.getInt(cursor.getColumnIndexOrThrow("NodeType"))
            val metaDataNode =
                MetaDataNode(nodeNameLocal, createdLocal, lastModifiedTs, etag, nodeType)

            // The row id and its parent id fill the first two slots, and no local-to-remote map is
            // attached.
            leaseNode = LeaseNodeClient(localMetaDataNode,metaDataNodeId,localNodeToRemoteMap = null,metaDataNode = metaDataNode)
        }
        cursor.close()
        return leaseNode
    }

    /**
     * Lists all rows of the store whose ParentNodeId equals nodeId, mapped the same way as
     * getNodeByName; with no children the result is an empty list, not null.
     */
    fun getChildNodes(storeId: String, nodeId: Int): MutableList<LeaseNodeClient?> {
        AppLogger.e(
            syncMetaDataTableName,
            "getLocalChildrenForNode  store: $storeId with _id $nodeId"
        )
        val db = mSQLiteOpenHelper.writableDatabase
        var nodes:MutableList<LeaseNodeClient?> = mutableListOf()

        val cursorLocal = db.query(
            syncMetaDataTableName, null, "StoreId" + "=? And " + "ParentNodeId" + "=?",
            arrayOf(storeId, nodeId.toString()), null, null, null
        )


        if (cursorLocal.count > 0) {
            cursorLocal.moveToFirst()
            // Reads the row moveToFirst positioned on before advancing, and stops when moveToNext
            // returns false after the last row.
            do {

                val localMetaDataNode = cursorLocal.getInt(0)
                val metaDataNodeId =
                    cursorLocal.getInt(cursorLocal.getColumnIndexOrThrow("ParentNodeId"))
                val nodeNameLocal =
                    cursorLocal.getString(cursorLocal.getColumnIndexOrThrow("NodeName"))
                val createdLocal =
                    cursorLocal.getString(cursorLocal.getColumnIndexOrThrow("CreateTime"))
                val lastModifiedTs =
                    cursorLocal.getString(cursorLocal.getColumnIndexOrThrow("LastModified"))
                val etag =
                    cursorLocal.getString(cursorLocal.getColumnIndexOrThrow("Etag"))
                val nodeType =
                    cursorLocal.getInt(cursorLocal.getColumnIndexOrThrow("NodeType"))

                val metaDataNode = MetaDataNode(
                    nodeNameLocal,
                    createdLocal,
                    lastModifiedTs,
                    etag,
                    nodeType
                )

                val node = LeaseNodeClient(localMetaDataNode,metaDataNodeId,null,metaDataNode)
                nodes.add(node)

            } while (cursorLocal.moveToNext())
        }
        cursorLocal.close()

        return nodes
    }


    /**
     * Returns the ParentNodeId of row nodeId in the store, or -1 if that row is missing; the value
     * is read with getInt and then widened, so only values within Int range come back intact.
     */
    fun getParentNodeId(
        storeId: String,
        nodeId: Long
    ): Long {
        var parentId = -1L
        val db = mSQLiteOpenHelper.writableDatabase
        val cursor = db.query(
            syncMetaDataTableName, arrayOf("ParentNodeId"), "StoreId" + "=? And "
                + BaseColumns._ID + "=?", arrayOf(storeId, nodeId.toString()), null, null, null
        )

        if (cursor.count > 0) {
            cursor.moveToFirst()
            parentId = cursor.getInt(0).toLong()
        }
        cursor.close()

        return parentId
    }

    /**
     * Inserts one row for remoteNode under parentNodeId and returns the new row id from insert.
     */
    fun insertNode(
        storeId: String,
        remoteNode: MetaDataNode,
        parentNodeId: Long
    ): Long {
        AppLogger.e(
            syncMetaDataTableName,
            "insertOrUpdateMetaData for node " + remoteNode.name
        )

        val valuesLEaseNode = toContentValues(storeId, remoteNode, parentNodeId)

        val writableDatabase = mSQLiteOpenHelper.writableDatabase

        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is passed on
        // unchanged.
        var id = -1L
        try {
            writableDatabase.beginTransaction()

            id = writableDatabase.insert(
                syncMetaDataTableName,
                null,
                valuesLEaseNode
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }

        return id
    }

    /**
     * Sets LastModified to 0 on every row of the store whose NodeType equals
     * FileMetadataKeys.folderType.
     */
    fun resetLastModified(
        storeId: String
    ) {
        val db = mSQLiteOpenHelper.writableDatabase

        try {
            db.beginTransaction()

            // Builds "(NodeType = <folderType> AND StoreId = ?)", with the folder type written
            // into the text and the store id bound.
            val stringBuffer = StringBuffer()
            stringBuffer.append("(")
            stringBuffer.append("NodeType")
            stringBuffer.append(" = ")
            stringBuffer.append(FileMetadataKeys.folderType)
            stringBuffer.append(" AND ")
            stringBuffer.append("StoreId")
            stringBuffer.append(" = ?")
            stringBuffer.append(")")

            val query = "UPDATE ${syncMetaDataTableName} SET LastModified = 0 WHERE  $stringBuffer"
            AppLogger.e(syncMetaDataTableName,"ZalbeLia:"+query)
            db.execSQL(query, arrayOf(storeId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Zeroes LastModified for the listed ids of the store, with the ids written into the SQL text
     * as in deleteNodes, so an empty set throws at deleteCharAt.
     */
    fun resetMetaData(storeId: String, list:Set<Number> ){
        AppLogger.e(syncMetaDataTableName,"resetMetaData for nodes count: ${list.size}")
        val param = StringBuffer()
        list.forEach {
            param.append(it.toLong().toString())
            param.append(",")
        }
        param.deleteCharAt(param.lastIndex)

        val values = ContentValues()
        values.put("LastModified", 0)

        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            // For ids {4, 9} this yields "... WHERE (_id IN (4,9) AND StoreId = ?)".
            val query = "UPDATE ${syncMetaDataTableName} SET LastModified = 0 WHERE  (" + BaseColumns._ID +" IN ("+ param+") AND "+ "StoreId" + " = ?)"
            AppLogger.e(syncMetaDataTableName,"ZalbeLia:"+query)
            db.execSQL(query, arrayOf(storeId))
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    /**
     * Overwrites all mapped columns of row id in the store with remoteNode's fields and
     * parentNodeId, and returns id whether or not a row matched, because the row count from update
     * is not used.
     */
    fun updateNode(
        storeId : String,
        remoteNode: MetaDataNode,
        id: Long,
        parentNodeId: Long
    ): Long {
        AppLogger.e(
            syncMetaDataTableName,
            "insertOrUpdateMetaData for node " + remoteNode.name
        )

        val valuesLEaseNode = toContentValues(storeId,remoteNode, parentNodeId)

        val writableDatabase = mSQLiteOpenHelper.writableDatabase

        try {

            writableDatabase.beginTransaction()

            writableDatabase.update(
                syncMetaDataTableName,
                valuesLEaseNode, "StoreId" + "=? And " + BaseColumns._ID + "=?", arrayOf<String>(
                    storeId,id.toString()
                )
            )

            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }

        return id
    }

    /**
     * Maps a node onto the seven non-id columns, and both insertNode and updateNode use it, so
     * they write the same set; _id is never set, so an update leaves it unchanged.
     */
    private fun toContentValues(
        idStore: String,
        metaDataNode: MetaDataNode,
        parentNodeId: Long
    ): ContentValues {
        val values = ContentValues()
        values.put("StoreId", idStore)
        values.put("NodeName", metaDataNode.name)
        values.put("ParentNodeId", parentNodeId)
        values.put("CreateTime", metaDataNode.created)
        values.put("Etag", metaDataNode.eTag)
        values.put("LastModified", metaDataNode.lastModified)
        values.put("NodeType", metaDataNode.type)
        return values
    }

    companion object
}
