/*
 * Wraps app content behind a six-digit PIN lock with optional biometric unlock, and provides a
 * settings card and dialog to set, change or remove that lock. MyGksSecurityStore keeps a salted
 * SHA-256 hash of the PIN, its salt and a biometric flag in private SharedPreferences.
 * MyGksSecurityActivityLayer reads the store to decide whether to show content or the lock screen,
 * and it prompts for biometrics once by itself. The settings card copies the store's values into
 * Compose state, because reading preferences does not trigger recomposition, and re-reads them
 * after each save or disable. Biometric prompts go through the platform BiometricPrompt on API 28
 * and above, and their results are written back into the caller's message and unlocked states.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.security.MessageDigest
import java.util.UUID

/**
 * Required PIN length. It gates the unlock button, the dialog's validation and the truncation in
 * PinField.
 */
private const val MyGksPinLength = 6
/**
 * Name of the SharedPreferences file that holds pin_salt, pin_hash and biometric_enabled.
 */
private const val MyGksSecurityPrefs = "my_gks_app_security_v1"

/**
 * Palette shared by the lock screen, the settings card and the dialog. SecurityButton compares
 * against SecurityGold to pick black text.
 */
private val SecurityBlue = Color(0xFF1597FF)
private val SecurityGold = Color(0xFFFFC53D)
private val SecurityBg = Color(0xFF060A12)
private val SecurityCard = Color(0xFF101827)
private val SecurityText = Color(0xFFF4F7FB)
private val SecuritySoft = Color(0xFFA9B4C4)
private val SecurityError = Color(0xFFFF6978)

/**
 * Shows content directly when no PIN is stored. Otherwise it shows a lock screen until the PIN
 * verifies or biometrics succeed.
 */
@Composable
fun MyGksSecurityActivityLayer(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val store = remember(context) { MyGksSecurityStore(context) }
    // Starts unlocked when no PIN is configured, so an unprotected app never sees the lock screen.
    val unlocked = remember { mutableStateOf(!store.configured) }
    val pin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("Введите PIN-код") }
    // Limits the automatic biometric prompt to one per composition lifetime. The manual biometric
    // button below ignores this flag, so the user can retry.
    val biometricAsked = remember { mutableStateOf(false) }
    // May be null if the context chain holds no Activity. askBiometric then reports biometrics as
    // unavailable.
    val activity = context.findSecurityActivity()

    // Re-runs when the lock state changes. It only prompts while locked, with biometrics enabled,
    // and before any earlier automatic prompt.
    LaunchedEffect(store.biometricEnabled, unlocked.value) {
        if (!unlocked.value && store.biometricEnabled && !biometricAsked.value) {
            biometricAsked.value = true
            activity.askBiometric(message, unlocked)
        }
    }

    // store.configured is read again on every recomposition, so content appears as soon as the PIN
    // is cleared, even if unlocked is still false.
    if (unlocked.value || !store.configured) {
        content()
        return
    }

    Surface(modifier = Modifier.fillMaxSize(), color = SecurityBg) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(SecurityBlue.copy(alpha = 0.22f), SecurityBg),
                        radius = 950f
                    )
                )
                .padding(22.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "MY GKS", color = SecurityText, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Text(
                    text = "Приложение защищено",
                    modifier = Modifier.padding(top = 5.dp, bottom = 18.dp),
                    color = SecuritySoft
                )
                Surface(shape = RoundedCornerShape(26.dp), color = SecurityCard) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // PinField already strips non-digits and caps the input at six characters,
                        // so the length check below matches only a full PIN.
                        PinField(value = pin.value, onValueChange = { pin.value = it }, label = "PIN-код")
                        SecurityButton(
                            text = "Открыть приложение",
                            containerColor = SecurityGold,
                            enabled = pin.value.length == MyGksPinLength
                        ) {
                            // A wrong PIN clears the field and changes the message, which turns it
                            // red through the prefix check below.
                            if (store.verifyPin(pin.value)) {
                                unlocked.value = true
                            } else {
                                pin.value = ""
                                message.value = "Неверный PIN-код"
                            }
                        }
                        // Shown only when a PIN exists and the biometric flag is on, because
                        // biometricEnabled requires configured.
                        if (store.biometricEnabled) {
                            SecurityButton(
                                text = "Открыть по биометрии",
                                containerColor = SecurityBlue,
                                enabled = true
                            ) {
                                activity.askBiometric(message, unlocked)
                            }
                        }
                        // Red for error texts, judged by content. "Неверный PIN-код" starts with
                        // "Невер" and "Биометрия сейчас недоступна" contains "недоступ", so both
                        // are red. The failed-match text "Биометрия не распознана…" matches
                        // neither and stays soft grey.
                        Text(
                            text = message.value,
                            modifier = Modifier.fillMaxWidth(),
                            color = if (message.value.startsWith("Невер") || message.value.contains("недоступ")) SecurityError else SecuritySoft,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Settings entry point that summarises the current protection and opens SecuritySettingsDialog.
 * onMessage receives the confirmation text after a save or disable.
 */
@Composable
fun MyGksAppSecuritySettingsCard(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val activity = context.findSecurityActivity()
    val store = remember(context) { MyGksSecurityStore(context) }
    // Snapshots of store values, because the store's getters read preferences and are not
    // observable by Compose.
    val configured = remember { mutableStateOf(store.configured) }
    val biometricEnabled = remember { mutableStateOf(store.biometricEnabled) }
    val showDialog = remember { mutableStateOf(false) }
    // Computed once per activity. A null activity counts as no biometrics, which disables the
    // dialog's switch.
    val biometricAvailable = remember(activity) { activity != null && activity.myGksBiometricAvailable() }

    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = SecurityCard) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Защита открытия приложения", color = SecurityText, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
                text = when {
                    configured.value && biometricEnabled.value -> "Включены PIN-код и биометрия"
                    configured.value -> "Включён PIN-код"
                    else -> "Защитите My GKS шестизначным PIN-кодом и биометрией устройства."
                },
                color = SecuritySoft,
                fontSize = 12.sp
            )
            SecurityButton(
                text = if (configured.value) "Изменить защиту" else "Настроить защиту",
                containerColor = SecurityBlue,
                enabled = true
            ) { showDialog.value = true }
        }
    }

    // onSaved re-reads the store so the card matches what was written. onDisabled sets both flags
    // false directly, since clear() removed every key.
    if (showDialog.value) {
        SecuritySettingsDialog(
            configured = configured.value,
            biometricAvailable = biometricAvailable,
            biometricEnabled = biometricEnabled.value,
            store = store,
            onDismiss = { showDialog.value = false },
            onSaved = {
                configured.value = store.configured
                biometricEnabled.value = store.biometricEnabled
                showDialog.value = false
                onMessage("Защита открытия My GKS сохранена")
            },
            onDisabled = {
                configured.value = false
                biometricEnabled.value = false
                showDialog.value = false
                onMessage("Защита открытия My GKS отключена")
            }
        )
    }
}

/**
 * Collects the current PIN (only when configured), a new PIN and confirmation, and the biometric
 * switch. It validates on Save and writes to the store.
 */
@Composable
private fun SecuritySettingsDialog(
    configured: Boolean,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    store: MyGksSecurityStore,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onDisabled: () -> Unit
) {
    val currentPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    // Starts off on devices without biometric hardware even if the stored flag is on, so saving
    // there writes false.
    val biometricSwitch = remember { mutableStateOf(biometricEnabled && biometricAvailable) }
    val error = remember { mutableStateOf("") }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(26.dp), color = SecurityCard) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 480.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Открытие по PIN и биометрии", color = SecurityText, fontSize = 21.sp, fontWeight = FontWeight.Black)
                if (configured) {
                    PinField(value = currentPin.value, onValueChange = { currentPin.value = it }, label = "Текущий PIN-код")
                }
                PinField(
                    value = newPin.value,
                    onValueChange = { newPin.value = it },
                    label = if (configured) "Новый PIN (не менять — оставить пустым)" else "Новый PIN-код"
                )
                // Confirmation is asked for on first setup, or once the user starts typing a
                // replacement PIN.
                if (newPin.value.isNotBlank() || !configured) {
                    PinField(value = confirmPin.value, onValueChange = { confirmPin.value = it }, label = "Повторите новый PIN")
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Биометрия", color = SecurityText, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (biometricAvailable) "Отпечаток пальца или распознавание лица" else "На этом устройстве недоступна",
                            color = SecuritySoft,
                            fontSize = 11.sp
                        )
                    }
                    Switch(checked = biometricSwitch.value, onCheckedChange = { biometricSwitch.value = it }, enabled = biometricAvailable)
                }
                if (error.value.isNotBlank()) {
                    Text(error.value, color = SecurityError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                SecurityButton(
                    text = "Сохранить",
                    containerColor = SecurityGold,
                    enabled = true
                ) {
                    // Branches are checked in order, and the first match wins. Example:
                    // configured, correct current PIN, new "123456", confirm "123455" → the third
                    // branch errors. Configured, correct current PIN, new left blank → else, which
                    // only saves the switch. Not configured, new "12345" → the second branch
                    // errors. Not configured, new "123456" with a mismatched confirm passes the
                    // second branch and is caught by the third.
                    when {
                        configured && !store.verifyPin(currentPin.value) -> error.value = "Неверный текущий PIN-код"
                        !configured && newPin.value.length != MyGksPinLength -> error.value = "PIN-код должен содержать 6 цифр"
                        newPin.value.isNotBlank() && (newPin.value.length != MyGksPinLength || newPin.value != confirmPin.value) -> error.value = "Новый PIN-код должен содержать 6 цифр и совпадать"
                        else -> {
                            // A blank new PIN keeps the current one and only updates the biometric flag
                            if (newPin.value.isNotBlank()) {
                                store.setPin(newPin.value, biometricSwitch.value)
                            } else {
                                store.setBiometric(biometricSwitch.value)
                            }
                            onSaved()
                        }
                    }
                }
                // Disabling needs the current PIN. On success, clear() wipes salt, hash and
                // biometric flag together, so configured becomes false.
                if (configured) {
                    SecurityButton("Отключить защиту", Color(0xFF8D2834), true) {
                        if (store.verifyPin(currentPin.value)) {
                            store.clear()
                            onDisabled()
                        } else {
                            error.value = "Введите правильный текущий PIN-код"
                        }
                    }
                }
                SecurityButton("Отмена", Color(0xFF273346), true, onDismiss)
            }
        }
    }
}

/**
 * Password-masked numeric field that keeps only digits and truncates to MyGksPinLength. For
 * example, pasting "12a34567" yields "123456".
 */
@Composable
private fun PinField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = { entered -> onValueChange(entered.filter { it.isDigit() }.take(MyGksPinLength)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true
    )
}

/**
 * Full-width button. Text is black on the gold container and white on every other colour.
 */
@Composable
private fun SecurityButton(text: String, containerColor: Color, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = if (containerColor == SecurityGold) Color.Black else Color.White)
    ) {
        Text(text, fontWeight = FontWeight.Black)
    }
}

/**
 * Walks down baseContext links until it finds an Activity. An Activity is itself a ContextWrapper,
 * so it is returned inside the loop. The final cast handles a chain that ends in a non-wrapper
 * context, returning null.
 */
internal fun Context.findSecurityActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}

/**
 * Checks only declared hardware features: fingerprint from API 28, plus face from API 29.
 * Enrollment problems surface later through the prompt's error callback.
 */
private fun Activity.myGksBiometricAvailable(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    val pm = packageManager
    return pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm.hasSystemFeature(PackageManager.FEATURE_FACE))
}

/**
 * Bridges a prompt result into the caller's Compose state. Success unlocks, the PIN button
 * restores the entry hint, and errors become the shown message.
 */
private fun Activity?.askBiometric(message: MutableState<String>, unlocked: MutableState<Boolean>) {
    val activity = this
    if (activity == null) {
        message.value = "Биометрия сейчас недоступна"
        return
    }
    activity.requestMyGksBiometric(
        onSuccess = { unlocked.value = true },
        onFallback = { message.value = "Введите PIN-код" },
        onError = { message.value = it }
    )
}

/**
 * The SDK check inside covers the API-28-only BiometricPrompt calls, which the NewApi suppression
 * otherwise hides from lint.
 */
@Suppress("NewApi")
private fun Activity.requestMyGksBiometric(
    onSuccess: () -> Unit,
    onFallback: () -> Unit,
    onError: (String) -> Unit
): CancellationSignal? {
    // Reports unavailability through onError instead of throwing, so callers just see the message.
    if (!myGksBiometricAvailable() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        onError("Биометрия сейчас недоступна")
        return null
    }
    // Any exception while building or starting the prompt is turned into the same unavailability
    // message, and the result is null.
    return runCatching {
        val cancellationSignal = CancellationSignal()
        val prompt = BiometricPrompt.Builder(this)
            .setTitle("Открыть My GKS")
            .setSubtitle("Подтвердите личность")
            .setNegativeButton("PIN-код", mainExecutor, DialogInterface.OnClickListener { _, _ -> onFallback() })
            .build()
        // Callbacks run on the main executor, so the Compose state writes in askBiometric happen
        // on the main thread.
        prompt.authenticate(
            cancellationSignal,
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
                // A non-blank system error text is shown as-is. A blank one falls back to the PIN
                // hint.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    val text = errString?.toString().orEmpty()
                    if (text.isNotBlank()) onError(text) else onFallback()
                }
                // Called for a single unrecognised attempt while the prompt stays open, so the
                // message may change before a later success.
                override fun onAuthenticationFailed() = onError("Биометрия не распознана. Введите PIN-код")
            }
        )
        cancellationSignal
    }.onFailure { onError("Биометрия сейчас недоступна") }.getOrNull()
}

/** The branded cabinet ("mygks") opens behind the app lock; the plain cabinet does not. */
fun isMyGksSecurityBrand() = AppSettings.brand == "mygks"

/** The app-open PIN (salted SHA-256) and the biometric switch, kept on the device only. */
class MyGksSecurityStore(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app's user ID.
     */
    private val prefs = context.getSharedPreferences(MyGksSecurityPrefs, Context.MODE_PRIVATE)

    /**
     * Protection counts as on only while a non-blank hash is stored.
     */
    val configured: Boolean get() = !prefs.getString("pin_hash", null).isNullOrBlank()
    /**
     * Requires configured, so a leftover biometric flag without a PIN never enables the biometric
     * path.
     */
    val biometricEnabled: Boolean get() = configured && prefs.getBoolean("biometric_enabled", false)

    /**
     * Rehashes the input with the stored salt and compares hex strings. It is false when no salt
     * or hash exists.
     */
    fun verifyPin(pin: String): Boolean {
        val salt = prefs.getString("pin_salt", null) ?: return false
        return configured && hash(salt, pin) == prefs.getString("pin_hash", null)
    }

    /**
     * A fresh random UUID salt on every change means the same PIN gives a different stored hash
     * each time.
     */
    fun setPin(pin: String, biometric: Boolean) {
        val salt = UUID.randomUUID().toString()
        // Salt and hash are written together, so a half-written pair is never read.
        prefs.edit().putString("pin_salt", salt).putString("pin_hash", hash(salt, pin)).putBoolean("biometric_enabled", biometric).commit()
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so the
     * next biometricEnabled read sees the new value.
     */
    fun setBiometric(enabled: Boolean) {
        prefs.edit().putBoolean("biometric_enabled", enabled).apply()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    /**
     * Hashes "salt:pin" as the platform-default bytes and renders each byte as two lowercase hex
     * digits, giving 64 characters.
     */
    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }
}
