/*
 * Lists the four results a check can report; UpdateWorker retries only FAILED and treats the other
 * three as finished.
 */
package ru.solnenex.klee.update

enum class UpdateStatus {
    /** No manifest was returned, or no qualifying update exists. */
    UP_TO_DATE,
    /** An update matched this build; it's downloaded and handed to the installer. */
    INSTALLING,
    /** An update exists but a guard deferred it (voice session, or no install-unknown-apps grant). */
    DEFERRED,
    /** The check failed with an error (the background worker retries). */
    FAILED,
}
