/*
 * Gson model of one entry in the items list, filled from the JSON keys named in each annotation.
 * Checker tells entries apart only by id and sends only the amount. Dates and status stay as raw
 * strings.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class Items(
    @field:SerializedName("id")
    val id: Int,
    @field:SerializedName("requisites")
    val requisites: String,
    @field:SerializedName("method")
    val method: String,
    @field:SerializedName("type")
    val type: String,
    @field:SerializedName("created_at")
    val created_at: String,
    @field:SerializedName("updated_at")
    val updated_at: String,
    @field:SerializedName("amount")
    val amount: Amount,
    @field:SerializedName("status")
    val status: String,
    @field:SerializedName("domain")
    val domain: String
)
