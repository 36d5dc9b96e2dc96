/*
 * Runs the platform wrappers under Robolectric and checks the platform's own outcome each time:
 * the exception type two calls end with, and the array a third leaves on EditorInfo.
 */
package androidx.transition

import android.view.inputmethod.EditorInfo
import com.veltanix.android.jackalholiday.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The platform wrappers. */
@RunWith(RobolectricTestRunner::class)
class CanvasUtilsExternalSyntheticApiModelOutline0Test {

    @After fun tearDown() = resetAppSingletons()

    @Test fun `listener cast, touch delegate info and content types keep the platform's rules`() {
        // runCatching turns a throw into a value. A call that returns normally gives a null
        // exception, and the is check then fails the test.
        assertTrue(runCatching { `CanvasUtils$$ExternalSyntheticApiModelOutline0`.m("not a listener") }
            .exceptionOrNull() is ClassCastException)
        assertTrue(runCatching { `CanvasUtils$$ExternalSyntheticApiModelOutline0`.m(emptyMap<Any, Any>()) }
            .exceptionOrNull() is IllegalArgumentException)
        val types = arrayOf("image/png")
        val info = EditorInfo()
        `CanvasUtils$$ExternalSyntheticApiModelOutline0`.m(info, types)
        // assertSame checks identity, so an equal copy of the array would fail.
        assertSame(types, info.contentMimeTypes)
    }
}
