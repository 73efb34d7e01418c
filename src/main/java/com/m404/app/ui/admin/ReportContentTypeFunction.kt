package com.m404.app.ui.admin

import com.m404.shared.model.AdminReviewReportDto

internal class ReportContentTypeFunction(
    private val items: List<AdminReviewReportDto>
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws from the lookup below.
     */
    override operator fun invoke(index: Int): Any? {
        // The item is only looked up; all reports share the same (null) content type.
        items[index]
        return null
    }
}
