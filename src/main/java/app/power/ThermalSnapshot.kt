/*
 * The thermal pressure word and power-save flag a plan's CPU statistics carry.
 */
package app.power

data class ThermalSnapshot(val thermalPressure: String?, val powerSave: Boolean?)
