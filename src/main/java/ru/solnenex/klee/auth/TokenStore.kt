package ru.solnenex.klee.auth

import android.content.Context

/** Токен устройства в приватных настройках приложения; null — устройство не связано. */
class TokenStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString(KEY_TOKEN, null)

    /** null forgets the token. */
    fun set(token: String?) {
        prefs.edit().apply { if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, token) }.apply()
    }

    private companion object {
        const val PREFS = "klee_auth"
        const val KEY_TOKEN = "device_token"
    }
}
