package ru.valvoro.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.bool
import ru.valvoro.extensions.text
import ru.valvoro.extensions.xpath

/**
 * The VAST Extension elements the player acts on, told apart by their type attribute (case
 * ignored). Times are in seconds.
 */
sealed class Extension {
    /** type="skipTime": when the skip button appears. */
    class SkipTime(val value: Double) : Extension()

    /** type="skipTime2": when the close button appears. */
    class SkipTime2(val value: Double) : Extension()

    /** type="startTime": when the link label becomes active. */
    class StartTime(val value: Double) : Extension()

    /** type="linkTxt": the text of the link label. */
    class LinkTxt(val value: String?) : Extension()

    /** type="adTitle": the title shown over the ad. */
    class AdTitle(val value: String?) : Extension()

    /** type="isClickable": whether the ad may be followed to the advertiser at all. */
    class IsClickable(val value: Boolean) : Extension()

    /** type="closeAct": close the ad after its link was opened, instead of pausing it. */
    class CloseAct(val value: Boolean) : Extension()

    /** type="addClick": an extra URL called for a click on the link label. */
    class AddClick(val value: Uri) : Extension()

    /** type="skipAd": a URL called when the ad is skipped. */
    class SkipAd(val value: Uri?) : Extension()

    /** One Tracking of type="CustomTracking": a URL called when the ad starts. */
    class CustomTracking(val value: Uri?) : Extension()

    /** type="fiveSecondPoint": a URL called after five seconds of the ad. */
    class FiveSecondPoint(val value: Uri?) : Extension()

    /** type="Exclusive": the ad is the only one of its block. */
    class Exclusive(val value: Boolean) : Extension()

    /** type="bannerId": the ad server's id of the banner. */
    class BannerId(val bannerId: String) : Extension()

    /** type="AdTune": the ad-labelling menu with its token and advertiser info. */
    class AdTune(val show: Boolean, val token: String, val advertiserInfo: String) : Extension()

    companion object {
        /**
         * All extensions one Extension element gives: none for an unknown or empty one, one per
         * Tracking for CustomTracking, one otherwise.
         */
        internal fun createFromXml(node: Node): List<Extension> {
            val type = atXPath(node, "@type")?.text()?.trim()?.lowercase() ?: return emptyList()
            val text = node.text()?.trim().orEmpty()
            val extension: Extension? = when (type) {
                "skiptime" -> vastTimeToSeconds(text)?.let { SkipTime(it) }
                "skiptime2" -> vastTimeToSeconds(text)?.let { SkipTime2(it) }
                "starttime" -> vastTimeToSeconds(text)?.let { StartTime(it) }
                "linktxt" -> LinkTxt(text)
                "adtitle" -> AdTitle(text)
                "isclickable" -> node.bool?.let { IsClickable(it) }
                "closeact" -> node.bool?.let { CloseAct(it) }
                "addclick" -> if (text.isEmpty()) null else AddClick(Uri.parse(text))
                "skipad" -> SkipAd(text.toUriOrNull())
                "fivesecondpoint" -> FiveSecondPoint(text.toUriOrNull())
                "exclusive" -> Exclusive(node.bool ?: false)
                "bannerid" -> if (text.isEmpty()) null else BannerId(text)
                "adtune" -> AdTune(
                    show = valueOf(node, "show")?.let { it == "1" || it.equals("true", true) } ?: true,
                    token = valueOf(node, "token").orEmpty(),
                    advertiserInfo = valueOf(node, "advertiserInfo").orEmpty()
                )
                "customtracking" -> return node.xpath(".//Tracking").map {
                    CustomTracking(it.text()?.trim()?.toUriOrNull())
                }
                else -> null
            }
            return listOfNotNull(extension)
        }

        /**
         * A value given either as an attribute or as a child element of the extension.
         */
        private fun valueOf(node: Node, name: String): String? =
            (atXPath(node, "@$name") ?: atXPath(node, ".//$name"))?.text()?.trim()

        private fun String.toUriOrNull(): Uri? = if (isEmpty()) null else Uri.parse(this)
    }
}
