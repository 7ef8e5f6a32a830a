/*
 * Drives MainActivity under Robolectric through its Compose test rule. The tests feed fake
 * light-sensor events and move sliders through semantics actions, then check the illuminance, ISO,
 * aperture and shutter-speed texts. MainActivityTest registers a light sensor before the activity
 * launches, NoLightSensorTest launches with none, and PreviewTest replaces the activity's content
 * with preview composables. The helpers shows and move are used across the classes.
 */
package eu.talleto.lightmeter

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

/**
 * Sliders are found as nodes that expose the SetProgress action, so any other node with that
 * action would also be counted.
 */
private val isSlider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

/**
 * A text may appear on several nodes, and only the first match has to exist.
 */
private fun AndroidComposeTestRule<*, *>.shows(vararg texts: String) =
    texts.forEach { onAllNodesWithText(it).onFirst().assertExists() }

/** Moves the index-th slider on screen (0 is ISO, 1 is aperture) to the given value. */
private fun AndroidComposeTestRule<*, *>.move(index: Int, value: Float) =
    onAllNodes(isSlider)[index].performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

/** MainActivity as Robolectric launches it, on a device with a light sensor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MainActivityTest {
    private val sensorManager =
        ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(SensorManager::class.java)!!
    private val lightSensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_LIGHT).build()

    /**
     * Order 0 runs before the compose rule at order 1 launches the activity, so the sensor is
     * registered before MainActivity starts.
     */
    @get:Rule(order = 0)
    val lightSensorPresent = object : ExternalResource() {
        override fun before() = shadowOf(sensorManager).addSensor(lightSensor)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Delivers one SensorEvent with the given values to the registered listeners on the UI thread,
     * where the activity's state can change.
     */
    private fun read(vararg values: Float) = compose.runOnUiThread {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(lightSensor, values).build())
    }

    @Test
    fun homeScreenOpens() {
        // These are the defaults before any reading: 0 lux, ISO 100 and f/2.8, with the shutter
        // speed shown as 1/125 s.
        compose.shows("Illuminance", "0.00", "lux", "ISO", "100", "Aperture", "2.80", "f", "Shutter Speed", "0.01", "s", "1/125 s")
        compose.onAllNodes(isSlider).assertCountEquals(2)
    }

    @Test
    fun lightReadingsUpdateIlluminanceAndShutterSpeed() {
        // Quadrupling lux from 100 to 400 shortens the shown speed fourfold, from 1/15 s to 1/60
        // s.
        read(100f)
        compose.shows("100.00", "1/15 s")
        read(400f)
        compose.shows("400.00", "1/60 s")
        // Only values[0] is lux; zero padding after it is not a reading.
        read(100f, 0f, 0f)
        compose.shows("100.00", "1/15 s")
    }

    @Test
    fun apertureSliderSnapsAndRecomputes() {
        read(100f)
        // 5.5 snaps to the 5.60 stop, and at 100 lux the speed lengthens to 1/4 s.
        compose.move(1, 5.5f)
        compose.shows("5.60", "1/4 s")
    }

    @Test
    fun isoSliderSnapsAndRecomputesWithFractionalIsoFactor() {
        read(100f)
        // 410 snaps to ISO 400, which gives the same 1/60 s as 400 lux at ISO 100. ISO 50 then
        // roughly doubles the 1/15 s seen at ISO 100, which shows as 1/8 s.
        compose.move(0, 410f)
        compose.shows("400", "1/60 s")
        compose.move(0, 50f)
        compose.shows("50", "1/8 s")
    }
}

@RunWith(RobolectricTestRunner::class)
class NoLightSensorTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * No sensor is added here, yet the activity must still start and show its defaults.
     */
    @Test
    fun opensWithoutLightSensor() = compose.shows("0.00", "1/125 s")
}

/** Preview content set into the activity, standing in for the IDE's preview pane. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class PreviewTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is read when the test instance is built, before any test changes it.
     */
    private val sharedState = previewlightmeterState.value

    /** Replaces the home screen that MainActivity set. */
    private fun setContent(content: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent(content = content) }

    @After
    fun restoreSharedState() {
        // Puts back the preview state, since homeScreenPreviewRecomputesSharedState moves the ISO
        // slider that writes to it.
        previewlightmeterState.value = sharedState
    }

    @Test
    fun shutterSpeedTieShowsShorterSpeed() {
        // The last value, 45.0, lies midway between the 30 s and 60 s stops, and the shorter one
        // is expected.
        setContent { ShutterSpeed(mutableStateOf(LightmeterState(0.0, 2.8, 100, 45.0))) }
        compose.onNodeWithText("30 s").assertExists()
    }

    @Test
    fun homeScreenPreviewRecomputesSharedState() {
        // Runs the home-screen preview from ComposableSingletons, which works on
        // previewlightmeterState.
        setContent { ComposableSingletons.homeScreen() }
        compose.shows("1/125 s")
        compose.move(0, 410f)
        // 0 lux: the recomputed shutter speed is infinite, nearest to the longest standard speed.
        compose.shows("400", "Infinity", "60 s")
    }

    @Test
    fun everyPreviewRenders() {
        setContent {
            Column {
                LightmeterListItemPreview()
                PreviewShutterSpeed()
                IsoSliderPreview()
                ApertureSliderPreview()
                ComposableSingletons.listItem()
                ComposableSingletons.shutterSpeed()
                ComposableSingletons.isoSlider()
                ComposableSingletons.apertureSlider()
                LightmeterHomeScreenPreview()
            }
        }
        compose.shows("100", "1234", "1.80")
        // Three of the nine previews show 1/125 s, and six sliders render in total.
        compose.onAllNodesWithText("1/125 s").assertCountEquals(3)
        compose.onAllNodes(isSlider).assertCountEquals(6)
    }
}
