/*
 * Shows the given device text, then enables action buttons from that text and the USB state.
 */
package com.torbera.multiosusb

import com.torbera.commons.USB

class DeviceTextUpdater(private val fragment: MultiOSFragment, private val text: String) {
    suspend operator fun invoke() {
        fragment.tvMultiOSInDevice.text = text
        // Update and copy need a connected USB; download only needs text.
        fragment.btnUpdate.isEnabled = fragment.tvMultiOSInDevice.text.isNotEmpty() && USB.isConnected.value == true
        fragment.btnCopyISO.isEnabled = fragment.tvMultiOSInDevice.text.isNotEmpty() && USB.isConnected.value == true
        fragment.btnDownload.isEnabled = fragment.tvMultiOSInDevice.text.isNotEmpty()
    }
}
