/*
 * Request body for device bootstrap: a required device_id and an optional device_label that
 * defaults to null.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceBootstrapRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_label") val deviceLabel: String? = null,
)
