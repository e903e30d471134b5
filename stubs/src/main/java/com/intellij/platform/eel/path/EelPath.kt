// Stand-in for the host's eel API: a path on an eel machine.
package com.intellij.platform.eel.path

interface EelPath
