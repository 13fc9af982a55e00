package ru.solnenex.klee.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** Есть ли у приложения runtime-разрешение на микрофон. */
fun Context.hasMicPermission() =
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
