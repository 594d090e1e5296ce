package com.priterex.solidjoys.models.domain

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

/**
 * A passage range held as two ids, startAt and endAt. Book, chapter and verse are derived from
 * them on each read.
 */
class ScriptureReference : Parcelable {

    companion object {
        val CREATOR: Parcelable.Creator<ScriptureReference> = object : Parcelable.Creator<ScriptureReference> {
            override fun createFromParcel(parcelIn: Parcel): ScriptureReference {
                return ScriptureReference(parcelIn)
            }

            override fun newArray(size: Int): Array<ScriptureReference> {
                return Array(size) { ScriptureReference() }
            }
        }
    }

    @Json(name = "start_at")
    var startAt: Int? = null
    @Json(name = "end_at")
    var endAt: Int? = null

    val bookName: String?
        get() {
            // Book name and number come from startAt only.
            return scripturaIdToBookName(startAt)
        }

    val book: Int?
        get() {
            return scripturaIdToBook(startAt)
        }

    val startChapter: Int?
        get() {
            return scripturaIdToChapter(startAt)
        }

    val endChapter: Int?
        get() {
            return scripturaIdToChapter(endAt)
        }

    val startVerse: Int?
        get() {
            return scripturaIdToVerse(startAt)
        }

    val endVerse: Int?
        get() {
            return scripturaIdToVerse(endAt)
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Null ids are written as 0, so they read back as 0 rather than null.
        dest.writeInt(startAt ?: 0)
        dest.writeInt(endAt ?: 0)
    }
}

private fun ScriptureReference(parcelIn: Parcel): ScriptureReference {
    val reference = ScriptureReference()
    // Read in the order written: startAt, then endAt.
    reference.startAt = parcelIn.readInt()
    reference.endAt = parcelIn.readInt()
    return reference
}
