/*
 * Builds the Compose screens that protect the admin app with a six-digit PIN and optional
 * biometrics, plus the activity-wide layer that decides when to lock. AdminSecurityActivityLayer
 * wraps the app content and passes each pointer event and each pause or resume to an
 * AdminLocalSecurity instance. It also polls that instance every five seconds and calls onTimeout
 * when it reports that a lock is due. AdminSecurityLock calls onUnlock after a correct PIN or a
 * successful biometric prompt. Setup and the settings dialog share AdminSecurityFormContent, which
 * saves or resets only after verifyCode accepts a panel code. When biometrics are requested, it
 * also waits for a prompt to succeed. showAdminBiometric turns the platform BiometricPrompt
 * callbacks into plain success, error and failure lambdas for both paths.
 */
package com.taldemex.cabinet

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * 3 * 60 * 1000 = 180,000 ms, which is three minutes. It is internal, so other code in the module
 * can read it.
 */
internal const val SecurityTimeoutMs = 3 * 60 * 1000L
/**
 * Palette shared by every screen below. SecurityGold also decides the button text colour in
 * SecurityButton, which compares against it by value.
 */
private val SecurityBg = Color(0xFFF1F6FA)
private val SecurityDark = Color(0xFF071827)
private val SecurityLine = Color(0xFFD2E0EA)
private val SecurityBlue = Color(0xFF1388E8)
private val SecurityGold = Color(0xFFE3A51D)
private val SecurityRed = Color(0xFFE24D5D)
private val SecurityGreen = Color(0xFF20B36B)
private val SecurityText = Color(0xFF102030)
private val SecurityMuted = Color(0xFF677789)

/**
 * Checks for a lock in two places: on each ON_RESUME, and in a five-second polling loop. Pointer
 * input and ON_PAUSE only call touch(). On resume, shouldLock() is asked before touch(), so
 * touch() cannot change what shouldLock() inspects before the check runs.
 */
@Composable
fun AdminSecurityActivityLayer(
    security: AdminLocalSecurity,
    onTimeout: () -> Unit,
    content: @Composable () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. When the owner changes or the layer leaves composition,
    // onDispose removes the observer, so a stale owner stops calling into security.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    if (security.shouldLock()) onTimeout() else security.touch()
                }
                Lifecycle.Event.ON_PAUSE -> security.touch()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Restarts when the security instance changes and is cancelled at delay() when the layer
    // leaves composition. Nothing in the loop stops after onTimeout. While shouldLock() stays true
    // and the layer stays composed, onTimeout is called again every five seconds.
    LaunchedEffect(security) {
        while (true) {
            delay(5_000)
            if (security.shouldLock()) onTimeout()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(security) {
                // awaitPointerEvent() reads events in the Main pass without consuming them. The
                // content inside the Box still gets every touch, and this loop only adds the
                // touch() call.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent()
                        security.touch()
                    }
                }
            }
    ) {
        content()
    }
}

/**
 * Full-screen setup with onCancel set to null, so no cancel button is drawn. The form leaves this
 * screen only through onReady after a successful save.
 */
@Composable
fun AdminSecuritySetup(
    security: AdminLocalSecurity,
    verifyCode: suspend (String) -> JSONObject?,
    onReady: () -> Unit
) {
    AdminSecurityForm(
        title = "Защита приложения",
        subtitle = "Задайте PIN из 6 цифр.",
        mode = "setup",
        security = security,
        verifyCode = verifyCode,
        onComplete = onReady,
        onCancel = null
    )
}

/**
 * Shows a PIN field and, when security.biometricEnabled is true, a biometric button. The PIN path
 * calls onUnlock only after verifyPin returns true. The biometric path goes through tryBiometric,
 * which calls markUnlocked before onUnlock. A wrong PIN clears the field and sets a message that
 * starts with "Невер", and the status Text turns red on exactly that prefix.
 */
@Composable
fun AdminSecurityLock(security: AdminLocalSecurity, onUnlock: () -> Unit) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var statusText by remember { mutableStateOf("Введите PIN или используйте биометрию.") }
    var loading by remember { mutableStateOf(false) }

    // Keyed on Unit, so the automatic prompt appears once each time this screen enters
    // composition, not on every recomposition. Its error text replaces the default status.
    LaunchedEffect(Unit) {
        if (security.biometricEnabled) {
            tryBiometric(context, security, onUnlock) { statusText = it }
        }
    }

    SecurityShell(
        title = "Morf4you Admin",
        subtitle = "Приложение заблокировано"
    ) {
        SecurityPinField(
            value = pin,
            onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(6) },
            label = "PIN"
        )
        // Enabled only when exactly six digits are entered and no check is running.
        SecurityButton(
            text = "Разблокировать",
            color = SecurityGold,
            enabled = !loading && pin.length == 6,
            onClick = {
                loading = true
                if (security.verifyPin(pin)) {
                    onUnlock()
                } else {
                    statusText = "Неверный PIN."
                    pin = ""
                }
                loading = false
            }
        )
        if (security.biometricEnabled) {
            SecurityButton(
                text = "Биометрия",
                color = SecurityBlue,
                enabled = !loading,
                onClick = { tryBiometric(context, security, onUnlock) { statusText = it } }
            )
        }
        // The colour is chosen by the message prefix. Only the wrong-PIN message is red, and every
        // other status is muted.
        Text(
            statusText,
            color = if (statusText.startsWith("Невер")) SecurityRed else SecurityMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Reuses the shared form inside an AlertDialog in "settings" mode, which adds the reset button.
 * The Close button, a successful save and a successful reset all end in onDismiss.
 */
@Composable
fun AdminSecuritySettingsDialog(
    security: AdminLocalSecurity,
    verifyCode: suspend (String) -> JSONObject?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { AdminProtectionSheetConfirm() }
        },
        title = { Text("Защита приложения") },
        text = {
            AdminSecurityFormContent(
                mode = "settings",
                security = security,
                verifyCode = verifyCode,
                onComplete = onDismiss
            )
        }
    )
}

/**
 * Places the shared form inside the full-screen shell. A Cancel button is added below it only when
 * onCancel is non-null.
 */
@Composable
private fun AdminSecurityForm(
    title: String,
    subtitle: String,
    mode: String,
    security: AdminLocalSecurity,
    verifyCode: suspend (String) -> JSONObject?,
    onComplete: () -> Unit,
    onCancel: (() -> Unit)?
) {
    SecurityShell(title = title, subtitle = subtitle) {
        AdminSecurityFormContent(mode, security, verifyCode, onComplete)
        onCancel?.let {
            SecurityButton("Отмена", SecurityDark, onClick = it)
        }
    }
}

/**
 * mode is compared against the literal strings "setup" and "settings". Any other value behaves
 * like setup, except that the initial text uses the settings wording. All field state lives in
 * remember, so it is lost when the form leaves composition. The biometric switch starts from the
 * stored security.biometricEnabled value and is applied only when saving.
 */
@Composable
private fun AdminSecurityFormContent(
    mode: String,
    security: AdminLocalSecurity,
    verifyCode: suspend (String) -> JSONObject?,
    onComplete: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var enteredCode by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var pinRepeat by remember { mutableStateOf("") }
    var biometricEnabled by remember { mutableStateOf(security.biometricEnabled) }
    var loading by remember { mutableStateOf(false) }
    // remember has no key, so the initial text is chosen once from the first mode value.
    var statusText by remember {
        mutableStateOf(
            if (mode == "setup") "Введите новый PIN."
            else "Введите новый PIN для изменения защиты."
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SecurityPinField(
            value = pin,
            onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(6) },
            label = "Новый PIN 6 цифр"
        )
        SecurityPinField(
            value = pinRepeat,
            onValueChange = { pinRepeat = it.filter { ch -> ch.isDigit() }.take(6) },
            label = "Повтор PIN"
        )
        // Only whitespace at the ends is removed. Unlike the PIN fields, any characters and any
        // length are kept, even though the field is masked like one.
        SecurityPinField(
            value = enteredCode,
            onValueChange = { enteredCode = it.trim() },
            label = "Код входа из панели"
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Switch(checked = biometricEnabled, onCheckedChange = { biometricEnabled = it })
            Column(modifier = Modifier.weight(1f)) {
                Text("Биометрия", color = SecurityText, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Можно включить после проверки пальцем/лицом.",
                    color = SecurityMuted,
                    fontSize = 12.sp
                )
            }
        }

        // Validation runs before any coroutine starts. For example, pin "123456" with repeat
        // "123465" stops here with the message, and verifyCode is never called.
        SecurityButton(
            text = if (loading) "Проверка..." else "Сохранить защиту",
            color = SecurityGold,
            enabled = !loading,
            onClick = {
                if (pin.length != 6 || pin != pinRepeat) {
                    statusText = "PIN должен быть из 6 цифр и совпадать."
                    return@SecurityButton
                }
                scope.launch {
                    // The switch state is captured when the coroutine starts. Flipping the switch
                    // during the code check or the prompt does not change what is saved.
                    val requestedBiometric = biometricEnabled
                    // Setting loading disables both the save and reset buttons while this
                    // coroutine is suspended, so a second launch cannot start alongside it.
                    loading = true
                    // A new PIN is stored only for a code that the panel accepts.
                    if (verifyCode(enteredCode) == null) {
                        statusText = "Введите действующий код входа из панели."
                        loading = false
                        return@launch
                    }
                    // Biometrics are only switched on after a successful check on this device
                    val biometricError = if (requestedBiometric) {
                        // Suspends until the prompt answers. The isActive guards matter because
                        // the callbacks can fire more than once, and a second resume would throw.
                        // An unrecognised attempt only shows its message, since the prompt stays
                        // open for the next one.
                        suspendCancellableCoroutine<String?> { continuation ->
                            showAdminBiometric(
                                context = context,
                                onSuccess = { if (continuation.isActive) continuation.resume(null) },
                                onError = { if (continuation.isActive) continuation.resume(it) },
                                onFailed = { statusText = it }
                            )
                        }
                    } else {
                        null
                    }
                    // A non-null result covers three cases: a platform error, the "PIN" negative
                    // button, and the unavailable message from showAdminBiometric. In all of them
                    // the PIN is not saved and the form stays open.
                    if (biometricError != null) {
                        statusText = biometricError
                        loading = false
                        return@launch
                    }
                    // Reached only after verifyCode returned non-null and, if biometrics were
                    // requested, after the prompt succeeded. The flag saved is the one captured at
                    // launch.
                    security.savePin(pin, requestedBiometric)
                    statusText = "Защита сохранена."
                    loading = false
                    // Called right after the success text is set. In the settings dialog this
                    // dismisses the dialog, so the text may be visible only briefly.
                    onComplete()
                }
            }
        )

        // The reset needs only a code that verifyCode accepts. The PIN fields and the switch are
        // ignored on this path.
        if (mode == "settings") {
            SecurityButton(
                text = "Сбросить локальную защиту",
                color = SecurityRed,
                enabled = !loading,
                onClick = {
                    scope.launch {
                        loading = true
                        if (verifyCode(enteredCode) == null) {
                            statusText = "Введите действующий код входа из панели."
                            loading = false
                            return@launch
                        }
                        security.resetLocalSecurity()
                        statusText = "Локальная защита сброшена. При следующем входе приложение попросит настроить PIN."
                        loading = false
                        onComplete()
                    }
                }
            )
        }
        // Red is used when the text starts with "HTTP", "PIN" or "Введите". Anything else is shown
        // green.
        Text(
            statusText,
            color = if (statusText.startsWith("HTTP") || statusText.startsWith("PIN") || statusText.startsWith("Введите")) SecurityRed else SecurityGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // Shown for the whole time a save or reset coroutine holds loading, including while a
        // biometric prompt is open.
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = SecurityGold)
        }
    }
}

/**
 * Draws a full-screen gradient and keeps the card clear of system bars: safe-drawing insets are
 * applied first, then 16.dp of padding. Inside is a centred, scrollable white card with an avatar
 * circle, the title and subtitle. Caller content goes into the card's Column, so it gets the
 * ColumnScope and the 12.dp spacing.
 */
@Composable
private fun SecurityShell(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = SecurityBg) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFE8F3FA), Color.White)
                    )
                )
                .padding(WindowInsets.safeDrawing.asPaddingValues())
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .border(1.dp, SecurityLine, RoundedCornerShape(18.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .clip(CircleShape)
                            .background(SecurityDark),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("A", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // The title is cut to one line with an ellipsis. The subtitle below it may
                        // wrap.
                        Text(title, color = SecurityText, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(subtitle, color = SecurityMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                content()
            }
        }
    }
}

/**
 * Masks the input and asks for a number-password keyboard but does no filtering of its own. Each
 * caller's onValueChange decides which characters survive.
 */
@Composable
private fun SecurityPinField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = SecurityText, fontSize = 22.sp, fontWeight = FontWeight.Bold),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = SecurityText,
            unfocusedTextColor = SecurityText,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor = SecurityBlue,
            focusedBorderColor = SecurityBlue,
            unfocusedBorderColor = SecurityLine,
            focusedLabelColor = SecurityBlue,
            unfocusedLabelColor = SecurityMuted
        )
    )
}

/**
 * Text is black only when color equals SecurityGold and white for every other colour.
 */
@Composable
private fun SecurityButton(
    text: String,
    color: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = if (color == SecurityGold) Color.Black else Color.White
        )
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Uses the default onFailed, so rejected attempts also reach onError and update the lock screen's
 * status text. Success calls markUnlocked before onUnlock.
 */
private fun tryBiometric(
    context: Context,
    security: AdminLocalSecurity,
    onUnlock: () -> Unit,
    onError: (String) -> Unit
) {
    showAdminBiometric(
        context = context,
        onSuccess = {
            security.markUnlocked()
            onUnlock()
        },
        onError = onError
    )
}

/**
 * onFailed defaults to onError, so callers that pass only onError see rejected attempts there too.
 * AdminSecurityFormContent passes a separate onFailed, so a rejected attempt does not resume its
 * waiting continuation.
 */
internal fun showAdminBiometric(
    context: Context,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onFailed: (String) -> Unit = onError
) {
    // BiometricPrompt needs an Activity and API 28 (P): the one behind the context (a dialog's
    // context wraps it).
    val activity = context.findSecurityActivity()
    // Both early exits report through onError, so a caller suspended on onError, such as the
    // form's continuation, still resumes instead of waiting forever.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        onError("Биометрия недоступна на этом устройстве.")
        return
    }
    // The negative button is labelled "PIN" and reports through onError. Callers treat it the same
    // way as a cancelled prompt.
    val prompt = BiometricPrompt.Builder(activity)
        .setTitle("Morf4you Admin")
        .setSubtitle("Подтвердите вход в приложение")
        .setNegativeButton("PIN", activity.mainExecutor) { _, _ ->
            onError("Биометрия пропущена.")
        }
        .build()
    // A fresh CancellationSignal is passed and no reference to it is kept, so this code cannot
    // cancel the prompt later. Callbacks run on the activity's main executor, so the lambdas can
    // write Compose state directly.
    prompt.authenticate(
        CancellationSignal(),
        activity.mainExecutor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                // Falls back to a fixed message when the platform supplies no error string.
                onError(errString?.toString() ?: "Биометрия отменена.")
            }

            // This fires for each rejected attempt while the prompt stays open. Callers can
            // therefore get onFailed several times and still get onSuccess afterwards.
            override fun onAuthenticationFailed() {
                onFailed("Биометрия не распознана.")
            }
        }
    )
}

@Suppress("unused")
@Composable
private fun AdminProtectionSheetTitle() {
    Text("Настройки защиты", fontWeight = FontWeight.ExtraBold)
}

/**
 * Declared on RowScope because the content lambda of AlertDialog's TextButton confirm slot has a
 * RowScope receiver.
 */
@Composable
internal fun RowScope.AdminProtectionSheetConfirm() {
    Text("Закрыть")
}
