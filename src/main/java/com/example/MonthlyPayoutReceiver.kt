/*
 * Reacts to the prepare action or device boot by preparing due payout statements, then scheduling
 * the next run.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Prepares due payout statements and reschedules on the prepare action or after boot. */
class MonthlyPayoutReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns without preparing or scheduling.
        if (
            intent?.action != ACTION_PREPARE &&
            intent?.action != Intent.ACTION_BOOT_COMPLETED
        ) return
        MonthlyPayoutStore.prepareDueStatements(context)
        MonthlyPayoutScheduler.schedule(context)
    }

    companion object {
        const val ACTION_PREPARE = "com.example.ICE_SAFE_PREPARE_MONTHLY_PAYOUT"
    }
}
