/*
 * Shows the given text in the fragment's in-package text view.
 */
package com.torbera.multiosusb

class PackageTextUpdater(private val fragment: MultiOSFragment, private val text: String) {
    suspend operator fun invoke() {
        fragment.tvMultiOSInPackage.text = text
    }
}
