// Stand-in for Cordova's obfuscated dialog-result callback: answers a JavaScript dialog
// (confirm or cancel) once the user has chosen.
package org.apache.cordova

interface f0_2 {
    fun resolveDialog(message: String, confirm: Boolean)
}
