/*
 * Calls returnToMain on the current instance; throws if absent or not MainActivity.
 */
package com.torbera.multiosusb

import com.torbera.commons.MyMainActivity

class ReturnToMainActivity {
    suspend operator fun invoke() {
        val mainActivity = MyMainActivity.getInstance()!! as MainActivity
        mainActivity.returnToMain()
    }
}
