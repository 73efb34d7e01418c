/*
 * Pairs one admin category with its parent entries; defaults let JSON missing either key still
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryDetailResponse(
    val category: AdminCategoryDto = AdminCategoryDto(),
    val parents: List<AdminCategoryParentDto> = emptyList()
)
