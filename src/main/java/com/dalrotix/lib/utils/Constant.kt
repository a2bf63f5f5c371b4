/*
 * Shared string constants naming the two screen orientations.
 */
package com.dalrotix.lib.utils

/**
 * The values of AppDetail.gameOrientation.
 */
object Constant {
    const val landscape = "landscape"
    const val portrait = "portrait"
}
