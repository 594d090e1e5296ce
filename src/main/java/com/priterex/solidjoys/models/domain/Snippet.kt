/*
 * Maps the JSON:API "snippet" resource, with its "content" attribute, and makes it Parcelable for
 * Android. writeToParcel writes id, then content. CREATOR rebuilds the object through the
 * top-level Snippet(Parcel) factory, which reads them back in that order.
 */
package com.priterex.solidjoys.models.domain

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "snippet")
class Snippet: Resource() , Parcelable {
    @Json(name = "content")
    var content: String? = null

    //region Parcelable

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null id or content is written as "", so after a round trip the field comes back as ""
        // rather than null.
        dest.writeString(id  ?: "")
        dest.writeString(content  ?: "")
    }

    //endregion

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Snippet> =
                object : Parcelable.Creator<Snippet> {
                    override fun createFromParcel(parcelIn: Parcel): Snippet =
                            Snippet(parcelIn)

                    // The element type is non-nullable, so every slot gets an empty Snippet.
                    override fun newArray(size: Int): Array<Snippet> =
                            Array(size) { Snippet() }
                }
    }
}

/**
 * The reads must follow writeToParcel's order, id first and then content, or the two fields will
 * swap.
 */
fun Snippet(parcelIn: Parcel): Snippet = Snippet().apply {
    id = parcelIn.readString()
    content = parcelIn.readString()
}
