package com.m404.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Кастомный сериализатор для поля `reactions`, который обрабатывает
 * два представления данных:
 *
 * - массив `[{emoji, emoji_unicode, count, users, has_reacted}, ...]` — разбирается
 *   стандартным `ListSerializer`;
 * - словарь `{"<emoji>": {emoji_unicode, count, users, has_reacted}, ...}` — каждая
 *   пара мапится в `ReactionGroupDto` с `emoji` = ключ словаря, а `count` берётся
 *   из длины `users`, если поле отсутствует.
 *
 * Любой другой JSON-элемент даёт `null`. Для не-JSON декодеров используется
 * стандартный `ListSerializer`.
 */
object ReactionsFieldSerializer : KSerializer<List<ReactionGroupDto>?> {
    private val listSerializer = ListSerializer(ReactionGroupDto.serializer())
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: List<ReactionGroupDto>?) {
        // Null is written as JSON null, not as an empty array.
        if (value == null) encoder.encodeNull() else listSerializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<ReactionGroupDto>? {
        // Не-JSON декодер: дефолтное поведение списка.
        val jsonDecoder = decoder as? JsonDecoder ?: return listSerializer.deserialize(decoder)
        // The element is read once as a tree, so its shape decides which mapping applies.
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonArray -> {
                if (element.isEmpty()) emptyList()
                else jsonDecoder.json.decodeFromJsonElement(listSerializer, element)
            }
            is JsonObject -> {
                // Each key becomes the group emoji. A group or user entry that is not an object
                // throws instead of giving null.
                element.map { (key, groupValue) ->
                    val group = groupValue.jsonObject
                    val users = group["users"]?.jsonArray?.map { userEl ->
                        val user = userEl.jsonObject
                        ReactionUserDto(
                            user["user_id"]?.jsonPrimitive?.contentOrNull,
                            user["id"]?.jsonPrimitive?.contentOrNull,
                            user["username"]?.jsonPrimitive?.contentOrNull
                        )
                    } ?: emptyList()
                    ReactionGroupDto(
                        emoji = key,
                        emojiUnicode = group["emoji_unicode"]?.jsonPrimitive?.contentOrNull,
                        count = group["count"]?.jsonPrimitive?.int ?: users.size,
                        users = users,
                        hasReacted = group["has_reacted"]?.jsonPrimitive?.boolean ?: false
                    )
                }
            }
            else -> null
        }
    }
}
