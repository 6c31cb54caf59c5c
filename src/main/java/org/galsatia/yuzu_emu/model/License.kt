/*
 * A third-party licence entry (title, text) that travels in bundles under "License".
 */
package org.galsatia.yuzu_emu.model

import android.os.Parcel
import android.os.Parcelable

data class License(val title: String = "", val text: String = "") : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes the title and then the text; createFromParcel reads them back in the same order, so
     * the two methods must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(text)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<License> {
            // A null string read from the parcel becomes an empty string, so a License rebuilt
            // from a parcel never holds null.
            override fun createFromParcel(parcel: Parcel) = License(parcel.readString() ?: "", parcel.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<License>(size)
        }
    }
}
