/*
 * Compares a freshly fetched JSON item list with the copy saved in default shared preferences, and
 * sends OneSignal tags with the amount and time of each item whose id was absent before.
 * checkJsonObject reads the saved copy, parses both with Gson, reports the unseen items through
 * outputObj, then saves the new JSON as the baseline for the next call.
 */
package com.evvelix.play.json

import android.content.Context
import androidx.preference.PreferenceManager
import com.evvelix.play.App
import com.evvelix.play.setPushDeposit
import com.google.gson.Gson
import com.onesignal.OneSignal
import java.text.DecimalFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import unnamed.Items
import unnamed.JsObj

class Checker(val context: Context) {

    private val PREF = "JSONOBJECT"
    private val CHANGED = "changed"
    private val FIRST_TIME = "first"
    /**
     * Default when nothing is saved, so on the first call every item in json is reported, because
     * no id can match.
     */
    private val empty = "{\"data\":{\"count\":0,\"items\":[]}}"

    // Reports every item not present in the previously stored JSON, then stores the new JSON
    fun checkJsonObject(json: String) {
        val old = getObj()
        // An empty or "undefined" saved value skips comparison and reports nothing.
        if (old == "" || old == "undefined") {
        } else {
            val obj: JsObj = Gson().fromJson(json, JsObj::class.java)
            val objOld: JsObj = Gson().fromJson(old, JsObj::class.java)

            for (item in obj.data.items) {
                // Only ids are compared, so a known item whose amount or status changed is not
                // reported again.
                if (!checkSameness(item, objOld.data.items)) {
                    outputObj(item)
                }
            }
        }
        // Runs in both branches, so the next call always compares against this json.
        setObj(json)
    }

    private fun outputObj(item: Items) {
        val app = context.applicationContext as App
        val push = app.pushOpened
        val time = TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().time.time).toString()
        val last_dep_sum: String
        val last_dep_time: String
        // While pushOpened is set, the tags use the push keys and the push flag is cleared first.
        if (push) {
            setPushDeposit(false, context)
            last_dep_sum = "last_push_dep_sum"
            last_dep_time = "last_push_dep_time"
        } else {
            last_dep_sum = "last_dep_sum"
            last_dep_time = "last_dep_time"
        }
        // The Int amount gets no fraction, so amount 1500 with currency USD sends "1500, USD".
        OneSignal.sendTag(last_dep_sum,
            "${DecimalFormat("##.##").format(item.amount.amount)}, ${item.amount.currency}")
        OneSignal.sendTag(last_dep_time, time)
    }

    private fun checkSameness(newOne: Items, oldOnes: MutableList<Items>): Boolean {
        for (inner in oldOnes) {
            if (newOne.id == inner.id) {
                return true
            }
        }
        return false
    }

    private fun setObj(json: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(PREF, json)
        editor.apply()
    }

    private fun getObj(): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF, empty)!!
    }

    private fun setFirst() {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(FIRST_TIME, false)
        editor.apply()
    }

    private fun getFirst(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_TIME, true)
    }
}
