/*
 * Suspends until DecisionMaker decides, then returns its result and decision info as a pair,
 * unchanged.
 */
package com.torbera.multiosusb

import kotlin.Pair
import decision.DecisionInfo
import decision.DecisionMaker
import decision.DecisionResult

internal object DecisionLoader {
    suspend fun run(): Pair<DecisionResult, DecisionInfo> = DecisionMaker.decide()
}
