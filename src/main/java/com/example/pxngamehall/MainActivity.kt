package com.example.pxngamehall

import a7.d_2
import a7.k_2
import android.app.Activity
import android.os.Bundle
import app.bluetooth.BluetoothHandler

/**
 * The start: opens the method and event channels that the Dart side talks to and hands them to
 * BluetoothHandler.
 */
class MainActivity : Activity() {

    private lateinit var bluetoothHandler: BluetoothHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bluetoothHandler = BluetoothHandler(this, k_2(METHOD_CHANNEL), d_2(EVENT_CHANNEL))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        bluetoothHandler.onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {
        const val METHOD_CHANNEL = "app.bluetooth/method"
        const val EVENT_CHANNEL = "app.bluetooth/event"
    }
}
