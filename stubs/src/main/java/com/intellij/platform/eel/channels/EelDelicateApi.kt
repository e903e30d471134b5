// Stand-in for the host's eel API: marks delicate API.
package com.intellij.platform.eel.channels

annotation class EelDelicateApi
