/*
 * Models a verse range as two packed integer ids and decodes them into book, chapter and verse.
 * Each id packs book * 1,000,000 + chapter * 1,000 + verse, so a chapter or verse above 999 would
 * spill into the next field up. The decoders are top-level functions that pass null through. The
 * reference's getters call them on every access instead of caching the results. Only startAt and
 * endAt are parceled, and all other values are recomputed after unparceling.
 */
package com.priterex.solidjoys.models.domain

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

class ScriptureReference : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScriptureReference> = object : Parcelable.Creator<ScriptureReference> {
            override fun createFromParcel(parcelIn: Parcel): ScriptureReference {
                return ScriptureReference(parcelIn)
            }

            override fun newArray(size: Int): Array<ScriptureReference> {
                // Slots are filled with empty references, each with null ids, because the element
                // type is non-null.
                return Array(size) { ScriptureReference() }
            }
        }
    }

    @Json(name = "start_at")
    var startAt: Int? = null
    @Json(name = "end_at")
    var endAt: Int? = null

    /**
     * Book and book name come from startAt alone, so a range that crosses into another book
     * reports only the starting book.
     */
    val bookName: String?
        get() {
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
        // Null ids are written as 0 and read back as 0, which decodes to book 0, chapter 0, verse
        // 0 and a null book name.
        dest.writeInt(startAt ?: 0)
        dest.writeInt(endAt ?: 0)
    }
}

/**
 * Reads the two ids in the order writeToParcel wrote them.
 */
private fun ScriptureReference(parcelIn: Parcel): ScriptureReference {
    val reference = ScriptureReference()
    reference.startAt = parcelIn.readInt()
    reference.endAt = parcelIn.readInt()
    return reference
}

/**
 * Integer division keeps only the digits above the millions, so 43003016 gives book 43.
 */
fun scripturaIdToBook(scripturaId: Int?): Int? = if(scripturaId != null)
    scripturaId / 1000000 else null

/**
 * Removes the book part and then divides by 1000: 43003016 minus 43000000 is 3016, which gives
 * chapter 3.
 */
fun scripturaIdToChapter(scripturaId: Int?): Int? = if(scripturaId != null)
    (scripturaId - (scripturaIdToBook(scripturaId) ?: 0) * 1000000) / 1000 else null

fun scripturaIdToVerse(scripturaId: Int?): Int? = if(scripturaId != null)
    /**
     * Keeps the last three digits: 43003016 minus 43003000 gives verse 16.
     */
    scripturaId - (scripturaId / 1000) * 1000 else null

/**
 * Maps book numbers 1 through 66 to names, so 43003016 gives John. Book 0, any number above 66 and
 * a null id all give null. Each branch recomputes the book number from the id.
 */
fun scripturaIdToBookName(scripturaId: Int?): String? = when {
    scripturaId == null -> null
    (scripturaIdToBook(scripturaId) ?: 0) == 1  -> "Genesis"
    (scripturaIdToBook(scripturaId) ?: 0) == 2  -> "Exodus"
    (scripturaIdToBook(scripturaId) ?: 0) == 3  -> "Leviticus"
    (scripturaIdToBook(scripturaId) ?: 0) == 4  -> "Numbers"
    (scripturaIdToBook(scripturaId) ?: 0) == 5  -> "Deuteronomy"
    (scripturaIdToBook(scripturaId) ?: 0) == 6  -> "Joshua"
    (scripturaIdToBook(scripturaId) ?: 0) == 7  -> "Judges"
    (scripturaIdToBook(scripturaId) ?: 0) == 8  -> "Ruth"
    (scripturaIdToBook(scripturaId) ?: 0) == 9  -> "1 Samuel"
    (scripturaIdToBook(scripturaId) ?: 0) == 10 -> "2 Samuel"
    (scripturaIdToBook(scripturaId) ?: 0) == 11 -> "1 Kings"
    (scripturaIdToBook(scripturaId) ?: 0) == 12 -> "2 Kings"
    (scripturaIdToBook(scripturaId) ?: 0) == 13 -> "1 Chronicles"
    (scripturaIdToBook(scripturaId) ?: 0) == 14 -> "2 Chronicles"
    (scripturaIdToBook(scripturaId) ?: 0) == 15 -> "Ezra"
    (scripturaIdToBook(scripturaId) ?: 0) == 16 -> "Nehemiah"
    (scripturaIdToBook(scripturaId) ?: 0) == 17 -> "Esther"
    (scripturaIdToBook(scripturaId) ?: 0) == 18 -> "Job"
    (scripturaIdToBook(scripturaId) ?: 0) == 19 -> "Psalms"
    (scripturaIdToBook(scripturaId) ?: 0) == 20 -> "Proverbs"
    (scripturaIdToBook(scripturaId) ?: 0) == 21 -> "Ecclesiastes"
    (scripturaIdToBook(scripturaId) ?: 0) == 22 -> "Song of Songs"
    (scripturaIdToBook(scripturaId) ?: 0) == 23 -> "Isaiah"
    (scripturaIdToBook(scripturaId) ?: 0) == 24 -> "Jeremiah"
    (scripturaIdToBook(scripturaId) ?: 0) == 25 -> "Lamentations"
    (scripturaIdToBook(scripturaId) ?: 0) == 26 -> "Ezekiel"
    (scripturaIdToBook(scripturaId) ?: 0) == 27 -> "Daniel"
    (scripturaIdToBook(scripturaId) ?: 0) == 28 -> "Hosea"
    (scripturaIdToBook(scripturaId) ?: 0) == 29 -> "Joel"
    (scripturaIdToBook(scripturaId) ?: 0) == 30 -> "Amos"
    (scripturaIdToBook(scripturaId) ?: 0) == 31 -> "Obadiah"
    (scripturaIdToBook(scripturaId) ?: 0) == 32 -> "Jonah"
    (scripturaIdToBook(scripturaId) ?: 0) == 33 -> "Micah"
    (scripturaIdToBook(scripturaId) ?: 0) == 34 -> "Nahum"
    (scripturaIdToBook(scripturaId) ?: 0) == 35 -> "Habakkuk"
    (scripturaIdToBook(scripturaId) ?: 0) == 36 -> "Zephaniah"
    (scripturaIdToBook(scripturaId) ?: 0) == 37 -> "Haggai"
    (scripturaIdToBook(scripturaId) ?: 0) == 38 -> "Zechariah"
    (scripturaIdToBook(scripturaId) ?: 0) == 39 -> "Malachi"
    (scripturaIdToBook(scripturaId) ?: 0) == 40 -> "Matthew"
    (scripturaIdToBook(scripturaId) ?: 0) == 41 -> "Mark"
    (scripturaIdToBook(scripturaId) ?: 0) == 42 -> "Luke"
    (scripturaIdToBook(scripturaId) ?: 0) == 43 -> "John"
    (scripturaIdToBook(scripturaId) ?: 0) == 44 -> "Acts"
    (scripturaIdToBook(scripturaId) ?: 0) == 45 -> "Romans"
    (scripturaIdToBook(scripturaId) ?: 0) == 46 -> "1 Corinthians"
    (scripturaIdToBook(scripturaId) ?: 0) == 47 -> "2 Corinthians"
    (scripturaIdToBook(scripturaId) ?: 0) == 48 -> "Galatians"
    (scripturaIdToBook(scripturaId) ?: 0) == 49 -> "Ephesians"
    (scripturaIdToBook(scripturaId) ?: 0) == 50 -> "Philippians"
    (scripturaIdToBook(scripturaId) ?: 0) == 51 -> "Colossians"
    (scripturaIdToBook(scripturaId) ?: 0) == 52 -> "1 Thessalonians"
    (scripturaIdToBook(scripturaId) ?: 0) == 53 -> "2 Thessalonians"
    (scripturaIdToBook(scripturaId) ?: 0) == 54 -> "1 Timothy"
    (scripturaIdToBook(scripturaId) ?: 0) == 55 -> "2 Timothy"
    (scripturaIdToBook(scripturaId) ?: 0) == 56 -> "Titus"
    (scripturaIdToBook(scripturaId) ?: 0) == 57 -> "Philemon"
    (scripturaIdToBook(scripturaId) ?: 0) == 58 -> "Hebrews"
    (scripturaIdToBook(scripturaId) ?: 0) == 59 -> "James"
    (scripturaIdToBook(scripturaId) ?: 0) == 60 -> "1 Peter"
    (scripturaIdToBook(scripturaId) ?: 0) == 61 -> "2 Peter"
    (scripturaIdToBook(scripturaId) ?: 0) == 62 -> "1 John"
    (scripturaIdToBook(scripturaId) ?: 0) == 63 -> "2 John"
    (scripturaIdToBook(scripturaId) ?: 0) == 64 -> "3 John"
    (scripturaIdToBook(scripturaId) ?: 0) == 65 -> "Jude"
    (scripturaIdToBook(scripturaId) ?: 0) == 66 -> "Revelation"
    else -> null
}
