/*
 * Trusted Web Activity delegation service that registers the location delegation extra-command
 * handler when each instance is constructed.
 */
package com.lantedor.arapp

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler
import com.google.androidbrowserhelper.trusted.DelegationService

class BattaDelegationService : DelegationService() {
    init {
        registerExtraCommandHandler(LocationDelegationExtraCommandHandler())
    }
}
