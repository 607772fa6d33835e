/*
 * Turns connectivity broadcasts into a yes-or-no callback: onReceive asks isConnected for the
 * current state and passes the answer to the one listener kept in the companion, which every
 * receiver instance shares. A later setConnectivityListener replaces the earlier listener, and
 * broadcasts that arrive before any call are dropped.
 */
package com.evvelix.play

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectionService : BroadcastReceiver() {

    interface ConnectivityReceiveListener {
        fun onNetworkConnection(isConnected: Boolean)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        connectivityReceiveListener?.onNetworkConnection(isConnected())
    }

    companion object {
        private var connectivityReceiveListener: ConnectivityReceiveListener? = null

        fun setConnectivityListener(listener: ConnectivityReceiveListener) {
            connectivityReceiveListener = listener
        }

        fun isConnected(): Boolean {
            val connectivityManager =
                App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the left side is null, and null == true is false, so no
            // network reads as offline.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }
}
