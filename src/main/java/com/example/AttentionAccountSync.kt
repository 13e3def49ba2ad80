/*
 * Uploads pending attention proofs in the background: each request starts a coroutine on the IO
 * dispatcher that runs AttentionAccountApi.syncPending, which does nothing without a paired account.
 */
package com.example

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AttentionAccountSync {
    fun request(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            AttentionAccountApi.syncPending(appContext)
        }
    }
}
