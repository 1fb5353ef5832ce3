package com.example.configuradorcameras

/**
 * Outcome of one remote command: the exit status and everything it wrote to stdout and stderr.
 * Only an exit status of 0 counts as success.
 */
data class SshResult(val exitStatus: Int, val stdout: String, val stderr: String) {
    /**
     * Output is ignored: exit 0 with text on stderr still succeeds.
     */
    val isSuccess: Boolean get() = exitStatus == 0
}
