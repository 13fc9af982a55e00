/*
 * What an update manifest means for the running build.
 */
package ru.solnenex.klee.update

enum class UpdateDecision {
    /** The offer is not newer than this build. */
    NONE,
    /** A newer version is offered; this build is still supported. */
    AVAILABLE,
    /** This build is below the lowest supported version: the chat blocks until it updates. */
    REQUIRED,
}
