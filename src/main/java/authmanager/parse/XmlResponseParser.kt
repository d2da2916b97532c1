/*
 * Base for parsers that read one XML string: the constructor builds a namespace-aware pull parser
 * over the input, subclasses read it through parser in parse(), and the finish message goes to the
 * injected logger.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.AMLKoinComponent
import java.io.StringReader
import logging.Logger2
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * This abstract class provides basic functionality for parsing XML responses.
 */
abstract class XmlResponseParser<T>(input: String): AMLKoinComponent {

    private val factory = XmlPullParserFactory.newInstance()

    protected val parser: XmlPullParser

    private val logger2 by inject<Logger2>()

    init {
        // Set before newPullParser so that the parser it creates is namespace-aware.
        factory.isNamespaceAware = true
        parser = factory.newPullParser()
        parser.setInput(StringReader(input))
    }

    abstract fun parse(): T

    protected fun parser(): XmlPullParser = parser

    protected fun logParsingFinished(tag: String) {
        logger2.log(tag, "Parsing finished...")
    }

    protected fun finishParsing(tag: String) = logParsingFinished(tag)
}
