package unnamed

import android.content.Context
import com.weather.stubs.keystore.AndroidKeyStoreProvider
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProvisioningSecureSharedPrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun openPrefs() {
        // The provider is registered only once, and later tests in the same JVM find it already
        // there.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        ProvisioningSecureSharedPrefs.init(context)
    }

    @After
    fun restoreExpiry() {
        // CACHE_EXPIRY_TIME is shared state, so 24 h in milliseconds (86,400,000) is put back
        // after each test.
        ProvisioningSecureSharedPrefs.CACHE_EXPIRY_TIME = 24 * 60 * 60 * 1000
    }

    @Test
    fun provisioningResponseIsKeptEncryptedUntilItExpires() {
        ProvisioningSecureSharedPrefs.saveProvisioningResponse("""{"serviceName":"maps"}""")

        assertEquals("""{"serviceName":"maps"}""", ProvisioningSecureSharedPrefs.provisioningResponse)
        val stored = context.getSharedPreferences("ProvisioningSecurePrefs", Context.MODE_PRIVATE).all
        // Neither the key names nor the stored values show the response in plain text.
        assertFalse(stored.keys.any { "provisioning" in it } || stored.values.any { "maps" in it.toString() })

        // A zero expiry makes the saved response already out of date.
        ProvisioningSecureSharedPrefs.CACHE_EXPIRY_TIME = 0
        assertNull(ProvisioningSecureSharedPrefs.provisioningResponse)
        // An expired response is cleared, not only hidden.
        ProvisioningSecureSharedPrefs.CACHE_EXPIRY_TIME = 24 * 60 * 60 * 1000
        assertNull(ProvisioningSecureSharedPrefs.provisioningResponse)
    }

    @Test
    fun analyticsDeviceIdKeepsTheFirstOne() {
        ProvisioningSecureSharedPrefs.saveUniqueIdForAmplitude("first")
        // A second id does not replace the first.
        ProvisioningSecureSharedPrefs.saveUniqueIdForAmplitude("second")
        assertEquals("first", ProvisioningSecureSharedPrefs.getUniqueIdForAmplitude())
    }
}
