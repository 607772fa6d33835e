/*
 * Gson model of the data object, holding an item count and the item list.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class Data(
    @field:SerializedName("count")
    val count: Int,
    @field:SerializedName("items")
    val items: MutableList<Items>
)
