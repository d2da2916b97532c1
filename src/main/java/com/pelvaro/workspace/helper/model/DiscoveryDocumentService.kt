package com.pelvaro.workspace.helper.model

// Discovery document related data classes

data class DiscoveryDocumentService(
        var srid: String = "",
        var name: String = "",
        var address: String = "",
        var storeType: String = "",
)
