/*
 * Exposes a received ContentInfo together with its flags, source and clip.
 */
package viewcompat

import android.content.ClipData
import android.view.ContentInfo

/** Read access to a piece of received content. */
interface ContentInfoSource {
    fun getContentInfo(): ContentInfo
    fun getFlags(): Int
    fun getSource(): Int
    fun getClip(): ClipData
}
