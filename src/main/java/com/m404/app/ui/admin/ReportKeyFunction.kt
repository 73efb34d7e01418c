/*
 * Turns a key function that takes an index and a report into a lookup by index alone against
 * items.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminReviewReportDto

internal class ReportKeyFunction(
    private val key: (Int, AdminReviewReportDto) -> Any?,
    private val items: List<AdminReviewReportDto>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(index, items[index])
}
