package com.m404.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.m404.app.R

@Composable
internal fun AdminDashboardScreenTitle() {
    Text(stringResource(R.string.admin_dashboard_title), fontSize = 16.sp)
}
