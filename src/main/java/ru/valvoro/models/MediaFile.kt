/*
 * Builds a media-file description from one VAST MediaFile XML element. Each attribute is read
 * through the XPath helpers, and a missing one falls back to an empty string, 0.0 or false. The
 * MIME type, and for VPAID the apiFramework attribute, then decide which FileType the file gets.
 */
package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.bool
import ru.valvoro.extensions.number
import ru.valvoro.extensions.text

internal class MediaFile(val ID: String, val url: String, val mimeType: String, val width: Double, val height: Double, val bitrate: Double, val maintainAspectRatio: Boolean, val scalable: Boolean, val fileType: FileType) {
  companion object {
      fun createFromXml(node: Node): MediaFile {
          val ID = atXPath(node, "@id")?.text() ?: ""
          // The URL is the element's text content, trimmed so that whitespace or line breaks
          // around it in the XML do not end up in the address.
          val url = node.text()?.trim() ?: ""
          val mimeTypeNode = atXPath(node, "@type")?.nodeValue ?: ""
          // Absent numeric attributes become 0.0, so a zero width, height or bitrate can mean
          // either "not given" or a real zero.
          val width = atXPath(node, "@width")?.number ?: 0.0
          val height = atXPath(node, "@height")?.number ?: 0.0
          val bitrate = atXPath(node, "@bitrate")?.number ?: 0.0
          val maintainAspectRatio = atXPath(node, "@maintainAspectRatio")?.bool ?: false
          val scalable = atXPath(node, "@scalable")?.bool ?: false
          // The apiFramework check below is an exact, case-sensitive string comparison.
          val apiFramework = atXPath(node, "@apiFramework")?.text() ?: ""
          // VPAID files are only accepted when they declare the VPAID api framework
          val fileType = when
          {
              // The first matching branch wins, so a MIME type listed in more than one set is
              // classed by the earlier branch.
              FileType.VIDEO.mimeTypes.contains(mimeTypeNode) -> FileType.VIDEO
              FileType.MRAID.mimeTypes.contains(mimeTypeNode) -> FileType.MRAID
              FileType.VPAID.mimeTypes.contains(mimeTypeNode) && apiFramework == "VPAID" -> FileType.VPAID
              else -> FileType.NOT_SUPPORTED
          }
          return MediaFile(ID, url, mimeTypeNode, width, height, bitrate, maintainAspectRatio, scalable, fileType)
      }
  }

}
