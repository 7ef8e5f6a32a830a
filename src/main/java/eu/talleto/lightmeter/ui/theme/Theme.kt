/*
 * Wraps the given content in MaterialTheme with its default colors, typography and shapes.
 */
package eu.talleto.lightmeter.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun LightMeterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
