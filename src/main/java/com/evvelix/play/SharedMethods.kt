/*
 * Helpers over default shared preferences: setURL stores a URL under SHARED_PREFS_URL, and the
 * deposit pair writes and reads a flag that reads false until set. apply() updates memory at once,
 * so a read right after sees the new value.
 */
package com.evvelix.play

import android.content.Context
import androidx.preference.PreferenceManager

fun setURL(url: String?, context: Context) {
    val editor = PreferenceManager
        .getDefaultSharedPreferences(context)
        .edit()

    // A null url removes the key, so MultiTouchListener.getHome then falls back to "HOME".
    editor.putString(
        SHARED_PREFS_URL,
        url
    )
    editor.apply()
}

fun setPushDeposit(opened: Boolean, context: Context) {
    val editor = PreferenceManager
        .getDefaultSharedPreferences(context)
        .edit()
    editor.putBoolean(
        "push_DEPOSIT",
        opened
    )
    editor.apply()
}

fun getPushDeposit(context: Context): Boolean {
    return PreferenceManager
        .getDefaultSharedPreferences(context)
        .getBoolean("push_DEPOSIT", false)
}
