package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.util.List;

/**
 * Settings made of salvoes, a trigger and coders.
 */
public interface IFullSettingsDataGeneric extends IFullSettingsData
{
    List<ISalvoBase> getSalvoes();

    ITrigger getTrigger();

    /** @return the coders, or null */
    ICoder getCoder();

    /** @return the coder simulation, or null */
    ICoderSimu getCoderSimu();

    /** @return the transducer calibrations, or null */
    List<ITransducerCalibration> getTransducerCalibrations();

    boolean isSaturationDetectionEnabled();

    boolean isAlwaysRxModeEnabled();
}
