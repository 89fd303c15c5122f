package unnamed

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.security.GeneralSecurityException

internal object ProvisioningSecureSharedPrefs {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * 24 h in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is an Int and is widened to Long
     * when compared with the elapsed time.
     */
    var CACHE_EXPIRY_TIME = 24 * 60 * 60 * 1000

    /**
     * Must run before any other member is used; otherwise reading the lateinit preferences throws
     * UninitializedPropertyAccessException.
     */
    fun init(context: Context) {
        try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            sharedPreferences = EncryptedSharedPreferences.create(
                "ProvisioningSecurePrefs", masterKey, context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            // This may occur if there is an issue with the master key
            // In such cases, delete the stored preferences and create them again
            context.deleteSharedPreferences("ProvisioningSecurePrefs")
            // Deleting the file drops every stored value, including the cached response, its
            // timestamp and the Amplitude id. If creation fails again here, the exception
            // propagates to the caller.
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            sharedPreferences = EncryptedSharedPreferences.create(
                "ProvisioningSecurePrefs", masterKey, context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * Stores the provisioning response and the current timestamp for invalidation.
     */
    internal fun saveProvisioningResponse(jsonResponse: String) {
        // The response and the timestamp are written by two separate apply() calls, each committed
        // asynchronously, with the response first.
        val editor = sharedPreferences.edit()
        editor.putString("provisioning_response", jsonResponse)
        editor.apply()
        // Store the current timestamp
        updateLastUpdateTime()
    }

    /**
     * Clears the stored provisioning response.
     */
    private fun clearProvisioningResponse() {
        val editor = sharedPreferences.edit()
        editor.remove("provisioning_response")
        editor.apply()
    }

    /**
     * Updates the timestamp to the current time in milliseconds.
     */
    private fun updateLastUpdateTime() {
        val editor = sharedPreferences.edit()
        editor.putLong("last_update_time", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Only the first non-empty id is kept; later calls with a different key are ignored until the
     * stored value is removed.
     */
    internal fun saveUniqueIdForAmplitude(key: String) {
        // If stored value is empty, save new one
        if (getUniqueIdForAmplitude().isNullOrEmpty()) {
            val editor = sharedPreferences.edit()
            editor.putString("amp_key", key)
            editor.apply()
        }
    }

    /**
     * Returns the stored provisioning response if it's within the cache expiry time of creation.
     * Otherwise, clears the response and returns null.
     */
    internal val provisioningResponse: String? get() {
        // A missing timestamp reads as 0, so the elapsed time equals the current epoch time and
        // always reaches the expiry, which clears any response stored without a timestamp.
        val lastUpdateTime = getLastUpdateTime()
        // Check if response is older than the cache expiry time
        if (lastUpdateTime == null ||
            (System.currentTimeMillis() - lastUpdateTime) >= CACHE_EXPIRY_TIME
        ) {
            clearProvisioningResponse()
            return null
        }
        return sharedPreferences.getString("provisioning_response", null)
    }

    /**
     * Gets the last update time from shared preferences.
     * @return The last update time in milliseconds or 0 if not set.
     */
    private fun getLastUpdateTime(): Long? {
        return sharedPreferences.getLong("last_update_time", 0)
    }

    /**
     * Gets the stored unique id for Amplitude from shared preferences.
     * @return The stored id or an empty string if not set.
     */
    internal fun getUniqueIdForAmplitude(): String? {
        // An unset id reads as "", which saveUniqueIdForAmplitude treats the same as no value.
        return sharedPreferences.getString("amp_key", "")
    }
}
