/*
 * A game the emulator can start: its title, the path of its file and its program id. It travels
 * in bundles ("Game", "game") as a Parcelable.
 */
package org.galsatia.yuzu_emu.model

import android.os.Parcel
import android.os.Parcelable

data class Game(
    val title: String = "",
    val path: String = "",
    val programId: String = ""
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(path)
        parcel.writeString(programId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Game> {
            override fun createFromParcel(parcel: Parcel) =
                Game(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

            override fun newArray(size: Int) = arrayOfNulls<Game>(size)
        }
    }
}
