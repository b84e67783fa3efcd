package com.selronix.player.receiver

import android.app.admin.DeviceAdminReceiver

/**
 * The app's device-admin component: when the app is made device owner, DeviceOwnerHelper reboots
 * the device through it.
 */
class PlayTVDeviceAdminReceiver : DeviceAdminReceiver()
