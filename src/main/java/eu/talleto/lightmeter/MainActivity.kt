/*
 * Reads the device light sensor and turns each lux reading into an exposure time shown on a
 * Compose screen. Sensor events and slider moves both replace the activity's single MutableState
 * with a copied LightmeterState, then recompute shutter speed from lux, f-number and ISO, and the
 * UI recomposes from that state. The listener is registered in onResume and removed in onPause, so
 * readings arrive only while the activity is resumed. Top-level composables format the values and
 * snap the sliders to common ISO and aperture stops, and a separate global state backs the
 * previews.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.talleto.lightmeter.ui.theme.LightMeterTheme
import kotlin.math.abs

class MainActivity : ComponentActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private var illuminanceSensor: Sensor? = null

    /**
     * These values show until the first sensor event. Replacing the value, rather than mutating
     * its var fields, is what notifies Compose readers.
     */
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

        // Assigned here so it is set before onResume, the first place it is used.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        illuminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    }

    /**
     * Reads all three inputs from the current state, so callers must store any new illuminance,
     * ISO or aperture first. Example: f/2.8, 100 lux and ISO 100 give 7.84 / (100 × 1.0) = 0.0784
     * s. Doubling ISO to 200 halves this to 0.0392 s, shown as "1/30 s". At 0 lux the Double
     * division yields infinity rather than throwing.
     */
    internal fun recalculateShutterSpeed() {
        val illuminance = lightmeterState.value.illuminance
        val iso = lightmeterState.value.iso
        val aperture = lightmeterState.value.aperture

        // f-number squared over illuminance, scaled by the ISO factor (ISO / 100 as a fraction)
        val shutterSpeed = aperture * aperture / (illuminance * (iso / 100.0))

        // Aperture and iso are written back unchanged; only shutterSpeed differs from the copied
        // state.
        lightmeterState.value = lightmeterState.value.copy(
            aperture = aperture,
            iso = iso,
            shutterSpeed = shutterSpeed,
        )
    }

    /**
     * Illuminance is stored before recalculating because recalculateShutterSpeed reads it back
     * from the state.
     */
    private fun updateLightmeterState(illuminance: Double) {
        lightmeterState.value = lightmeterState.value.copy(
            illuminance = illuminance
        )
        recalculateShutterSpeed()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // For a light sensor only values[0] is lux; any entries after it are padding.
        event?.values?.firstOrNull()?.let {
            Log.d(TAG, "sensor changed: ${it} lux")
            updateLightmeterState(it.toDouble())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG, "accuracy changed: sensor: ${sensor?.name}. accuracy: $accuracy")
    }

    override fun onResume() {
        super.onResume()
        // SENSOR_DELAY_NORMAL sets the requested delivery rate. Each event then flows through
        // onSensorChanged into a state update.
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

/**
 * Log tag for every message this activity writes.
 */
const val TAG: String = "lightmeter MainActivity"
/**
 * Ascending stops; the first and last set the ISO slider range 50..6400.
 */
private val commonIsoValues = listOf(50, 100, 200, 400, 800, 1600, 3200, 6400)

/**
 * Ascending f-numbers; the first and last bound the aperture slider at 0.85..22.
 */
private val commonApertureValues = listOf(0.85, 1.4, 2.0, 2.8, 4.0, 5.6, 8.0, 11.0, 16.0, 22.0)

/** A standard shutter speed: value in seconds, label as the screen shows it. */
class ShutterSpeed(val value: Double, val label: String)

/**
 * Kept in ascending order, because formatShutterSpeed uses last() as the longest speed and lets
 * earlier entries win ties.
 */
val shutterSpeeds = listOf(
    ShutterSpeed(1.0 / 8000, "1/8000 s"),
    ShutterSpeed(1.0 / 4000, "1/4000 s"),
    ShutterSpeed(1.0 / 2000, "1/2000 s"),
    ShutterSpeed(1.0 / 1000, "1/1000 s"),
    ShutterSpeed(1.0 / 500, "1/500 s"),
    ShutterSpeed(1.0 / 250, "1/250 s"),
    ShutterSpeed(1.0 / 125, "1/125 s"),
    ShutterSpeed(1.0 / 60, "1/60 s"),
    ShutterSpeed(1.0 / 30, "1/30 s"),
    ShutterSpeed(1.0 / 15, "1/15 s"),
    ShutterSpeed(1.0 / 8, "1/8 s"),
    ShutterSpeed(1.0 / 4, "1/4 s"),
    ShutterSpeed(1.0 / 2, "1/2 s"),
    ShutterSpeed(1.0, "1 s"),
    ShutterSpeed(2.0, "2 s"),
    ShutterSpeed(4.0, "4 s"),
    ShutterSpeed(8.0, "8 s"),
    ShutterSpeed(15.0, "15 s"),
    ShutterSpeed(30.0, "30 s"),
    ShutterSpeed(60.0, "60 s")
)
/**
 * Global state shared by every preview and by ComposableSingletons. With illuminance 0.0, any
 * recalculation gives an infinite shutter speed.
 */
val previewlightmeterState: MutableState<LightmeterState> = mutableStateOf(
    LightmeterState(
        illuminance = 0.0,
        aperture = 1.8,
        iso = 100,
        shutterSpeed = 1.0 / 100
    )
)


@Composable
fun LightmeterListItem(label: String, value: String, unit: String) {
    // Weights 0.4, 0.4 and 0.2 split the row between the label, the right-aligned value and the
    // unit.
    Row(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            label,
            modifier = Modifier
                .weight(0.4f)
                .padding(8.dp)
        )
        Text(
            value,
            modifier = Modifier
                .weight(0.4f)
                .padding(8.dp),
            textAlign = TextAlign.Right
        )
        Text(
            unit,
            modifier = Modifier
                .weight(0.2f)
                .padding(8.dp)
        )
    }
}

@Preview(showBackground = true)
@Composable
fun LightmeterListItemPreview() {
    LightMeterTheme {
        LightmeterListItem("Illuminance", "100", "lux")
    }
}

/**
 * Distance is absolute seconds, so a tie takes the earlier entry: 45 s is 15 s from both 30 s and
 * 60 s and shows "30 s". An infinite speed (0 lux) is taken as the longest entry, its nearest.
 * The "Unknown" fallback is reached only if shutterSpeeds is empty.
 */
private fun formatShutterSpeed(shutterSpeed: Double): String {
    // return the label of the standard shutter speed closest to the given value
    return shutterSpeeds.minByOrNull {
        // Example: 0.0784 s is 0.0117 from 1/15 and 0.0466 from 1/8, so "1/15 s" wins.
        abs(it.value - shutterSpeed.coerceAtMost(shutterSpeeds.last().value))
    }?.label ?: "Unknown"
}

@Composable
fun ShutterSpeed(state: MutableState<LightmeterState>) {
    Row(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Shows only the nearest standard label; the exact seconds appear in the home screen's
        // list.
        Text(
            text = formatShutterSpeed(state.value.shutterSpeed),
            modifier = Modifier
                .weight(0.5f)
                .padding(8.dp),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp,
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewShutterSpeed() {
    LightMeterTheme {
        ShutterSpeed(previewlightmeterState)
    }
}

@Composable
fun IsoSlider(state: MutableState<LightmeterState>, recalculateShutterSpeed: () -> Unit) {
    val minValue = commonIsoValues.first().toFloat()
    val maxValue = commonIsoValues.last().toFloat()
    // Places the thumb on the common ISO nearest the stored value, so after each change the thumb
    // jumps to the snapped stop.
    val defaultValue = commonIsoValues.minByOrNull {
        abs(it - state.value.iso)
    }?.toFloat() ?: minValue

    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text("ISO", modifier = Modifier.weight(0.3f))
        // steps = 7 × 10 = 70 gives 71 equal intervals of about 89.4 across 50..6400, so the first
        // step past 50 is about 139.4, which snaps to 100. Positions are linear while stops
        // double, so 50 to 200 covers under 3% of the track. remember keeps one handler until
        // minValue, state or the callback changes.
        Slider(
            value = defaultValue, onValueChange = remember(minValue, state, recalculateShutterSpeed) {
                { newValue: Float ->
                    // snap to the closest common ISO value
                    state.value = state.value.copy(iso = commonIsoValues.minByOrNull {
                        abs(it - newValue)
                    } ?: minValue.toInt())
                    // Runs after the ISO is stored, since the recalculation reads it from state.
                    recalculateShutterSpeed()
                }
            }, modifier = Modifier.weight(0.7f),
            valueRange = minValue..maxValue, steps = (commonIsoValues.size - 1) * 10
        )
    }

}

@Preview(showBackground = true)
@Composable
fun IsoSliderPreview() {
    LightMeterTheme {
        IsoSlider(previewlightmeterState, {})
    }
}

@Composable
fun ApertureSlider(state: MutableState<LightmeterState>, recalculateShutterSpeed: () -> Unit) {
    val minValue = commonApertureValues.first().toFloat()
    val maxValue = commonApertureValues.last().toFloat()
    val value = state.value.aperture.toFloat()
    // Double stops are compared against a Float, then narrowed back to Float for the slider.
    val defaultValue = commonApertureValues.minByOrNull {
        abs(it - value)
    }?.toFloat() ?: minValue
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text("Aperture", modifier = Modifier.weight(0.3f))
        // steps = 9 × 10 = 90 gives 91 intervals of about 0.233 over 0.85..22, so a drag to about
        // 2.71 snaps to f/2.8. The elvis fallback is reached only for an empty stop list.
        Slider(
            value = defaultValue, onValueChange = remember(minValue, state, recalculateShutterSpeed) {
                { newValue: Float ->
                    // snap to the closest common aperture value
                    state.value = state.value.copy(
                        aperture = commonApertureValues.minByOrNull {
                            abs(it - newValue)
                        } ?: minValue.toDouble()
                    )
                    recalculateShutterSpeed()
                }
            }, modifier = Modifier.weight(0.7f),
            valueRange = minValue..maxValue,
            steps = (commonApertureValues.size - 1) * 10
        )
    }
}

@Preview(showBackground = true)
@Composable
fun ApertureSliderPreview() {
    LightMeterTheme {
        ApertureSlider(previewlightmeterState, {})
    }
}

@Composable
fun LightmeterHomeScreen(state: MutableState<LightmeterState>, recalculateShutterSpeed: () -> Unit) {

    // The top paddings stack: 64 dp plus the 32 dp applied on all sides gives 96 dp above the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 64.dp)
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // Each read of state.value ties these rows to the state, so sensor and slider updates
            // recompose them. %.2f uses the default locale and prints an infinite shutter speed as
            // "Infinity".
            LightmeterListItem("Illuminance", "%.2f".format(state.value.illuminance), "lux")
            LightmeterListItem("ISO", "${state.value.iso}", "")
            LightmeterListItem("Aperture", "%.2f".format(state.value.aperture), "f")
            LightmeterListItem("Shutter Speed", "%.2f".format(state.value.shutterSpeed), "s")
        }
        Column(modifier = Modifier.padding(top = 64.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start) {
            ShutterSpeed(state)
        }
        Column(modifier = Modifier.padding(top = 64.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start) {
            // Both sliders get the same state and callback, so each move updates the rows and the
            // large label above.
            IsoSlider(state, recalculateShutterSpeed)
            ApertureSlider(state, recalculateShutterSpeed)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun LightmeterHomeScreenPreview() {
    LightMeterTheme {
        LightmeterHomeScreen(
            previewlightmeterState,
            {})
    }
}

/**
 * Applies the same formula as MainActivity.recalculateShutterSpeed to the global preview state.
 * The previews pass empty callbacks, so only the ComposableSingletons sliders and home screen
 * reach it.
 */
fun previewRecalculateShutterSpeed() {
    val state = previewlightmeterState.value
    previewlightmeterState.value = state.copy(
        shutterSpeed = state.aperture * state.aperture / (state.illuminance * (state.iso / 100.0))
    )
}
