package com.priterex.solidjoys.models.domain

import android.os.Parcel

/**
 * Reads in the same order as writeToParcel writes, id first and then content.
 */
fun Snippet(parcelIn: Parcel): Snippet = Snippet().apply {
    id = parcelIn.readString()
    content = parcelIn.readString()
}
