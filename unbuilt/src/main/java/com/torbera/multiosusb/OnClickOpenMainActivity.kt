/*
 * Refreshes the registered main activity; throws if none exists or it is not a MainActivity.
 */
package com.torbera.multiosusb

import com.torbera.commons.MyMainActivity

public suspend fun OnClickOpenMainActivity() {
    val main = MyMainActivity.getInstance()!! as MainActivity
    main.refresh()
}
