package fr.m2m.hal.fw;

/**
 * Firmware categories; TFM_HR is the TFM firmware with 16-bit samples.
 */
public enum EnumFirmwareCategory
{
    STANDARD,
    TFM,
    TFM_HR,
    ATFM
}
