/*
 * The user-data directory state: ready once the app's files
 * directory exists, with the user path inside it.
 */
package org.galsatia.yuzu_emu.utils

import org.galsatia.yuzu_emu.YuzuApplication

object DirectoryState {
    val areDirectoriesReady: Boolean
        get() = YuzuApplication.appContext.getExternalFilesDir(null) != null

    val userPath: String
        get() = YuzuApplication.appContext.getExternalFilesDir(null)!!.canonicalPath
}
