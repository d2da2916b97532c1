package app.lease.storage

import app.zalbelia.LeaseNodeServer

/**
 * A lease file or folder as the device keeps it: its row id, its parent's row id, and the node's
 * metadata as last synchronized. localNodeToRemoteMap pairs the node with its server copy while a
 * sync compares them.
 */
class LeaseNodeClient(
    val nodeId: Int,
    val parentNodeId: Int,
    var localNodeToRemoteMap: MutableMap<LeaseNodeClient, LeaseNodeServer>?,
    metaDataNode: LeaseNodeServer
) {
    val leaseNode: LeaseNodeServer = metaDataNode
}
