/*
 * Turns one consent decision from ConsentManager into Firebase Analytics consent settings. All
 * four consent types (analytics storage, ad storage, ad user data and ad personalization) get the
 * same status.
 */
package com.torbera.multiosusb

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import consent.ConsentManager

suspend fun consentInitCoroutine() {
    // Failures while applying the consent settings are ignored
    try {
        // Anything other than granted consent maps to DENIED for every type.
        val status = if (ConsentManager.getInstance().isConsentGranted()) {
            FirebaseAnalytics.ConsentStatus.GRANTED
        } else {
            FirebaseAnalytics.ConsentStatus.DENIED
        }
        Firebase.analytics.setConsent(
            mapOf(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to status,
                FirebaseAnalytics.ConsentType.AD_STORAGE to status,
                FirebaseAnalytics.ConsentType.AD_USER_DATA to status,
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to status
            )
        )
    } catch (e: Throwable) {
    }
}
