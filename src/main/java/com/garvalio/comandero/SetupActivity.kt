/*
 * Collects a server address and tablet credentials, checks them on a background thread, and on
 * success stores the normalized endpoint, puts the session cookie in the WebView cookie store and
 * restarts MainActivity in a new task. SetupActivity hosts the Compose SetupScreen and passes a
 * cancel callback only when it was started with the "reconfigure" extra. When an endpoint is
 * already saved, it also runs an update check in parallel with the form. SetupScreen keeps the
 * form in remembered Compose state; the validation thread reads that state and posts its results
 * back through runOnUiThreadCompat, so state changes happen on the main looper. Below the form,
 * ApiKeysSection shows one ApiKeyField per name in GarvalioConfig.KNOWN_API_KEYS, and each field
 * saves or clears its key through GarvalioConfig, separately from the login flow.
 */
package com.garvalio.comandero

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Pantalla de configuracion: primera puesta en marcha, o cambio de servidor cuando la PWA llama a
 * openSettings() (extra "reconfigure").
 */
class SetupActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen and the update check share one config instance for the life of this onCreate.
        val config = GarvalioConfig(this)
        // This flag sets the title, the button label and whether onCancel is non-null. On first
        // setup there is no Cancelar button, so the form's only way forward is a successful login.
        val reconfiguring = intent.getBooleanExtra("reconfigure", false)
        setContent {
            MaterialTheme {
                SetupScreen(
                    config = config,
                    reconfiguring = reconfiguring,
                    onSaved = {
                        // MainActivity de nuevo, sin la anterior: carga la PWA del servidor nuevo.
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        finish()
                    },
                    onCancel = if (reconfiguring) ({ finish() }) else null,
                )
            }
        }
        // The update check runs only when an endpoint was saved earlier, so a first run with empty
        // config skips it. It starts after setContent and does not wait for the form.
        config.getEndpoint()?.let { checkForUpdate(it) }
    }

    // NativeUpdateCheck bloquea: va en su propio hilo y el aviso vuelve al hilo principal.
    private fun checkForUpdate(endpoint: String) {
        // A plain Thread with no handle: nothing cancels it if the activity is closed, and
        // showUpdateNotice checks for that case.
        Thread {
            // A null result ends the thread quietly, with no dialog and no retry.
            val info = NativeUpdateCheck.check(endpoint, BuildConfig.VERSION_CODE) ?: return@Thread
            // The dialog must be built on the main thread, so the result is posted back to it.
            runOnUiThread { showUpdateNotice(info) }
        }.start()
    }

    private fun showUpdateNotice(info: NativeUpdateCheck.UpdateInfo) {
        // Un dialogo sobre una actividad que se cierra o ya se destruyo puede fallar.
        if (isFinishing || isDestroyed) return
        // For example, versionName "2.1" gives "Hay una nueva versión (2.1) disponible.", and
        // without a versionName the sentence has no version.
        val message = if (info.versionName != null) {
            "Hay una nueva versión (${info.versionName}) disponible."
        } else {
            "Hay una nueva versión disponible."
        }
        // Release notes, when present, go after a blank line below the version sentence.
        val text = if (info.releaseNotes != null) "$message\n\n${info.releaseNotes}" else message
        // A null listener on the positive button only dismisses the dialog, and
        // setCancelable(true) lets back or an outside tap dismiss it too.
        AlertDialog.Builder(this)
            .setTitle("Actualización disponible")
            .setMessage(text)
            .setPositiveButton("Entendido", null)
            .setCancelable(true)
            .show()
    }
}

/**
 * The caller gets only two callbacks: onSaved after a successful login, and onCancel, which adds a
 * Cancelar button when it is non-null.
 */
@Composable
fun SetupScreen(
    config: GarvalioConfig,
    reconfiguring: Boolean,
    onSaved: () -> Unit,
    onCancel: (() -> Unit)?,
) {
    // The endpoint starts with the saved value, so a reconfiguration begins from the current
    // server. Username and password always start empty, and the password lives only in this
    // composition state.
    var endpoint by remember { mutableStateOf(config.getEndpoint() ?: "") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // While checking is true, all three fields and the button are disabled. This blocks a second
    // validation from starting and keeps the values read by the thread equal to what was
    // submitted.
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var warning by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = if (reconfiguring) "Cambiar de servidor" else "Configurar el comandero",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Escribe la direccion del servidor del bar y tus datos de acceso. La direccion " +
                "te la da quien instala el sistema. Ejemplo: garvalio.turestaurante.com",
            style = MaterialTheme.typography.bodyMedium,
        )

        // Editing the address clears the message so an old error does not stay beside new input.
        // isError turns this field red for any error, credential errors included.
        OutlinedTextField(
            value = endpoint,
            onValueChange = { endpoint = it; error = null; warning = null },
            label = { Text("Direccion del servidor") },
            placeholder = { Text("garvalio.turestaurante.com") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
            ),
            isError = error != null,
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
        )
        Text(
            text = "La conexion es siempre HTTPS. No pongas http:// ni el puerto.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Credenciales de acceso: solo se usan para abrir la sesion una vez.
        // La contrasena nunca se persiste.
        OutlinedTextField(
            value = username,
            onValueChange = { username = it; error = null },
            label = { Text("Usuario (email) de la tablet") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = null },
            label = { Text("Contrasena") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
        )
        Text(
            text = "La contrasena no se guarda en la tablet: solo se usa para iniciar sesion una vez.",
            style = MaterialTheme.typography.bodySmall,
        )

        // The message is shown in the error colour under the password hint, whichever step
        // produced it.
        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        warning?.let {
            Text(text = it, style = MaterialTheme.typography.bodyMedium)
        }

        // The spinner shows only between the click and the posted result.
        if (checking) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator()
                Text("Comprobando el servidor...", style = MaterialTheme.typography.bodySmall)
            }
        }

        // The button is enabled only when no check is running and all three fields hold non-blank
        // text.
        Button(
            onClick = {
                checking = true
                error = null
                warning = null
                // validate() y login() van fuera del hilo de UI.
                Thread {
                    // validate and login are network calls, and here they run one after the other
                    // on the same worker thread.
                    val checked = EndpointValidator.validate(endpoint)
                    // Solo se intenta el login si el servidor es valido. Si no lo es,
                    // el error de "servidor" prevalece sobre el de credenciales.
                    val sessionResult = if (checked is EndpointValidator.Result.Valid) {
                        // The username is trimmed and the password is sent exactly as typed.
                        GarvalioSession.login(checked.normalizedEndpoint, username.trim(), password)
                    } else {
                        null
                    }
                    // Compose state is updated only inside the posted block. checking is reset
                    // first, so the fields come back in every branch below.
                    runOnUiThreadCompat {
                        checking = false
                        when (checked) {
                            is EndpointValidator.Result.Valid -> {
                                when (sessionResult) {
                                    is GarvalioSession.Result.Ok -> {
                                        // Cookie de sesion en la WebView y endpoint guardado.
                                        installSessionCookie(checked.normalizedEndpoint, sessionResult.cookie)
                                        // The endpoint is saved only after the cookie is
                                        // installed. Then onSaved replaces this screen with a
                                        // fresh MainActivity.
                                        config.setEndpoint(checked.normalizedEndpoint)
                                        onSaved()
                                    }
                                    is GarvalioSession.Result.BadCredentials -> {
                                        // El servidor es valido pero las credenciales no. El
                                        // endpoint se guarda igual; solo se reintentan los
                                        // datos de acceso.
                                        config.setEndpoint(checked.normalizedEndpoint)
                                        // The endpoint is already saved at this point, so a later
                                        // launch fills the address in and only the credentials
                                        // need fixing.
                                        error = "Usuario o contrasena incorrectos."
                                    }
                                    is GarvalioSession.Result.Unavailable -> {
                                        // A session that cannot be opened also keeps the validated
                                        // endpoint, and the form shows the detail text that came
                                        // with the result.
                                        config.setEndpoint(checked.normalizedEndpoint)
                                        error = sessionResult.detail
                                    }
                                    null -> error = "No se pudo iniciar sesion."
                                }
                            }
                            is EndpointValidator.Result.OdooWithoutPwa ->
                                error = "Ese servidor responde, pero no tiene el comandero instalado. " +
                                    "Revisa la direccion o avisa a soporte."
                            is EndpointValidator.Result.Invalid -> error = checked.message
                        }
                    }
                }.start()
            },
            enabled = !checking && endpoint.isNotBlank() && username.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label matches the title: "Entrar" on first setup and "Comprobar y cambiar" when
            // reconfiguring.
            Text(if (reconfiguring) "Comprobar y cambiar" else "Entrar")
        }

        // Cancelar only exists in reconfigure mode. It finishes the activity without saving, so
        // the previously stored endpoint stays.
        if (onCancel != null) {
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                Text("Cancelar")
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider()
        // The key section comes after the divider and does not read checking, so its fields stay
        // editable while a server check runs.
        ApiKeysSection(config)
    }
}

/**
 * Seccion opcional de claves de servicios de terceros, guardadas a traves de
 * [GarvalioConfig]. El comandero funciona aunque no esten configuradas.
 */
@Composable
private fun ApiKeysSection(config: GarvalioConfig) {
    Text(
        text = "Claves de servicios (opcional)",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = "Se guardan cifradas en este dispositivo. Dejalo vacio si todavia no tienes la clave: " +
            "el comandero funciona sin ella.",
        style = MaterialTheme.typography.bodySmall,
    )
    // One field per known key name, in the list's order; each field keeps its own state.
    for (key in GarvalioConfig.KNOWN_API_KEYS) {
        ApiKeyField(config = config, keyName = key)
    }
}

@Composable
private fun ApiKeyField(config: GarvalioConfig, keyName: String) {
    // configured starts from hasApiKey and sets the placeholder and whether Borrar is enabled. The
    // stored value is never loaded into draft, so the field always opens empty.
    var configured by remember { mutableStateOf(config.hasApiKey(keyName)) }
    var draft by remember { mutableStateOf("") }
    var saveError by remember { mutableStateOf<String?>(null) }

    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it; saveError = null },
        label = { Text("Clave de $keyName") },
        placeholder = {
            Text(if (configured) "Guardada — escribe otra para cambiarla" else "Pendiente de configurar")
        },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        isError = false,
        modifier = Modifier.fillMaxWidth(),
        readOnly = false,
    )
    saveError?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Clearing does not check the outcome of clearApiKey and always marks the key as not
    // configured. Saving does nothing for blank text, and the button is disabled in that case
    // anyway.
    ApiKeyActions(
        onSave = {
            if (draft.isNotBlank()) {
                // On success the draft is emptied so the typed key no longer sits in UI state. If
                // setApiKey returns false, the draft is kept so the user can try again.
                if (config.setApiKey(keyName, draft)) {
                    configured = true
                    draft = ""
                    saveError = null
                } else {
                    saveError = "No se pudo guardar la clave en este dispositivo."
                }
            }
        },
        saveEnabled = draft.isNotBlank(),
        onClear = {
            config.clearApiKey(keyName)
            configured = false
            draft = ""
            saveError = null
        },
        clearEnabled = configured,
    )
}

/**
 * A row with save and clear actions. Each button's enabled flag comes from the caller's state, so
 * this composable holds no state of its own.
 */
@Composable
private fun ApiKeyActions(
    onSave: () -> Unit,
    saveEnabled: Boolean,
    onClear: () -> Unit,
    clearEnabled: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(onClick = onSave, enabled = saveEnabled) {
            Text("Guardar clave")
        }
        TextButton(onClick = onClear, enabled = clearEnabled) {
            Text("Borrar")
        }
    }
}

/**
 * SetupScreen has no Activity reference, so it posts through a Handler on the main Looper. The
 * block always runs later, even when called from the main thread.
 */
private fun runOnUiThreadCompat(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/**
 * Deja la cookie de sesion en el almacen de cookies de la WebView para el host de
 * [endpoint]. Se guarda el valor de `Set-Cookie` tal cual lo devolvio el servidor.
 */
private fun installSessionCookie(endpoint: String, setCookieHeader: String) {
    // The host is everything before the first '/'. For "garvalio.turestaurante.com/x" it is
    // "garvalio.turestaurante.com", and an endpoint with no '/' is used whole.
    val host = endpoint.substringBefore('/')
    val manager = CookieManager.getInstance()
    // Cookie acceptance is turned on before setting, so the cookie store takes the value.
    manager.setAcceptCookie(true)
    // The cookie is set for the https origin of the host, to match the HTTPS-only connection
    // described on the form.
    manager.setCookie("https://$host", setCookieHeader)
    // flush writes the cookie store to storage so the session survives the activity restart that
    // onSaved starts right after.
    manager.flush()
}
