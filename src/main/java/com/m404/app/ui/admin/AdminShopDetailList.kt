/*
 * Builds the scrollable shop-detail screen as a padded LazyColumn of sections inside a BoxScope.
 * It reads a Content state and routes the action section's toggle to the view model. The vacation
 * alert and recent products appear only when their data calls for them.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.AdminShopDetailList(
    state: AdminShopDetailViewModel.UiState,
    viewModel: AdminShopDetailViewModel
) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Callers must pass UiState.Content, because this cast throws for any other state
            // while the list is built.
            val uiState = state as AdminShopDetailViewModel.UiState.Content

            // 店舗詳細情報
            item {
                ShopInfoSection(
                    data = uiState.data
                )
            }

            // 休暇中アラート
            if (uiState.data.shop.isVacation) {
                item {
                    VacationAlert(
                        message = uiState.data.shop.vacationMessage
                    )
                }
            }

            // 統計情報
            item {
                StatisticsSection(
                    data = uiState.data
                )
            }

            // 最近の商品一覧
            if (uiState.data.recentProducts.isNotEmpty()) {
                item {
                    RecentProductsSection(
                        products = uiState.data.recentProducts
                    )
                }
            }

            // アクションセクション
            item {
                // Passes the active flag and the in-progress flag, and forwards taps to
                // viewModel.toggleStatus().
                ShopActionsSection(
                    isActive = uiState.data.shop.isActive,
                    isActioning = uiState.isActioning,
                    onToggleStatus = { viewModel.toggleStatus() }
                )
            }

            // 下部の余白
            item {
                // Adds space after the last section on top of the 16dp padding, so the final item
                // does not sit flush with the bottom.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
}
