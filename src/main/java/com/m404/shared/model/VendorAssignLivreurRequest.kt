/*
 * Request body holding one livreur id, serialized under the JSON key livreur_id.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorAssignLivreurRequest(
    @SerialName("livreur_id") val livreurId: String,
)
