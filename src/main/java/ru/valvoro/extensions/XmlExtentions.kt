package ru.valvoro.extensions

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * Parses the string as an XML document. Anything that is not well-formed XML (an empty reply, an
 * HTML page, an MRAID tag) gives null instead of an exception.
 */
internal fun String.toXml(): Document? {
    if (isBlank()) return null
    return try {
        val factory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities where the parser supports turning them off
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        val builder = factory.newDocumentBuilder()
        // A DOCTYPE pointing at an external DTD reads as empty instead of being fetched.
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        builder.parse(InputSource(StringReader(trim())))
    } catch (e: Exception) {
        null
    }
}

/**
 * The first node [expression] selects, evaluated relative to [node], or null when it selects
 * nothing or is not a valid XPath. Attributes are read with "@name".
 */
internal fun atXPath(node: Node, expression: String): Node? = try {
    XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODE) as Node?
} catch (e: XPathExpressionException) {
    null
}

/**
 * Every node [expression] selects relative to this node, in document order; an empty list when it
 * selects nothing or is not a valid XPath.
 */
internal fun Node.xpath(expression: String): List<Node> = try {
    val nodes = XPathFactory.newInstance().newXPath().evaluate(expression, this, XPathConstants.NODESET) as NodeList
    List(nodes.length) { nodes.item(it) }
} catch (e: XPathExpressionException) {
    emptyList()
}

/**
 * The node's text: an attribute's value, or an element's text content with CDATA sections
 * included. Null when the node has no text at all.
 */
internal fun Node.text(): String? = when (nodeType) {
    Node.ATTRIBUTE_NODE, Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> nodeValue
    else -> textContent
}

/**
 * The text read as a number, e.g. "1280" or " 2.0 "; null when it is not a number.
 */
internal val Node.number: Double?
    get() = text()?.trim()?.toDoubleOrNull()

/**
 * The text read as a flag: "true" or "1" give true, "false" or "0" give false (case ignored),
 * anything else gives null.
 */
internal val Node.bool: Boolean?
    get() = when (text()?.trim()?.lowercase()) {
        "true", "1" -> true
        "false", "0" -> false
        else -> null
    }
