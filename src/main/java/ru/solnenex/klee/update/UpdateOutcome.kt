/*
 * Pairs a check's status with the decision behind it; decision defaults to NONE.
 */
package ru.solnenex.klee.update

data class UpdateOutcome(val status: UpdateStatus, val decision: UpdateDecision = UpdateDecision.NONE)
