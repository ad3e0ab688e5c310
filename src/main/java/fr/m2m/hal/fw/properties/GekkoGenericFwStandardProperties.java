/*
 * Holds the values a standard firmware declares: the PA-sum and conventional amplitude ranges with
 * their reference values, the maximum signal gate count, and the pipe delay and A/B emission
 * offsets of the PA and conventional chains. load copies each entry, looked up by its
 * PropertyNames constant, into one field; the getters then only return those fields. Until load
 * has run, every getter answers zero.
 */
package fr.m2m.hal.fw.properties;

import fr.m2m.capture.properties.PropertiesHelper;

/**
 * Properties of a standard firmware: emission offsets in fw.properties, amplitude scales, signal gate count and
 * pipe delays in fw_auto_generated.properties.
 */
public class GekkoGenericFwStandardProperties extends GekkoGenericFwProperties implements IGekkoGenericFwStandardProperties
{
    /**
     * Keys of the values read by load, one constant per field below, thirteen in all.
     */
    public enum PropertyNames
    {
        PASumAmplitudeMinValue, PASumAmplitudeMaxValue, PASumAmplitudeRefValue, ConvAmplitudeMinValue, ConvAmplitudeMaxValue,
        ConvAmplitudeRefValue, SignalGateCountMax, PAPipeDelay, PAOffsetEmission_A, PAOffsetEmission_B, ConvPipeDelay,
        ConvOffsetEmission_A, ConvOffsetEmission_B
    }

    private double paSumAmplitudeMinValue;
    private double paSumAmplitudeMaxValue;
    private double paSumAmplitudeRefValue;
    private double convAmplitudeMinValue;
    private double convAmplitudeMaxValue;
    private double convAmplitudeRefValue;
    /**
     * The one integer value; every other field is a double.
     */
    private int signalGateCountMax;
    private double paPipeDelay;
    private double paOffsetEmissionA;
    private double paOffsetEmissionB;
    private double convPipeDelay;
    private double convOffsetEmissionA;
    private double convOffsetEmissionB;

    @Override
    protected void load(final PropertiesHelper properties)
    {
        // Reads all thirteen values in one pass; what a missing or malformed entry does is up to
        // PropertiesHelper.
        paSumAmplitudeMinValue = properties.getDouble(PropertyNames.PASumAmplitudeMinValue);
        paSumAmplitudeMaxValue = properties.getDouble(PropertyNames.PASumAmplitudeMaxValue);
        paSumAmplitudeRefValue = properties.getDouble(PropertyNames.PASumAmplitudeRefValue);
        convAmplitudeMinValue = properties.getDouble(PropertyNames.ConvAmplitudeMinValue);
        convAmplitudeMaxValue = properties.getDouble(PropertyNames.ConvAmplitudeMaxValue);
        convAmplitudeRefValue = properties.getDouble(PropertyNames.ConvAmplitudeRefValue);
        // The gate count is read with getInt, unlike the other entries, to match its int field.
        signalGateCountMax = properties.getInt(PropertyNames.SignalGateCountMax);
        paPipeDelay = properties.getDouble(PropertyNames.PAPipeDelay);
        paOffsetEmissionA = properties.getDouble(PropertyNames.PAOffsetEmission_A);
        paOffsetEmissionB = properties.getDouble(PropertyNames.PAOffsetEmission_B);
        convPipeDelay = properties.getDouble(PropertyNames.ConvPipeDelay);
        convOffsetEmissionA = properties.getDouble(PropertyNames.ConvOffsetEmission_A);
        convOffsetEmissionB = properties.getDouble(PropertyNames.ConvOffsetEmission_B);
    }

    /**
     * These getters return the cached values unchanged, so reading them never touches the property
     * files.
     */
    @Override
    public double getPASumAmplitudeMinValue()
    {
        return paSumAmplitudeMinValue;
    }

    @Override
    public double getPASumAmplitudeMaxValue()
    {
        return paSumAmplitudeMaxValue;
    }

    @Override
    public double getPASumAmplitudeRefValue()
    {
        return paSumAmplitudeRefValue;
    }

    @Override
    public double getConvAmplitudeMinValue()
    {
        return convAmplitudeMinValue;
    }

    @Override
    public double getConvAmplitudeMaxValue()
    {
        return convAmplitudeMaxValue;
    }

    @Override
    public double getConvAmplitudeRefValue()
    {
        return convAmplitudeRefValue;
    }

    @Override
    public int getSignalGateCountMax()
    {
        return signalGateCountMax;
    }

    @Override
    public double getPAPipeDelay()
    {
        return paPipeDelay;
    }

    @Override
    public double getPAOffsetEmission_A()
    {
        return paOffsetEmissionA;
    }

    @Override
    public double getPAOffsetEmission_B()
    {
        return paOffsetEmissionB;
    }

    @Override
    public double getConvPipeDelay()
    {
        return convPipeDelay;
    }

    @Override
    public double getConvOffsetEmission_A()
    {
        return convOffsetEmissionA;
    }

    @Override
    public double getConvOffsetEmission_B()
    {
        return convOffsetEmissionB;
    }
}
