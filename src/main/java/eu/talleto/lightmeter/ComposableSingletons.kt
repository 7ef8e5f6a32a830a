/*
 * Holds composable lambdas that render each screen piece against the shared
 * previewlightmeterState. The slider and home-screen entries wire their change callbacks to
 * previewRecalculateShutterSpeed, so moving a slider rewrites that global state and its shutter
 * speed.
 */
package eu.talleto.lightmeter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

object ComposableSingletons {
    val listItem: @Composable () -> Unit = { LightmeterListItem("Illuminance", "1234", "lux") }

    /**
     * Resolves to the ShutterSpeed composable, not the class constructor, because the argument is
     * a MutableState.
     */
    val shutterSpeed: @Composable () -> Unit = { ShutterSpeed(
        previewlightmeterState,

        ) }

    val isoSlider: @Composable () -> Unit = {
        val mockLightmeterState = remember { previewlightmeterState }
        IsoSlider(
            mockLightmeterState,
            recalculateShutterSpeed = { previewRecalculateShutterSpeed() },
        )
    }

    val apertureSlider: @Composable () -> Unit = {
        val mockLightmeterState = remember { previewlightmeterState }
        ApertureSlider(
            mockLightmeterState,
            recalculateShutterSpeed = { previewRecalculateShutterSpeed() },
        )
    }

    val homeScreen: @Composable () -> Unit = {
        val mockLightmeterState = remember { previewlightmeterState }

        LightmeterHomeScreen(
            mockLightmeterState
        ) { previewRecalculateShutterSpeed() }
    }
}
