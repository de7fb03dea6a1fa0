// Stand-in for the browser helper's com.google.androidbrowserhelper.trusted.DelegationService (not served here): hands the browser's extra commands to registered handlers.
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.os.Bundle
import android.util.Base64

import androidx.browser.trusted.Token
import androidx.browser.trusted.TokenStore
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.browser.trusted.TrustedWebActivityService

interface ExtraCommandHandler {
    /** The command names this handler answers. */
    val commandNames: Set<String>

    fun handleExtraCommand(
        context: Context,
        commandName: String,
        args: Bundle,
        callback: TrustedWebActivityCallbackRemote?
    ): Bundle
}

open class DelegationService : TrustedWebActivityService() {
    private val handlers = mutableMapOf<String, ExtraCommandHandler>()

    fun registerExtraCommandHandler(handler: ExtraCommandHandler) {
        handler.commandNames.forEach { handlers[it] = handler }
    }

    override fun getTokenStore(): TokenStore = SharedPreferencesTokenStore(this)

    override fun onExtraCommand(
        commandName: String,
        args: Bundle,
        callbackRemote: TrustedWebActivityCallbackRemote?
    ): Bundle? = handlers[commandName]?.handleExtraCommand(this, commandName, args, callbackRemote)
        ?: super.onExtraCommand(commandName, args, callbackRemote)
}

/** Keeps the token of the browser LauncherActivity launched, so the service accepts that browser. */
internal class SharedPreferencesTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("trusted_web_activity_token", Context.MODE_PRIVATE)

    override fun store(token: Token?) {
        prefs.edit().putString(KEY, token?.let { Base64.encodeToString(it.serialize(), Base64.NO_WRAP) }).apply()
    }

    override fun load(): Token? =
        prefs.getString(KEY, null)?.let { Token.deserialize(Base64.decode(it, Base64.NO_WRAP)) }

    private companion object {
        const val KEY = "token"
    }
}
