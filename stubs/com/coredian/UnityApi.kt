// Stand-in for Unity's accessor of the activity the Unity player runs in. Unity is the host
// program and is not rebuilt here: whoever plays Unity's part (the example, a test) sets the activity.
package com.coredian

import android.app.Activity

object UnityApi {
    private var currentActivity: Activity? = null

    @JvmStatic
    fun getCurrentActivity(): Activity? = currentActivity

    @JvmStatic
    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
    }
}
