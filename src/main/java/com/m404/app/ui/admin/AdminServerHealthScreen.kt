package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.StatusPill
import com.m404.shared.model.AppHealthDto
import com.m404.shared.model.BackupInfoDto
import com.m404.shared.model.CryptoDaemonDto
import com.m404.shared.model.InfrastructureHealthDto
import com.m404.shared.model.ServicesHealthDto
import com.m404.shared.model.SystemHealthDto
import com.m404.shared.model.WalArchiveHealthDto

/** The server's state: system, infrastructure, services, crypto daemons, backups, WAL archive and application; refreshed every 30 s. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminServerHealthScreen(onBack: () -> Unit, vm: AdminServerHealthViewModel = viewModel()) {
    LaunchedEffect(vm) { vm.load() }
    DisposableEffect(vm) {
        vm.startAutoRefresh()
        onDispose { vm.stopAutoRefresh() }
    }
    val state by vm.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.admin_server_health_title)) },
                navigationIcon = { AdminServerHealthBackButton(onBack) },
            )
        },
    ) { p ->
        Box(Modifier.fillMaxSize().padding(p)) {
            when (val s = state) {
                is AdminServerHealthViewModel.UiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is AdminServerHealthViewModel.UiState.Error -> ApiErrorView(s.message, vm::load)
                is AdminServerHealthViewModel.UiState.Content -> AdminServerHealthContent(s)
            }
        }
    }
}

@Composable
private fun HealthCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), content = content) }
}

@Composable
private fun HealthRow(label: String, value: String, status: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        if (status != null) StatusPill(value, status) else Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/** "ok" (or "healthy", "up") shows OK, "warning" a warning, anything else KO. */
@Composable
private fun StatusRow(label: String, status: String) {
    when (status) {
        "ok", "healthy", "up", "running" -> HealthRow(label, stringResource(R.string.admin_server_health_status_ok), "success")
        "warning", "degraded" -> HealthRow(label, stringResource(R.string.admin_server_health_status_warning), "warning")
        else -> HealthRow(label, stringResource(R.string.admin_server_health_status_ko), "error")
    }
}

@Composable
private fun uptime(seconds: Long): String = when {
    seconds >= 86_400 -> stringResource(R.string.admin_server_health_uptime_days, seconds / 86_400, seconds % 86_400 / 3_600)
    seconds >= 3_600 -> stringResource(R.string.admin_server_health_uptime_hours, seconds / 3_600, seconds % 3_600 / 60)
    else -> stringResource(R.string.admin_server_health_uptime_minutes, seconds / 60)
}

@Composable
internal fun SystemSection(system: SystemHealthDto) = HealthCard {
    HealthRow(stringResource(R.string.admin_server_health_load_average), system.loadAverage.joinToString(" ") { "%.2f".format(it) })
    HealthRow(stringResource(R.string.admin_server_health_memory), "%.0f %%".format(system.memory.usagePercent))
    HealthRow(stringResource(R.string.admin_server_health_disk),
        "%.1f / %.1f GB (%.0f %%)".format(system.disk.usedGb, system.disk.totalGb, system.disk.usagePercent))
    HealthRow(stringResource(R.string.admin_server_health_uptime), uptime(system.uptimeSeconds))
}

@Composable
internal fun InfrastructureSection(infra: InfrastructureHealthDto) = HealthCard {
    if (!infra.available) {
        Text(stringResource(R.string.admin_server_health_healthcheck_unavailable), color = MaterialTheme.colorScheme.error)
        return@HealthCard
    }
    infra.services.forEach { (name, status) -> StatusRow(name, status) }
    HealthRow(stringResource(R.string.admin_server_health_failed_jobs), infra.failedJobs.toString())
    infra.checkedAt?.let { HealthRow(stringResource(R.string.admin_server_health_last_check), it) }
}

@Composable
internal fun ServicesSection(services: ServicesHealthDto) = HealthCard {
    StatusRow("PostgreSQL", services.postgresql.status)
    services.postgresql.connections?.let { HealthRow(stringResource(R.string.admin_server_health_connections), it.toString()) }
    StatusRow("Redis", services.redis.status)
    services.redis.connectedClients?.let { HealthRow(stringResource(R.string.admin_server_health_clients), it.toString()) }
    StatusRow("Queue", services.queue.status)
    HealthRow(stringResource(R.string.admin_server_health_pending_jobs), services.queue.pendingJobs.toString())
    HealthRow(stringResource(R.string.admin_server_health_workers), services.queue.workers.toString())
    StatusRow("Tor", services.tor.status)
}

@Composable
internal fun CryptoDaemonsSection(daemons: Map<String, CryptoDaemonDto>) = HealthCard {
    if (daemons.isEmpty()) Text(stringResource(R.string.admin_server_health_no_daemon))
    daemons.forEach { (chain, d) ->
        StatusRow("$chain ${d.name}".trim(), d.status)
        d.uptimeSeconds?.let { HealthRow(stringResource(R.string.admin_server_health_daemon_uptime), uptime(it)) }
        d.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun BackupsSection(backups: BackupInfoDto) = HealthCard {
    val last = backups.lastBackup
    if (!backups.available || last == null) {
        Text(stringResource(R.string.admin_server_health_no_backup))
        return@HealthCard
    }
    HealthRow(stringResource(R.string.admin_server_health_last_backup), last)
    HealthRow(stringResource(R.string.admin_server_health_count), backups.count.toString())
    HealthRow(stringResource(R.string.admin_server_health_db_size), "%.1f MB".format(backups.dbSizeMb))
    HealthRow(stringResource(R.string.admin_server_health_storage_size), "%.1f MB".format(backups.storageSizeMb))
}

@Composable
internal fun WalArchiveSection(wal: WalArchiveHealthDto) = HealthCard {
    StatusRow(stringResource(R.string.admin_server_health_wal_archiving), wal.status)
    HealthRow(stringResource(R.string.admin_server_health_segments_on_disk), wal.segmentCount.toString())
    HealthRow(stringResource(R.string.admin_server_health_archive_failures), wal.failedCount.toString())
    HealthRow(stringResource(R.string.admin_server_health_archive_size), "%.1f MB".format(wal.archiveSizeMb))
    wal.lastArchivedAt?.let { HealthRow(stringResource(R.string.admin_server_health_last_archive), it) }
}

@Composable
internal fun ApplicationSection(app: AppHealthDto) = HealthCard {
    HealthRow(stringResource(R.string.admin_server_health_active_sessions), app.activeSessions.toString())
    HealthRow(stringResource(R.string.admin_server_health_cache_hit_rate), "%.0f %%".format(app.cacheHitRate))
    HealthRow(stringResource(R.string.admin_server_health_log_size), "%.1f MB".format(app.logSizeMb))
    HealthRow(stringResource(R.string.admin_server_health_app_storage), "%.1f MB".format(app.storageUsedMb))
}
