/*
 * Renders the loaded state of the vendor shop screen as one vertically scrolling column: an
 * optional banner image, the shop info card, an optional description card, the vacation card and a
 * row of edit and view buttons. The class holds the UI state, two navigation callbacks and the
 * view model, and Content reads all of them. Content casts the state to UiState.Content and
 * force-unwraps its shop, so it must only be called when the state is Content with a non-null
 * shop, or it throws. Edit actions call onEditShop, view actions call onViewShop with the shop
 * slug, and vacation changes go to viewModel.toggleVacation.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.ui.vendor.VendorShopViewModel.UiState
import com.m404.app.util.Constants

/**
 * Content of the pull-to-refresh box on the vendor shop screen.
 */
internal class VendorShopScreenBoxContent(
    private val state: UiState,
    private val onEditShop: () -> Unit,
    private val onViewShop: (String) -> Unit,
    private val viewModel: VendorShopViewModel
) {
    /**
     * Builds the whole layout from the state captured at construction, so a new state needs a new
     * instance of this class to show up.
     */
    @Composable
    fun Content(boxScope: BoxScope) {
                    // Padding comes after verticalScroll, so the 16dp inset scrolls with the
                    // content rather than staying fixed around it, and spacedBy puts 16dp between
                    // each pair of children.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // ── Banner (full width) ──────────────────────────────────────
                        val content = state as UiState.Content
                        val contentContent1 = content
                        // The banner is drawn only when bannerImage is non-null; the model URL is
                        // BASE_URL with the stored path appended, so a path such as "/b.jpg" is
                        // joined with no separator added.
                        if (contentContent1.shop!!.bannerImage != null) {
                            AsyncImage(
                                model = "${Constants.BASE_URL}${contentContent1.shop!!.bannerImage}",
                                contentDescription = stringResource(R.string.vendor_shop_banner_desc),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(160.dp)
                                    .clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }

                        // ── Shop info card ───────────────────────────────────────────
                        val shop = content.shop!!
                        // The view callback is remembered with onViewShop and state as keys, so a
                        // new lambda is created only when one of them changes; ShopInfoCard gets
                        // the same slug navigation as the outlined button below.
                        ShopInfoCard(
                            shop = shop,
                            onEdit = onEditShop,
                            onView = remember(onViewShop, state) {
                                {
                                        // The lambda casts the captured state again and reads the
                                        // slug only when it runs, so a click with a null shop
                                        // throws at that moment rather than during composition.
                                        val contentContent2 = state as UiState.Content
                                        run {
                                            onViewShop(contentContent2.shop!!.slug)
                                        }
                                }
                            },
                        )

                        // ── Description card ─────────────────────────────────────────
                        val description = content.shop!!.description
                        // isNullOrBlank hides the card for null, an empty string or whitespace
                        // only, so a description of "   " shows nothing.
                        if (!description.isNullOrBlank()) {
                            // The border is 0.5dp of onSurface at 8% alpha, a faint outline over
                            // the surface-coloured container.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surface
                                ),
                                border = BorderStroke(
                                    0.5.dp,
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                                ),
                            ) {
                                Text(
                                    text = description,
                                    modifier = Modifier.padding(16.dp),
                                )
                            }
                        }

                        // ── Vacation card ────────────────────────────────────────────
                        VacationCard(
                            shop = shop,
                            toggling = content.vacationToggling,
                            onToggle = remember(viewModel) {
                                { vacationMode, dates ->
                                    viewModel.toggleVacation(vacationMode, dates)
                                }
                            },
                        )

                        // ── Action row (equal-width buttons) ─────────────────────────
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Both buttons take weight 1f, so they split the row width left after
                            // the 12dp gap; with a 328dp row each gets (328 − 12) / 2 = 158dp.
                            Button(
                                onClick = onEditShop,
                                modifier = Modifier.weight(1f),
                            ) {
                                // One line with an ellipsis keeps a long label from wrapping, so
                                // both buttons keep the same height.
                                Text(
                                    text = stringResource(R.string.vendor_shop_edit_title),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = 4.dp),
                                )
                            }
                            // This click handler is remembered separately from the info card's one
                            // but with the same keys, so both resolve the same slug from the same
                            // state.
                            OutlinedButton(
                                onClick = remember(onViewShop, state) {
                                    {
                                            val contentContent2 = state as UiState.Content
                                            run {
                                                onViewShop(contentContent2.shop!!.slug)
                                            }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    text = stringResource(R.string.vendor_shop_view),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = 4.dp),
                                )
                            }
                        }

                        // With the 16dp spacedBy gap before it and the column's 16dp bottom
                        // padding after it, this spacer leaves 40dp below the button row at the
                        // end of the scroll.
                        Spacer(modifier = Modifier.height(8.dp))
                    }
    }
}
