/*
 * STAND-IN for the phone camera, a device this build drives none of. The QR scanner
 * (AccountScreen's 扫一扫) asks it for one frame at a time; a frame is the picture in the app's
 * files/camera/frame.png, read afresh on every call, or null while there is none. Putting the
 * picture of a QR code there is holding it in front of the camera.
 */
package com.veltetia.player.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun cameraFrame(context: Context): Bitmap? =
    File(context.filesDir, "camera/frame.png").takeIf { it.isFile }?.readBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
