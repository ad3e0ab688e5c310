/*
 * Lists the platform families, each paired with its emulated variant.
 */
package fr.m2m.hal.platform;

public enum EnumPlatform {
    GEKKO, GEKKO_EMU, MANTIS, MANTIS_EMU, SALAMANDER, SALAMANDER_EMU
}
