/*
 * Task posted to authStateQueue that moves the shared state to a target and applies it. CACHING
 * becomes TOKEN_RETRIEVAL when caching mode is off. An unchanged state is only logged, so timers
 * are not restarted and tenant data is not cleared again.
 */
package com.crittercism.internal

import com.crittercism.internal.AuthStateManager.AuthState

internal class AuthStateUpdater(// Auth State to switch the Task Gate to after initializing
    private val targetState: AuthState
) : () -> Unit {
    override fun invoke() {
        var targetState = targetState
        if (targetState == AuthState.CACHING && !AuthStateManager.isCachingModeEnabled()) {
            targetState = AuthState.TOKEN_RETRIEVAL
        }
        val currentAuthState = AuthStateManager.state
        if (currentAuthState === targetState) {
            Logger.debug("${AuthStateManager.TAG}: Auth state as not changed: " + targetState.name)
        } else {
            // The state is set before applyState, because applyState branches on the stored value.
            AuthStateManager.state = targetState
            Logger.debug("${AuthStateManager.TAG}: Auth state changed from: " + currentAuthState.name + "  to: " + targetState.name)
            AuthStateManager.applyState()
        }
    }
}
