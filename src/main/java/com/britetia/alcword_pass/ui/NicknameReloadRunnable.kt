package com.britetia.alcword_pass.ui

/**
 * Posts reloadPlan to the UI thread instead of running it on the caller's thread.
 */
class NicknameReloadRunnable : Runnable{
    private val response : NicknameChangeResponse
    constructor(cr :NicknameChangeResponse){
        response = cr
    }
    override fun run() {
        // reloadPlan draws a logged-in state only once, so the new name needs the flag cleared.
        MainActivity.bDidReloadPlan = false
        response.activity.reloadPlan()
    }
}
