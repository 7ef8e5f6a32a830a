package eu.talleto.lightmeter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import eu.talleto.lightmeter.ui.theme.LightMeterTheme

class MainActivity : ComponentActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private var illuminanceSensor: Sensor? = null

    internal var lightmeterState = mutableStateOf(LightmeterState(
        illuminance = 0.0,
        aperture = 2.8,
        iso = 100,
        shutterSpeed = 0.01
    ))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LightMeterTheme {
                LightmeterHomeScreen(lightmeterState) { recalculateShutterSpeed() }
            }
        }

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Null when the device has no light sensor.
        illuminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    }

    /**
     * Example: aperture 2.8, ISO 200, 100 lux gives 7.84 / (100 * 2) = 0.0392.
     */
    internal fun recalculateShutterSpeed() {
        val illuminance = lightmeterState.value.illuminance
        val iso = lightmeterState.value.iso
        val aperture = lightmeterState.value.aperture

        // f-number squared over illuminance, scaled by the ISO factor (integer ISO / 100)
        val shutterSpeed = aperture * aperture / (illuminance * (iso / 100))

        // A new copy must be assigned; mutating the var fields in place would not change the state
        // value and nothing would recompose.
        lightmeterState.value = lightmeterState.value.copy(
            aperture = aperture,
            iso = iso,
            shutterSpeed = shutterSpeed,
        )
    }

    /**
     * Illuminance is written first because the recalculation reads it back from state.
     */
    private fun updateLightmeterState(illuminance: Double) {
        lightmeterState.value = lightmeterState.value.copy(
            illuminance = illuminance
        )
        recalculateShutterSpeed()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Each value in the event gets its own state update and recalculation, so the last one
        // remains.
        event?.values?.forEach {
            Log.d("lightmeter MainActivity", "sensor changed: ${it} lux")
            updateLightmeterState(it.toDouble())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d("lightmeter MainActivity", "accuracy changed: sensor: ${sensor?.name}. accuracy: $accuracy")
    }

    /**
     * Readings arrive only while resumed; onPause unregisters.
     */
    override fun onResume() {
        super.onResume()
        sensorManager.registerListener(this, illuminanceSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
    }
}
