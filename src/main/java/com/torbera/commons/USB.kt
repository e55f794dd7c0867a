package com.torbera.commons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import device.Drive
import filesystem.FileSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import r4.DiskInfo
import storage.PartitionBlockDevice

/**
 * The drive that is plugged in: its block device and size, its partitions, and the file system of
 * its second partition, where the ISO files go.
 */
object USB {
    val isConnected = MutableLiveData(false)

    @Volatile
    var device: Drive? = null
        private set

    @Volatile
    var availableSize = 0L
        private set

    @Volatile
    var fileSystem: FileSystem? = null
        private set

    @Volatile
    private var table: DiskInfo? = null

    private var context: Context? = null

    fun partitions() = table?.entries

    fun initialize(context: Context) {
        this.context = context
    }

    fun isInitialized() = context != null

    /**
     * Follows the USB attach and detach broadcasts, and looks for a drive now.
     */
    fun start(context: Context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) release()
                else CoroutineScope(Dispatchers.IO).launch { UsbScanner.scan(context) }
            }
        }
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        ContextCompat.getMainExecutor(context).execute {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }
        CoroutineScope(Dispatchers.IO).launch { UsbScanner.scan(context) }
    }

    /**
     * Takes [device] as the drive, or reads it again after a job: its partition table and the
     * file system of its second partition.
     */
    @Synchronized
    fun mount(device: Drive) {
        if (this.device !== device) this.device?.close()
        this.device = device
        availableSize = device.size
        table = DiskInfo.read(device)
        fileSystem = table?.entries?.getOrNull(1)?.let {
            FileSystem.Factory.mount(PartitionBlockDevice(device, it.firstLba * device.blockSize(), it.sectorCount * device.blockSize()))
        }
        connected(true)
    }

    /** Set on the main thread, in the order the drive changes. */
    private fun connected(value: Boolean) {
        CoroutineScope(Dispatchers.Main).launch { isConnected.value = value }
    }

    @Synchronized
    fun release() {
        device?.close()
        device = null
        availableSize = 0L
        table = null
        fileSystem = null
        connected(false)
    }
}
