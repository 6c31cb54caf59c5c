/*
 * A folder scanned for games (its uri and whether sub-folders are scanned); travels in bundles
 * under "GameDir".
 */
package org.galsatia.yuzu_emu.model

import android.os.Parcel
import android.os.Parcelable

data class GameDir(val uriString: String = "", val deepScan: Boolean = false) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uriString)
        parcel.writeInt(if (deepScan) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GameDir> {
            override fun createFromParcel(parcel: Parcel) = GameDir(parcel.readString() ?: "", parcel.readInt() == 1)
            override fun newArray(size: Int) = arrayOfNulls<GameDir>(size)
        }
    }
}
