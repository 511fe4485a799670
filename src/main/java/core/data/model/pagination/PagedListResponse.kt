package core.data.model.pagination

import kotlinx.serialization.Serializable

/**
 * Wire shape of one page; pages count from 1 and totalCount is the number of items on all pages.
 */
@Serializable
data class PagedListResponse<T>(
    val items: List<T>,
    val page: Int,
    val size: Int,
    val totalCount: Int,
)
