/*
 * Shows the main layout and, each time the activity is created, registers the recurring update
 * alarm through setupAlarm.
 */
package com.lorrirex.updater

import android.app.Activity
import android.os.Bundle
import com.lorrirex.updater.lib.setupAlarm

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupAlarm(this)
    }
}
