/*
 * Nests two PassOutcome results of a first pass: Done, or Failed with its details.
 */
package vn.lanriza.softether.controller

import result.PassOutcome

class ConnectionController {
    class FirstPassEnd {
        data object Done: PassOutcome
        data class Failed(val message: String, val code: Int?, val accountEnd: Boolean):
            PassOutcome
    }
}
