/*
 * Checks that ReactionsFieldSerializer accepts reactions either as a list of groups or as an
 * object keyed by emoji, and yields null for any other JSON shape.
 */
package com.m404.shared.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReactionsFieldSerializerTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun `reactions decode from a list and from a map keyed by emoji`() {
        val list = json.decodeFromString(ReactionsFieldSerializer,
            """[{"emoji":"👍","count":2,"has_reacted":true,"users":[{"id":"u1"}]}]""")
        // In the list shape, has_reacted maps to hasReacted and each user keeps only its id.
        assertEquals(listOf(ReactionGroupDto("👍", count = 2, users = listOf(ReactionUserDto(id = "u1")), hasReacted = true)), list)

        // In the map shape a missing count is the number of users.
        val map = json.decodeFromString(ReactionsFieldSerializer,
            """{"❤":{"emoji_unicode":"2764","users":[{"user_id":"u1","username":"ann"},{"id":"u2"}]}}""")!!.single()
        assertEquals("❤", map.emoji)
        assertEquals("2764", map.emojiUnicode)
        assertEquals(2, map.count)
        // resolvedId takes user_id when present and id otherwise, so the two user spellings both
        // resolve.
        assertEquals(listOf("u1", "u2"), map.users.map { it.resolvedId })

        assertEquals(emptyList<ReactionGroupDto>(), json.decodeFromString(ReactionsFieldSerializer, "[]"))
        // A JSON string is neither a list nor a map, so the decoder returns null instead of
        // failing.
        assertNull(json.decodeFromString(ReactionsFieldSerializer, "\"none\""))
    }
}
