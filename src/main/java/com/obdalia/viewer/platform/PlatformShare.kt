package com.obdalia.viewer.platform

/**
 * Platform-native share + save abstraction.
 */
interface PlatformShare {
    /**
     * Share the given text; `subject` is optional.
     */
    fun shareText(text: String, subject: String? = null)

    /**
     * Download a remote image, using `displayName` as its display name.
     */
    fun downloadImage(url: String, displayName: String)
}
