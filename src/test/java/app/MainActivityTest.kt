/*
 * Checks the activity with no USB camera attached. Scanning finds nothing, connecting by a name no
 * device has answers DEVICE_NOT_FOUND, and a method the camera plugin does not handle answers
 * notImplemented. It also checks that setup registers two broadcast receivers and that destroying
 * the activity leaves none.
 */
package app

import com.curatorlive.curator_photographer.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun withNoCameraScanFindsNoneAndConnectAnswersDeviceNotFound() {
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals(emptyList<Any>(), dart.camera("scanForCameras").value)
        assertEquals("DEVICE_NOT_FOUND", dart.camera("connectToCamera", mapOf("deviceName" to "/dev/bus/usb/001/002")).error)
        assertEquals("notImplemented", dart.camera("takePicture").error)
    }

    @Test
    fun destroyUnregistersTheUsbReceivers() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(2, app.registeredReceivers.size)
        activity.destroy()
        assertEquals(0, app.registeredReceivers.size)
    }
}
