package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.text
import ru.valvoro.extensions.xpath

/**
 * One VAST Ad: an InLine with the creatives to show, or a Wrapper pointing to the next VAST
 * document. Both carry impressions, error URLs, extensions and linear creatives (a wrapper's hold
 * only trackers).
 *
 * @param url the address of the VAST document the ad came from
 */
internal sealed class Ad(
    val ID: String?,
    val url: String,
    val impression: MutableList<String>,
    val errors: MutableList<String>,
    val extensions: MutableList<Extension>,
    val creatives: MutableList<Creative.Linear>
) {
    class InLine(
        ID: String?, url: String, impression: MutableList<String>, errors: MutableList<String>,
        extensions: MutableList<Extension>, creatives: MutableList<Creative.Linear>
    ) : Ad(ID, url, impression, errors, extensions, creatives)

    /**
     * @param referenceUri the VASTAdTagURI of the next document
     */
    class Wrapper(
        ID: String?, url: String, impression: MutableList<String>, errors: MutableList<String>,
        extensions: MutableList<Extension>, creatives: MutableList<Creative.Linear>,
        val referenceUri: String
    ) : Ad(ID, url, impression, errors, extensions, creatives)

    /**
     * Takes over what the wrapper [other] that led to this ad must still report: its impressions,
     * error URLs and extensions, and the trackers of its creatives, which go to every creative of
     * this ad.
     */
    operator fun plusAssign(other: Ad) {
        impression += other.impression
        errors += other.errors
        extensions += other.extensions
        for (creative in creatives) {
            for (wrapperCreative in other.creatives) {
                creative += wrapperCreative
            }
        }
    }

    /**
     * The ad as the processing listeners see it; the content is the first creative's first media
     * file.
     */
    fun mapAdToAdData(sessionId: String): AdData {
        val mediaFile = creatives.firstOrNull()?.mediaFiles?.firstOrNull()
        return AdData(
            id = ID,
            vastUrl = url,
            vastSessionId = sessionId,
            contentUrl = mediaFile?.url,
            contentType = mediaFile?.mimeType,
            bannerId = extensions.filterIsInstance<Extension.BannerId>().firstOrNull()?.bannerId
        )
    }

    companion object {
        /**
         * Reads an Ad element. An Ad with neither InLine nor Wrapper (or a wrapper without a tag
         * URI) reads as an InLine without creatives, which nothing can show.
         */
        fun createFromXml(url: String, node: Node): Ad {
            val id = atXPath(node, "@id")?.text()
            val body = atXPath(node, "InLine") ?: atXPath(node, "Wrapper")
            val impression = body?.xpath("Impression")?.mapNotNull { it.text()?.trim()?.takeIf(String::isNotEmpty) }.orEmpty().toMutableList()
            val errors = body?.xpath("Error")?.mapNotNull { it.text()?.trim()?.takeIf(String::isNotEmpty) }.orEmpty().toMutableList()
            val extensions = body?.xpath("Extensions/Extension")?.flatMap { Extension.createFromXml(it) }.orEmpty().toMutableList()
            val creatives = body?.xpath("Creatives/Creative")?.mapNotNull { Creative.createFromXml(url, it) }.orEmpty().toMutableList()
            val referenceUri = if (body?.nodeName == "Wrapper") atXPath(body, "VASTAdTagURI")?.text()?.trim() else null
            return if (referenceUri.isNullOrEmpty()) {
                InLine(id, url, impression, errors, extensions, creatives)
            } else {
                Wrapper(id, url, impression, errors, extensions, creatives, referenceUri)
            }
        }
    }
}
