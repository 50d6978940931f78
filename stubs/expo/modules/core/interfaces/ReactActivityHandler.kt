// Stand-in for Expo's ReactActivityHandler.
package expo.modules.core.interfaces

import android.view.KeyEvent

interface ReactActivityHandler {
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
}
