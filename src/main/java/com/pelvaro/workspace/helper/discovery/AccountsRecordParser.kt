/*
 * Scans an account-records XML document for an account whose service has type "Store" and returns
 * it as a DiscoveryService. findAccount walks the stream and hands each account element to
 * parseAccount. parseAccount checks the account's lowercase name element and, when it reads
 * "Store", calls parseService to collect SRID, Name, Address, type and the storeGuid and
 * customerId properties. All three methods advance the one pull parser from XmlDocumentParser, so
 * each resumes wherever the previous one stopped. Parse and I/O errors are logged and end the scan
 * with whatever has been built so far.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.DiscoveryService
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class AccountsRecordParser(input: String) : XmlDocumentParser(input) {
    private val serviceTag = "Service"
    private val metadataTag = "metadata"
    private val accountTag = "account"
    private val storeTag = "Store"
    private val sridTag = "SRID"
    private val nameTag = "Name"
    private val accountNameTag = "name"
    private val addressTag = "Address"
    private val parserTag = "AccountsRecordParser"
    private val propertyTag = "property"
    private val storeGuidKey = "storeGuid"
    private val customerIdKey = "customerId"

    /**
     * Returns the first parsed account whose type equals "Store". If none matches or the stream
     * fails, it returns the last parseAccount result, or an empty DiscoveryService when no account
     * element was seen.
     */
    fun findAccount(): DiscoveryService {
        var eventType = parser.eventType
        var currentTag: String? = null
        var discoveryService = DiscoveryService()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // parser.name is the element name for START_TAG and END_TAG events and null for text
            // events, so only tag events can match the tag constants.
            currentTag = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (accountTag == currentTag) {
                        logger.debug(
                            parserTag,
                            "Account found in Account Records. Checking for relevance",
                        )
                        try {
                            // parseAccount consumes events up to the end of this account or
                            // beyond, and the next() below resumes from that position.
                            discoveryService = parseAccount()
                            if (discoveryService.type == storeTag) {
                                return discoveryService
                            }
                        } catch (e: XmlPullParserException) {
                            logger.error(
                                parserTag,
                                "Error occured while parsing account in Account records: $e.message",
                            )
                            break
                        } catch (e: IOException) {
                            logger.error(
                                parserTag,
                                "Error occured while parsing account in  Account records: $e.message",
                            )
                            break
                        }
                    }
                }
            }
            try {
                eventType = parser.next()
            } catch (e: XmlPullParserException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing Account records: $e.message",
                )
                break
            } catch (e: IOException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing Account records: $e.message",
                )
                break
            }
        }
        return discoveryService
    }

    /**
     * Expects the parser on an account START_TAG and stops at the matching account END_TAG or at
     * the end of the document.
     */
    fun parseAccount(): DiscoveryService {
        var eventType = parser.eventType
        var currentTag: String? = parser.name
        val discoveryService = DiscoveryService()

        var text = ""

        while (!(accountTag == currentTag && eventType == XmlPullParser.END_TAG) && eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                // Holds the most recent text event, so when an END_TAG arrives it is the content
                // of the element just closed, e.g. "Store" for <name>Store</name>.
                XmlPullParser.TEXT -> text = parser.text

                XmlPullParser.END_TAG -> {
                    when (currentTag) {
                        // Matching is case-sensitive: the account's lowercase "name" element is
                        // distinct from the service's "Name" element read in parseService.
                        accountNameTag -> {
                            if (text == storeTag) {
                                logger.debug(
                                    parserTag,
                                    "account is mobile client specific. checking for service",
                                )
                                val service = parseService()
                                // A service of any other type is ignored, and scanning continues
                                // from where parseService stopped.
                                if (service.type == storeTag) {
                                    logger.info(parserTag, "Mobile client specific service found")
                                    return service
                                }
                            } else {
                                // Any other account name returns an empty DiscoveryService right
                                // away, leaving the rest of this account's events for findAccount
                                // to walk.
                                return discoveryService
                            }
                        }
                    }
                }
            }
            try {
                eventType = parser.next()
            } catch (e: XmlPullParserException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing account in Account records: $e.message",
                )
                return discoveryService
            } catch (e: IOException) {
                logger.error(
                    parserTag,
                    "Error occured while parsing account in Account records: $e.message",
                )
                return discoveryService
            }
            currentTag = parser.name
        }
        return discoveryService
    }

    /**
     * Collects fields until an END_TAG of account or metadata, so the block ends at whichever
     * closes first, and a field absent from the XML stays "". Example: <Service
     * type="Store"><SRID>s1</SRID><property name="customerId" value="c9"/> yields sRID "s1", type
     * "Store" and customerId "c9".
     */
    fun parseService(): DiscoveryService {
        var eventType = parser.eventType
        var currentTag: String? = parser.name

        var sRID = ""
        var name = ""
        var address = ""
        var type = ""
        var storeGuid = ""
        var customerId = ""

        var text = ""
        var property = ""

        while (!((accountTag == currentTag || metadataTag == currentTag) && eventType == XmlPullParser.END_TAG) &&
            eventType != XmlPullParser.END_DOCUMENT
        ) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (currentTag) {
                        serviceTag -> type = parser.getAttributeValue(null, "type")

                        propertyTag -> {
                            // Only properties named storeGuid or customerId are kept, each taking
                            // its value attribute; any other property name is ignored.
                            property = parser.getAttributeValue(null, "name")
                            when (property) {
                                storeGuidKey -> storeGuid = parser.getAttributeValue(null, "value")
                                customerIdKey -> customerId = parser.getAttributeValue(null, "value")
                            }
                        }
                    }
                }

                XmlPullParser.TEXT -> text = parser.text

                XmlPullParser.END_TAG -> {
                    when (currentTag) {
                        // Each field takes the last text seen before its closing tag, so a
                        // repeated element overwrites the earlier value.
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
                // On error the loop stops and the fields gathered so far are returned.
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
        return DiscoveryService(sRID, name, address, type, storeGuid, customerId)
    }
}
