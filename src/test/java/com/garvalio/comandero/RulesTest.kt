package com.garvalio.comandero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.BarServer

/** The rules and error paths that setup, the keys and the update notice rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var server: BarServer

    @Before
    fun setUp() {
        server = barServer()
    }

    /**
     * Casts to Invalid, so an address that validates throws ClassCastException and fails the test
     * instead of giving a message.
     */
    private fun invalid(address: String) = (EndpointValidator.validate(address) as EndpointValidator.Result.Invalid).message

    @Test
    fun addressNormalization() {
        // Surrounding spaces, the scheme and the trailing slash are dropped, while the host keeps
        // its capitals.
        assertEquals("Bar.example.com", EndpointValidator.normalize(" https://Bar.example.com/ "))
        // A path is kept, and every trailing slash is stripped, not just one.
        assertEquals("bar.example.com/odoo", EndpointValidator.normalize("http://bar.example.com/odoo//"))
        // Each case is refused for its own reason: nothing at all, a scheme with no host, a host
        // with no dot, a port, an inner space and a leading slash.
        for (bad in listOf("", "https://", "localhost", "bar:8069", "bar .example.com", "/bar.example.com")) {
            // The input is passed as the failure message, so a failing case names itself.
            assertNull(bad, EndpointValidator.normalize(bad))
        }
    }

    @Test
    fun validationMessages() {
        // Valid carries the normalized form, here with the scheme and slash removed.
        assertEquals(EndpointValidator.Result.Valid("127.0.0.1"), EndpointValidator.validate("https://127.0.0.1/"))
        assertEquals("Escribe la direccion del servidor del bar.", invalid("  "))
        assertTrue(invalid("localhost").startsWith("Esa direccion no es valida."))
        // Neither the PWA nor Odoo under that prefix: the 404 is named.
        assertTrue(invalid("127.0.0.1/otro").startsWith("El servidor responde, pero ahi no hay un Garvalio."))
        // A .invalid name is reserved and never resolves, so the lookup fails before any
        // connection is tried.
        assertTrue(invalid("no-existe.invalid").startsWith("No se encuentra ese servidor."))
        assertTrue(invalid("127.0.0.2").startsWith("No se puede conectar con ese servidor."))
    }

    @Test
    fun sessionResults() {
        val ok = GarvalioSession.login("127.0.0.1", USER, PASSWORD) as GarvalioSession.Result.Ok
        assertTrue(ok.cookie.startsWith("session_id="))
        assertEquals(USER, ok.userName)
        // BarServer draws 20 fresh random bytes for each session, so a second login must get a
        // different cookie.
        assertNotEquals(ok.cookie, (GarvalioSession.login("127.0.0.1", USER, PASSWORD) as GarvalioSession.Result.Ok).cookie)
        // An unknown login gets BarServer's AccessDenied error, which must map to BadCredentials
        // and not to Unavailable.
        assertEquals(GarvalioSession.Result.BadCredentials, GarvalioSession.login("127.0.0.1", "nadie@bar.es", PASSWORD))
        // BarServer matches whoami only at its root path, so under /otro it answers 404 and no
        // database name can be learned.
        assertEquals(
            GarvalioSession.Result.Unavailable("No se pudo identificar la base de datos del servidor."),
            GarvalioSession.login("127.0.0.1/otro", USER, PASSWORD),
        )
    }

    @Test
    fun serviceKeysAreEncryptedEachTimeAndUnreadableOnesCountAsAbsent() {
        val config = appConfig()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("garvalio_config", 0)
        assertTrue(config.setApiKey("monei", "pk_1"))
        val first = prefs.getString("secret_monei", null)
        // Saving the same value again must change the stored text, so each save encrypts with
        // fresh randomness.
        assertTrue(config.setApiKey("monei", "pk_1"))
        assertNotEquals(first, prefs.getString("secret_monei", null))
        assertEquals("pk_1", config.getApiKey("monei"))

        // Overwrites the last four characters of the stored text, so the saved value no longer
        // decrypts.
        prefs.edit().putString("secret_monei", first!!.dropLast(4) + "AAA=").commit()
        // A value that fails to decrypt reads as absent rather than throwing.
        assertNull(config.getApiKey("monei"))
        assertEquals(mapOf("monei" to false), config.getApiKeyStatus())

        assertTrue(config.setApiKey("monei", "pk_2"))
        // A blank key clears the entry instead of storing spaces.
        assertTrue(config.setApiKey("monei", " "))
        assertFalse(config.hasApiKey("monei"))
        // The preference itself is removed, not left empty.
        assertNull(prefs.getString("secret_monei", null))
    }

    @Test
    fun onlyAStrictlyNewerReleaseIsAnUpdate() {
        assertNull(NativeUpdateCheck.check("127.0.0.1", 44))
        server.release = BarServer.Release(44, "2.1", null, "c.apk", byteArrayOf())
        // An equal versionCode is not an update.
        assertNull(NativeUpdateCheck.check("127.0.0.1", 44))
        server.release = BarServer.Release(45, null, null, "c.apk", byteArrayOf())
        // 45 against 44 is an update, and a missing name and notes pass through as null.
        assertEquals(NativeUpdateCheck.UpdateInfo(45, null, null), NativeUpdateCheck.check("127.0.0.1", 44))
    }
}
