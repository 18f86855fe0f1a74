package app.crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import firebase.FirebaseEntry

/**
 * Always returns the shared Crashlytics instance, whatever FirebaseEntry receiver it is called on.
 */
fun FirebaseEntry.getCrashlytics(): FirebaseCrashlytics {
    return FirebaseCrashlytics.getInstance()
}
