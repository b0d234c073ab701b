/*
 * A set of named event values built through Builder. plus merges two sets, with the right side
 * winning on shared names, and of wraps an existing map.
 */
package com.welredor.android

/** Properties of a tracked event or page: names with text, number or true/false values. */
class EventProperties private constructor(val values: Map<String, Any?>) {

    /**
     * Example: {a=1, b=2} + {b=3} gives {a=1, b=3}; a null right side returns this unchanged.
     */
    operator fun plus(other: EventProperties?): EventProperties =
        if (other == null) this else EventProperties(values + other.values)

    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun put(name: String, value: String?) = apply { values[name] = value }
        fun put(name: String, value: Number?) = apply { values[name] = value }
        fun put(name: String, value: Boolean?) = apply { values[name] = value }
        // build copies the map, so later puts on the same Builder do not change an instance that
        // was already built.
        fun build() = EventProperties(LinkedHashMap(values))
    }

    companion object {
        internal fun of(values: Map<String, Any?>) = EventProperties(values)
    }
}
