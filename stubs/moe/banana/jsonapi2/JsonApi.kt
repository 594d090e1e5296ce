// Replacement for the moe.banana JSON:API library, which is not served here. Written from this
// app's calls: it reads JSON:API documents (data, attributes, relationships resolved against
// included) into Resource classes and leaves JSON itself, attributes included, to Moshi.
package moe.banana.jsonapi2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Names the JSON:API type of a resource class.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class JsonApi(val type: String)

open class Resource {
    var id: String? = null
}

/**
 * A to-one relationship of a resource.
 */
class HasOne<T : Resource> private constructor(private val linked: T?) {

    fun get(): T? {
        return linked
    }

    companion object {
        @JvmStatic
        fun <T : Resource> create(owner: Resource, linked: T?): HasOne<T> {
            return HasOne(linked)
        }
    }
}

/**
 * Lets Moshi read a JSON:API document as one Resource subclass or an array of them.
 */
class JsonApiAdapterFactory : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val rawType = Types.getRawType(type)
        return when {
            rawType.isArray && Resource::class.java.isAssignableFrom(rawType.componentType) ->
                DocumentAdapter(rawType.componentType, true, moshi, this)
            Resource::class.java.isAssignableFrom(rawType) -> DocumentAdapter(rawType, false, moshi, this)
            else -> null
        }
    }
}

/**
 * Reads a document's resources: the attributes through Moshi's next adapter for the resource
 * class, the id, and each HasOne from the relationships, resolved against included.
 */
private class DocumentAdapter(private val resourceType: Class<*>,
                              private val many: Boolean,
                              private val moshi: Moshi,
                              private val factory: JsonAdapter.Factory) : JsonAdapter<Any>() {

    private val attributeAdapters = HashMap<Class<*>, JsonAdapter<Resource>>()

    override fun fromJson(reader: JsonReader): Any? {
        val document = reader.readJsonValue() as Map<*, *>
        val reading = DocumentReading((document["included"] as? List<*>).orEmpty())
        val data = document["data"]
        if (!many) {
            return (data as? Map<*, *>)?.let { reading.read(it, resourceType) }
        }
        val items = data as List<*>
        val array = java.lang.reflect.Array.newInstance(resourceType, items.size)
        items.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, reading.read(item as Map<*, *>, resourceType)) }
        return array
    }

    override fun toJson(writer: JsonWriter, value: Any?) {
        throw UnsupportedOperationException("JSON:API documents are only read")
    }

    /**
     * Reads the resources of one document; each included resource is read once, by type and id.
     */
    private inner class DocumentReading(private val included: List<*>) {
        private val resources = HashMap<Pair<Any?, Any?>, Resource>()

        fun read(json: Map<*, *>, type: Class<*>): Resource {
            val attributes = json["attributes"] ?: emptyMap<Any, Any>()
            val adapter = attributeAdapters.getOrPut(type) { moshi.nextAdapter(factory, type, emptySet()) }
            val resource = adapter.fromJsonValue(attributes)!!
            resource.id = json["id"] as String?
            resources[Pair(json["type"], json["id"])] = resource
            val relationships = json["relationships"] as? Map<*, *> ?: emptyMap<Any, Any>()
            for (field in type.declaredFields) {
                val linkage = (relationships[field.name] as? Map<*, *>)?.get("data") as? Map<*, *>
                if (field.type != HasOne::class.java || linkage == null) continue
                val linkedType = Types.getRawType((field.genericType as ParameterizedType).actualTypeArguments[0])
                field.isAccessible = true
                field.set(resource, HasOne.create(resource, find(linkage, linkedType)))
            }
            return resource
        }

        private fun find(linkage: Map<*, *>, type: Class<*>): Resource? {
            val key = Pair(linkage["type"], linkage["id"])
            return resources[key] ?: included.map { it as Map<*, *> }
                    .firstOrNull { Pair(it["type"], it["id"]) == key }
                    ?.let { read(it, type) }
        }
    }
}
