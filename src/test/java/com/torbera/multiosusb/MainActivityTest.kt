/*
 * Checks the first screen after start: a MultiOSFragment is attached, the package version reads
 * 1.0, the drive version is empty and all five button flags are false; closing the app then clears
 * MyMainActivity.instance.
 */
package com.torbera.multiosusb

import com.torbera.commons.MyMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsWithThePackageVersionAndNoDrive() {
        start()
        assertTrue(activity.supportFragmentManager.fragments.any { it is MultiOSFragment })
        assertEquals("1.0", text(R.id.tv_multios_in_package))
        assertEquals("", text(R.id.tv_multios_in_device))
        assertEquals(listOf(false, false, false, false, false), buttons())
        closeApp()
        assertNull(MyMainActivity.instance)
    }
}
