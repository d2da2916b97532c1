/*
 * Turns a store discovery XML document into a CtxStoreDiscoveryDocument holding its auth endpoint,
 * endpoint and list of services. parseDocument walks the whole stream, and at each Service start
 * tag it calls parseService. parseService consumes events on the shared pull parser up to that
 * service's end tag and returns its SRID, Name, Address and type. Parse and I/O errors are logged
 * and stop the walk, leaving whatever was collected.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument
import com.pelvaro.workspace.helper.model.DiscoveryDocumentService
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class DiscoveryDocumentParser(input: String) : XmlDocumentParser(input) {
    private val authEndTag = "AuthEnd-point"
    private val endPointTag = "End-point"
    private val serviceTag = "Service"
    private val sridTag = "SRID"
    private val nameTag = "Name"
    private val addressTag = "Address"
    private val parserTag = "DiscoveryDocumentParser"

    fun parseDocument(): CtxStoreDiscoveryDocument {
        var eventType = parser.eventType
        var currentTag: String? = null

        // Fields absent from the XML keep the defaults of CtxStoreDiscoveryDocument(); if
        // AuthEnd-point or End-point appears more than once, the last one wins.
        var discoveryDocument = CtxStoreDiscoveryDocument()
        val listOfServices = ArrayList<DiscoveryDocumentService>()

        var text = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            currentTag = parser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (currentTag) {
                        // parseService leaves the parser on the Service END_TAG and the next()
                        // below moves past it, so services are appended in document order.
                        serviceTag -> listOfServices.add(parseService())
                    }
                }

                XmlPullParser.TEXT -> text = parser.text

                XmlPullParser.END_TAG -> {
                    when (currentTag) {
                        authEndTag -> {
                            logger.debug(
                                parserTag,
                                "$authEndTag tag found in DiscoveryDocumentParser",
                            )
                            discoveryDocument.authEndpoint = text
                        }

                        endPointTag -> {
                            logger.debug(
                                parserTag,
                                "$endPointTag tag found in DiscoveryDocumentParser",
                            )
                            discoveryDocument.endPoint = text
                        }
                    }
                }
            }
            try {
                eventType = parser.next()
            } catch (e: XmlPullParserException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing CtxStoreDiscoveryDocument: $e.message",
                )
                break
            } catch (e: IOException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing CtxStoreDiscoveryDocument: $e.message",
                )
                break
            }
        }
        // The list is assigned after the loop, so a document that fails midway still returns the
        // services parsed before the error.
        discoveryDocument.listOfServices = listOfServices
        return discoveryDocument
    }

    /**
     * Expects the parser on a Service START_TAG, whose type attribute is read on the first
     * iteration. Example: <Service type="x"><SRID>1</SRID><Name>n</Name></Service> gives sRID "1",
     * name "n", address "" and type "x".
     */
    fun parseService(): DiscoveryDocumentService {
        var eventType = parser.eventType
        var currentTag: String? = parser.name

        var sRID = ""
        var name = ""
        var address = ""
        var type = ""

        var text = ""

        while (!(serviceTag == currentTag && eventType == XmlPullParser.END_TAG) &&
            eventType != XmlPullParser.END_DOCUMENT
        ) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (currentTag) {
                        serviceTag -> type = parser.getAttributeValue(null, "type")
                    }
                }

                XmlPullParser.TEXT -> text = parser.text

                XmlPullParser.END_TAG -> {
                    when (currentTag) {
                        // Each field takes the last text seen before its closing tag; elements
                        // other than SRID, Name and Address are skipped.
                        sridTag -> sRID = text
                        nameTag -> name = text
                        addressTag -> address = text
                    }
                }
            }
            try {
                eventType = parser.next()
            } catch (e: XmlPullParserException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing service in Account records: $e.message",
                )
                break
            } catch (e: IOException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing service in  Account records: $e.message",
                )
                break
            }
            currentTag = parser.name
        }
        return DiscoveryDocumentService(sRID, name, address, type)
    }
}
