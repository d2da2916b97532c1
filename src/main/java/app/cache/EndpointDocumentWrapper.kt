package app.cache

import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument

/**
 * Carries a store's endpoint document, or none, through the reactive chain that fetches it.
 */
class EndpointDocumentWrapper(val endPointDocument: EndPointDocument?)
