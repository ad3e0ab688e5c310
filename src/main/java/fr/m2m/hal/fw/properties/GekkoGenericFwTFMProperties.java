package fr.m2m.hal.fw.properties;

import fr.m2m.capture.properties.PropertiesHelper;

import java.io.File;

/**
 * Properties of a TFM firmware: the reception pipe delay in fw_auto_generated.properties.
 */
public class GekkoGenericFwTFMProperties extends GekkoGenericFwProperties implements IGekkoGenericFwTFMProperties
{
    private double pipeDelay;

    /** Loads fw.properties and fw_auto_generated.properties of fwDirectory. */
    public GekkoGenericFwTFMProperties(final File fwDirectory)
    {
        load(new File(fwDirectory, "fw.properties"), new File(fwDirectory, "fw_auto_generated.properties"));
    }

    @Override
    protected void load(final PropertiesHelper properties)
    {
        pipeDelay = properties.getDouble("PipeDelay");
    }

    @Override
    public double getPipeDelay()
    {
        return pipeDelay;
    }
}
