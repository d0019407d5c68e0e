/*
 * Abstracts a stable device identifier and a display label for the device.
 */
package com.obdalia.viewer.auth

interface DeviceIdProvider {
    fun get(): String
    fun deviceLabel(): String
}
