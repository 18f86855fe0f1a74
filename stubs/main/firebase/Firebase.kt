// Stand-in for Firebase's Kotlin entry point (not served by the registries here).
package com.google.firebase.ktx

object Firebase
