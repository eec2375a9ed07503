package app.session

/**
 * Starts the session manager and wires up callbacks
 */
internal suspend fun sessionStarter(host: SessionHost) {
    // Each value from the session manager goes to host.callbackSetter.
    host.sessionManager.start { value -> host.callbackSetter(value) }
}
