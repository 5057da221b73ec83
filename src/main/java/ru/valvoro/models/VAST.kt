/*
 * Parses a VAST XML document into a VAST value. The string overload builds a DOM and hands the
 * document's first child node to the Node overload. That overload reads the version and splits the
 * Ad children into sequenced pods and standalone ads. Each ad is built by Ad.createFromXml with
 * the originating url.
 */
package ru.valvoro.models

import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.number
import ru.valvoro.extensions.text
import ru.valvoro.extensions.xpath

internal class VAST(val url: String, val version: Double, val pods: List<Pair<String?, Ad>>, val ads: List<Ad>) {
   companion object {
       /**
        * These exceptions come from newDocumentBuilder and parse; the runCatching feature calls
        * never let an exception through.
        */
       @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
       fun createFromXml(url: String, xmlString: String): VAST {
           val builderFactory = DocumentBuilderFactory.newInstance()
           // Do not resolve external entities where the parser supports turning them off
           runCatching { builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
           // Each setting is wrapped separately, so one unsupported feature does not skip the
           // others, and its exception is discarded.
           runCatching { builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
           runCatching { builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
           runCatching { builderFactory.isXIncludeAware = false }
           val builder = builderFactory.newDocumentBuilder()
           val inputSource = InputSource(StringReader(xmlString))
           val vast = builder.parse(inputSource).firstChild
           return createFromXml(url, vast)
       }
       fun createFromXml(url: String, xml: Node): VAST {
           val version = atXPath(xml, "@version")?.number ?: 0.0
           // The sequence and not-sequence filters are complements, so each direct Ad child lands
           // in exactly one of the two lists.
           val podNodes = xml.xpath("Ad[@sequence]")
           var pods = arrayListOf<Pair<String?, Ad>>()
           for (node in podNodes) {
               val ad = Ad.createFromXml(url, node)
               // The sequence is kept as raw text and nothing is sorted here, so an ad with
               // sequence="2" is stored as Pair("2", ad).
               pods.add(Pair(atXPath(node, "@sequence")?.text(), ad))
           }
           val adsNodes = xml.xpath("Ad[not(@sequence)]")
           val ads = arrayListOf<Ad>()
           for (node in adsNodes) {
               val ad = Ad.createFromXml(url, node)
               ads.add(ad)
           }
           return VAST(url, version, pods, ads)
       }
   }
}
