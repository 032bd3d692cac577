package com.garvalio.comandero

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.text.Charsets

/**
 * Persistencia de la configuracion del comandero.
 *
 * - El endpoint (no sensible) se guarda en SharedPreferences privadas de la app.
 * - Las API keys se cifran siempre con AES-GCM usando una clave del Android
 *   Keystore, que no puede extraerse del dispositivo.
 *
 * Las API keys no son de escritura unica: se guardan igual de facil para
 * introducirlas (setApiKey) que para sustituirlas (volver a llamar a setApiKey).
 */
class GarvalioConfig(context: Context) {

    companion object {
        private const val PREFS_NAME = "garvalio_config"
        private const val KEY_ENDPOINT = "endpoint"
        private const val SECRET_PREFIX = "secret_"

        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "garvalio_config_secrets"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val IV_LENGTH = 12

        // Claves conocidas cuyo estado se expone a la PWA.
        val KNOWN_API_KEYS = listOf("monei")
        private const val TAG = "GARVALIO_CONFIG"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ------------------------------------------------------------------
    // Endpoint (no sensible)
    // ------------------------------------------------------------------

    fun getEndpoint(): String? = prefs.getString(KEY_ENDPOINT, null)?.takeIf { it.isNotBlank() }

    fun setEndpoint(endpoint: String) {
        // The endpoint is trimmed here, and getEndpoint treats a blank value as missing.
        prefs.edit().putString(KEY_ENDPOINT, endpoint.trim()).apply()
    }

    fun hasEndpoint(): Boolean = !getEndpoint().isNullOrBlank()

    fun clearEndpoint() {
        prefs.edit().remove(KEY_ENDPOINT).apply()
    }

    /** URL completa de la PWA que debe cargar el WebView, o null si no hay endpoint. */
    fun getPwaUrl(): String? = getEndpoint()?.let { "https://$it/horeca_base/static/pwa/index.html" }

    // ------------------------------------------------------------------
    // API keys (cifradas con Keystore)
    // ------------------------------------------------------------------

    /** Devuelve la API key descifrada, o null si no existe (o no se pudo descifrar). */
    fun getApiKey(name: String): String? {
        val stored = prefs.getString(SECRET_PREFIX + name, null) ?: return null
        return try {
            // Bad Base64, a short value, a lost Keystore key or a tag mismatch all end as null.
            decrypt(stored)
        } catch (e: Exception) {
            // Si no se puede descifrar, tratamos el secreto como inexistente
            // y el usuario debera reintroducirlo.
            Log.w(TAG, "No se pudo descifrar la clave '$name'; hay que volver a introducirla", e)
            null
        }
    }

    /**
     * Guarda (o sustituye) una API key cifrada. Cadenas en blanco borran el valor.
     * Devuelve true si se guardo correctamente.
     */
    fun setApiKey(name: String, value: String): Boolean {
        // A blank value deletes the key and still reports success.
        if (value.isBlank()) {
            clearApiKey(name)
            return true
        }
        return try {
            val encrypted = encrypt(value)
            // apply writes asynchronously, so true means the value is queued and encrypted, not
            // yet on disk.
            prefs.edit().putString(SECRET_PREFIX + name, encrypted).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo cifrar la clave '$name'", e)
            false
        }
    }

    /**
     * This decrypts the full value, so a stored but unreadable key counts as absent.
     */
    fun hasApiKey(name: String): Boolean = getApiKey(name) != null

    fun clearApiKey(name: String) {
        prefs.edit().remove(SECRET_PREFIX + name).apply()
    }

    /** Estado de presencia de las API keys conocidas (nunca expone los valores). */
    fun getApiKeyStatus(): Map<String, Boolean> =
        KNOWN_API_KEYS.associateWith { hasApiKey(it) }

    // ------------------------------------------------------------------
    // Cifrado con Android Keystore
    // ------------------------------------------------------------------

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // An existing key is always reused. Generating a new one under this alias would make every
        // stored secret undecryptable.
        val existing = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        // The Keystore key generates a fresh random IV during init, so the same API key encrypts
        // to a different value on every save. The IV must be read back from the cipher and stored
        // with the ciphertext.
        val iv = cipher.iv
        // The output is the ciphertext followed by the 16-byte GCM tag. For example, a 10-byte key
        // stores 12 + 10 + 16 = 38 bytes, which become 52 Base64 characters.
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val combined = ByteArray(iv.size + encrypted.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val combined = Base64.decode(stored, Base64.NO_WRAP)
        // This limit must stay equal to the 12-byte IV that encrypt writes first. A real value is
        // at least 12 + 16 (tag) bytes. A shorter value throws IllegalArgumentException, which
        // getApiKey turns into null.
        require(combined.size > IV_LENGTH) { "Valor cifrado con formato invalido" }
        val iv = combined.copyOfRange(0, IV_LENGTH)
        val encrypted = combined.copyOfRange(IV_LENGTH, combined.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length must match the 128-bit tag produced at encryption. Any tampering or wrong
        // key makes doFinal throw instead of returning bad text.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }
}
