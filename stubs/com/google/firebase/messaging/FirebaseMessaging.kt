// Stand-in for Firebase Cloud Messaging: a real token comes only from Google Play services and
// Google's servers, which this build has no access to. It hands out a random token, made once per
// instance, as an already completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val tokenValue = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(tokenValue)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
