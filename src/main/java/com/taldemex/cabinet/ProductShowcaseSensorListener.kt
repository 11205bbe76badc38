/*
 * Turns the sensor's x and y readings into clamped holo highlight positions. It also stops the
 * automatic holo and records the time whenever the device moves noticeably, sharing all of this
 * through Compose states.
 */
package com.taldemex.cabinet

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.compose.runtime.MutableState

internal class ProductShowcaseSensorListener(
    private val lastSensorX: MutableState<Float>,
    private val lastSensorY: MutableState<Float>,
    private val lastMotionAt: MutableState<Long>,
    private val autoHolo: MutableState<Boolean>,
    private val sensorHoloX: MutableState<Float>,
    private val sensorHoloY: MutableState<Float>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values.getOrElse(0) { 0f }
        val y = event.values.getOrElse(1) { 0f }
        // Movement is measured against the last accepted reading, not the previous event. For
        // example, x going from 0.2 to 0.5 and y from 0 to 0.1 gives 0.4, which passes 0.36 and
        // becomes the new baseline.
        val movement = kotlin.math.abs(x - lastSensorX.value) + kotlin.math.abs(y - lastSensorY.value)
        if (movement > 0.36f) {
            lastMotionAt.value = System.currentTimeMillis()
            autoHolo.value = false
            lastSensorX.value = x
            lastSensorY.value = y
        }
        // x is scaled inversely around 0.5. For example, x = 4.9 gives 0.5 × -0.25 + 0.5 = 0.375.
        // The result is clamped to 0.05 to 0.95, and y uses the same scale without inversion.
        sensorHoloX.value = ((x / 9.8f) * -0.25f + 0.5f).coerceIn(0.05f, 0.95f)
        sensorHoloY.value = ((y / 9.8f) * 0.25f + 0.5f).coerceIn(0.05f, 0.95f)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
