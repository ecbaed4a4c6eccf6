/*
 * Handles the alarm broadcast by logging its action and then running Updater.check on a new
 * thread, because onReceive runs on the main thread. The application context is passed because it
 * stays valid after onReceive returns.
 */
package com.lorrirex.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorrirex.updater.lib.Updater

class OnAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        println("Alarm received: ${intent.action}")
        val appContext = context.applicationContext
        Thread { Updater(appContext).check() }.start()
    }
}
