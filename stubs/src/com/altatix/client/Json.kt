/*
 * Stand-in for the maker's JSON helper: one shared Jackson 3 mapper with the Kotlin module.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.MapperFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

/**
 * The one JSON mapper of the program. Unknown properties are ignored, so computed getters and
 * fields of older files read back without failing; a missing or null field takes its default.
 */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().enable(KotlinFeature.NullIsSameAsDefault).build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
        .build()

    /** The value as one line of JSON. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
