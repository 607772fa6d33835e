/*
 * Gson maps the JSON root's "data" member onto the data field.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class JsObj(
    @field:SerializedName("data")
    val data: Data
)
