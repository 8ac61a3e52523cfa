/*
 * Carries one download's status through a Parcel. writeToParcel and createFromParcel must read and
 * write the fields in the same order.
 */
package com.dravanex.downloaderfortriller.entity

import android.os.Parcel
import android.os.Parcelable

class ResultDownload(
    var fail: Boolean,
    var complete: Boolean,
    var progress: Int,
    var currentDownloadSize: String,
    var path: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each Boolean is stored as 1 or 0 and read back as true for any nonzero int.
        parcel.writeInt(if (fail) 1 else 0)
        parcel.writeInt(if (complete) 1 else 0)
        parcel.writeInt(progress)
        parcel.writeString(currentDownloadSize)
        parcel.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResultDownload> {
        override fun createFromParcel(parcel: Parcel): ResultDownload {
            // The reads follow the write order: fail, complete, progress, currentDownloadSize,
            // path.
            return ResultDownload(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ResultDownload?> {
            return arrayOfNulls(size)
        }
    }
}
