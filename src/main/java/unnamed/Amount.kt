/*
 * Gson model of an integer amount and its currency string.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class Amount(
    @field:SerializedName("amount")
    val amount: Int,
    @field:SerializedName("currency")
    val currency: String
)
