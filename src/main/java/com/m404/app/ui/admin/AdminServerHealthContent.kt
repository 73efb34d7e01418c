/*
 * Renders a loaded server health report as one vertically scrolling list, pairing each titled
 * header with a section composable that draws the matching field of state.data. It accepts only
 * the Content variant of the view model's UiState, so the caller must have data before choosing
 * this branch. The seven pairs appear in a fixed order: system, infrastructure, services, crypto
 * daemons, backups, WAL archive, application.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * The BoxScope receiver means this can only be called inside a Box content block; the body shown
 * uses no BoxScope member.
 */
@Composable
fun BoxScope.AdminServerHealthContent(
    state: AdminServerHealthViewModel.UiState.Content,
) {
    // fillMaxSize takes the whole parent Box, the 16 dp padding scrolls with the items, and
    // spacedBy puts 12 dp between every adjacent pair of items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Headers are separate items from their sections, so the 12 dp gap also falls between each
        // header and the section it introduces.
        item {
            Text(
                text = stringResource(R.string.admin_server_health_system),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Each section receives only its own slice of state.data rather than the whole report.
        item {
            SystemSection(state.data.system)
        }
        item {
            Text(
                text = stringResource(R.string.admin_server_health_infrastructure),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        item {
            InfrastructureSection(state.data.infrastructure)
        }
        item {
            Text(
                text = stringResource(R.string.admin_server_health_services),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        item {
            ServicesSection(state.data.services)
        }
        item {
            Text(
                text = stringResource(R.string.admin_server_health_crypto_daemons),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        item {
            CryptoDaemonsSection(state.data.cryptoDaemons)
        }
        item {
            Text(
                text = stringResource(R.string.admin_server_health_backups),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        item {
            BackupsSection(state.data.backups)
        }
        item {
            Text(
                text = stringResource(R.string.admin_server_health_wal_archive),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        item {
            WalArchiveSection(state.data.walArchive)
        }
        item {
            Text(
                text = stringResource(R.string.admin_server_health_application),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // To add a section, append another header item and section item pair here so the
        // heading-then-body pattern holds.
        item {
            ApplicationSection(state.data.application)
        }
    }
}
