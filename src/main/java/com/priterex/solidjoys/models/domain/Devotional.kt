/*
 * Models one devotional entry that Moshi's JSON:API adapter decodes and Android passes between
 * components as a Parcelable. Month and day come from JSON or from the monthday-based factory
 * function, and they feed the derived day of year used for sorting. writeToParcel and the private
 * parcel-reading factory must handle fields in exactly the same order. The reader rebuilds the
 * scripture references and the source relationship from nested parcelables. The reference URL
 * falls back to the source devotional's web URL when none is set.
 */
package com.priterex.solidjoys.models.domain

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import java.text.SimpleDateFormat
import java.util.Calendar

import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "resources_resource")
class Devotional
    : Resource(), Parcelable, Comparable<Devotional> {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Devotional> = object : Parcelable.Creator<Devotional> {
            override fun createFromParcel(parcelIn: Parcel): Devotional {
                return Devotional(parcelIn)
            }

            override fun newArray(size: Int): Array<Devotional> {
                // Slots are filled with empty devotionals rather than nulls, because the declared
                // element type is non-null.
                return Array(size) { Devotional() }
            }
        }
    }

    val MAX_SNIPPED_LENGTH = 150
    val DAYOFYEAR_FORMAT = "D"

    @Json(name = "id_with_locale")
    var sjuid: String? = null
    @Json(name = "syndication_month")
    var month: Int? = null
    @Json(name = "syndication_day")
    var day: Int? = null
    var monthday: Int? = null

    var title: String? = null
    var content: String? = null
    var favorite: Boolean? = null
    @Json(name = "source_text_override")
    var referenceText: String? = null
    var _referenceUrl: String? = null
    // Falls back to the source's canonical URL when no explicit URL is set
    var referenceUrl: String?
        get() {
            return _referenceUrl ?: (source?.get()?.canonicalUrl)
        }
        set(value) {
            _referenceUrl = value
        }
    @Json(name = "web_url")
    var canonicalUrl: String? = null

    // Related devotional resolved through the JSON:API relationship; referenceUrl and
    // writeToParcel read it through get().
    var source: HasOne<Devotional>? = null

    @Json(name = "scripture_references")
    var scriptureReferences: MutableList<ScriptureReference> = ArrayList()

    val shortUrl: String?
        get() {
            return canonicalUrl
        }

    val dayofyear: Int?
        get() {
            return getDayOfYear(month, day)
        }

    val htmlExcerpt: String?
        get() {
            // Caps the excerpt at MAX_SNIPPED_LENGTH characters: 400 characters of content yield
            // the first 150, 80 yield all 80, and null content yields null.
            var length = content?.length ?: 0
            if (length > MAX_SNIPPED_LENGTH) {
                length = MAX_SNIPPED_LENGTH
            }
            return content?.substring(0, length)
        }

    val shouldDisplaySnippet: Boolean
        get() {
            return true
        }

    override fun compareTo(other: Devotional): Int {
        // Orders ascending by day of year; a devotional missing month or day counts as 0 and sorts
        // first.
        return getDayOfYear(month, day) - other.getDayOfYear(other.month, other.day)
    }

    fun getDayOfYear(month: Int?, day: Int?): Int {
        if (month == null || day == null) {
            return 0
        }
        // Calendar.getInstance() keeps the current year, so from March onward the result shifts by
        // one in leap years: March 1 gives 60 in a common year and 61 in a leap year.
        val cal = Calendar.getInstance()
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, day)
        // Pattern D is SimpleDateFormat's day-in-year field, which is parsed back into an Int.
        return SimpleDateFormat(DAYOFYEAR_FORMAT).format(cal.time).toInt()
    }

    fun getMonthDayInt(month: Int?, day: Int?): Int {
        if (month == null || day == null) {
            return 0
        }
        // Packs month and day into one sortable number, so 3 and 15 give 315.
        return month * 100 + day
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null month or day is written as 0, so it reads back as 0 rather than null.
        dest.writeInt(month ?: 0)
        dest.writeInt(day ?: 0)
        dest.writeString(title)
        dest.writeString(content)
        dest.writeString(referenceText)
        // Written through the getter, so a fallback source URL becomes an explicit URL in the
        // unparceled copy.
        dest.writeString(referenceUrl)
        dest.writeString(canonicalUrl)
        dest.writeString(sjuid)
        dest.writeTypedList(scriptureReferences)
        // Writes the whole source devotional recursively, or a null marker when there is none.
        dest.writeParcelable(source?.get(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest.writeByte(if (favorite!!) 1.toByte() else 0.toByte())
        dest.writeInt(monthday ?: 0)
        dest.writeInt(dayofyear ?: 0)
    }
}

// Reads the fields in the order written by writeToParcel
private fun Devotional(parcelIn: Parcel): Devotional {
    val devotional = Devotional()
    devotional.month = parcelIn.readInt()
    devotional.day = parcelIn.readInt()
    devotional.title = parcelIn.readString()
    devotional.content = parcelIn.readString()
    devotional.referenceText = parcelIn.readString()
    devotional.referenceUrl = parcelIn.readString()
    devotional.canonicalUrl = parcelIn.readString()
    devotional.sjuid = parcelIn.readString()
    // Appends into the list already created by the field initializer, decoding each element with
    // ScriptureReference.CREATOR.
    parcelIn.readTypedList(devotional.scriptureReferences, ScriptureReference.CREATOR)
    val sourceDevotional: Devotional? = parcelIn.readParcelable(Devotional::class.java.classLoader)
    // The nested source, if any, is rewrapped as a HasOne owned by the new devotional.
    devotional.source = HasOne.create(devotional, sourceDevotional)
    // Any nonzero byte reads as true, matching the 1 or 0 that was written.
    devotional.favorite = parcelIn.readByte().toInt() != 0
    devotional.monthday = parcelIn.readInt()
    parcelIn.readInt() // dayofyear, derived from month and day
    return devotional
}

// monthday is encoded as month * 100 + day
fun Devotional(sjuid: String?,
               monthday: Int,
               title: String?,
               content: String?,
               ref_url_text: String?,
               ref_url: String?,
               canonical_url: String?,
               favorite: Int): Devotional {
    val devotional = Devotional()
    devotional.sjuid = sjuid
    devotional.monthday = monthday
    // Splits the packed value back apart: 1225 gives month 12 and day 25.
    devotional.month = monthday / 100
    devotional.day = monthday % 100
    devotional.title = title
    devotional.content = content
    devotional.referenceText = ref_url_text
    devotional.referenceUrl = ref_url
    devotional.canonicalUrl = canonical_url
    // Only 1 maps to true; 0 and any other value map to false.
    devotional.favorite = favorite == 1
    return devotional
}
