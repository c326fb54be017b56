package me.fenrolin.kasa.data

import android.app.Activity

/**
 * The check call is empty, so it has no effect.
 */
object InAppUpdate {
    /** Trenutno ne radi ništa. */
    fun check(activity: Activity) {
    }
}
