package fr.m2m.hal.fw.tools;

/**
 * Tools of a firmware, given by the platform for the selected firmware.
 */
public interface IHALFirmwareTools
{
}
