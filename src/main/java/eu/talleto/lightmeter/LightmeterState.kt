/*
 * Mutable snapshot of one meter reading: lux, f-number, ISO and computed exposure seconds.
 */
package eu.talleto.lightmeter

data class LightmeterState (
    var illuminance: Double,
    var aperture: Double,
    var iso: Int,
    var shutterSpeed: Double,
)
