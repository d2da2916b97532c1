/*
 * Base for XML parsers over an in-memory string: construction builds a namespace-aware pull parser
 * reading the given input, which subclasses then walk through the protected parser, logging
 * through the injected logger.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.HelperKoinComponent
import com.pelvaro.workspace.helper.common.ILogger
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

internal abstract class XmlDocumentParser internal constructor(input: String) : HelperKoinComponent {

    protected val logger: ILogger by inject()
    private val parserFactory: XmlPullParserFactory
    protected val parser: XmlPullParser

    init {
        parserFactory = XmlPullParserFactory.newInstance()
        parserFactory.isNamespaceAware = true
        parser = parserFactory.newPullParser()
        parser.setInput(StringReader(input))
    }
}
