/*
 * Effect result that, when disposed, unregisters the held listener from the held sensor manager.
 */
package com.taldemex.cabinet

import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

internal class ProductShowcaseSensorUnregisterDisposable(
    private val manager: SensorManager,
    private val listener: SensorEventListener
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterListener(listener)
    }
}
