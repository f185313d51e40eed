/*
 * Keeps the plan's power readings current while a plan runs: start reads the thermal status
 * (API 29+) and power-save mode and follows their changes; reset stops following them and forgets
 * the readings.
 */
package app.planner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import app.diagnostics.PowerState

/**
 * The readings go into the shared PowerState; a non-null context marks the planner as started, and
 * both start and reset lock this instance so they cannot interleave.
 */
class AutoPlanner(val source: PowerState) {
    private var context: Context? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    private var receiver: BroadcastReceiver? = null

    @Synchronized
    fun start(ctx: Context) {
        // A second start while running does nothing, so the receiver and listener are registered
        // once.
        if (context != null) return
        val app = ctx.applicationContext
        // Without a PowerManager nothing is stored, so the planner stays unstarted and a later
        // start can try again.
        val pm = app.getSystemService(PowerManager::class.java) ?: return
        // The application context is kept, so reset unregisters from the same context the receiver
        // was registered on.
        context = app
        read(pm)
        if (Build.VERSION.SDK_INT >= 29) {
            val listener = PowerManager.OnThermalStatusChangedListener { source.thermalStatus = it }
            // The listener is kept only when adding it succeeded, so reset removes only what was
            // added.
            runCatching { pm.addThermalStatusListener(listener) }.onSuccess { thermalListener = listener }
        }
        val r = object : BroadcastReceiver() {
            // Each power-save broadcast re-reads power-save mode and, on API 29+, the thermal
            // status.
            override fun onReceive(c: Context, intent: Intent) = read(pm)
        }
        app.registerReceiver(r, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        receiver = r
    }

    @Synchronized
    fun reset() {
        val app = context ?: return
        val pm = app.getSystemService(PowerManager::class.java)
        // Failures while removing are swallowed so reset always goes on to clear the fields and
        // readings.
        thermalListener?.let { l -> if (Build.VERSION.SDK_INT >= 29) runCatching { pm?.removeThermalStatusListener(l) } }
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        thermalListener = null
        receiver = null
        context = null
        // Null readings mean unknown to whoever reads PowerState.
        source.thermalStatus = null
        source.powerSave = null
        source.batterySaver = null
    }

    private fun read(pm: PowerManager) {
        // A failing call stores null (unknown) rather than false, and powerSave and batterySaver
        // get the same reading.
        val saver = runCatching { pm.isPowerSaveMode }.getOrNull()
        source.powerSave = saver
        source.batterySaver = saver
        if (Build.VERSION.SDK_INT >= 29) {
            source.thermalStatus = runCatching { pm.currentThermalStatus }.getOrNull()
        }
    }
}
