package core.domain.pagination.model

import core.data.model.pagination.PagedListResponse
import kotlinx.serialization.Serializable

/**
 * One page of items as the library hands it out; pages count from 1.
 */
@Serializable
data class PagedList<T>(
    val items: List<T>,
    val page: Int,
    val size: Int,
    val totalCount: Int,
)

/**
 * Maps each item of a wire page and keeps its paging fields.
 */
fun <T, R> PagedListResponse<T>.mapItems(transform: (T) -> R): PagedList<R> =
    PagedList(items.map(transform), page, size, totalCount)
