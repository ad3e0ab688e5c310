/*
 * Whole-acquisition settings for a generator, held in public fields: salvoes, trigger, coders,
 * coder simulation, calibrations and three mode flags. An instance is either built empty and then
 * filled by callers, or copied from another IFullSettingsDataGeneric. The getters return the
 * stored references.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

public class FullSettingsDataGeneric implements IFullSettingsDataGeneric
{
    /**
     * The list reference never changes after construction, so callers add or remove salvoes in
     * place.
     */
    public final List<ISalvoBase> salvoes;
    public ITrigger trigger;
    public ICoder coder;
    public ICoderSimu coderSimu;
    public List<ITransducerCalibration> transducerCalibrations;
    public boolean calibrationModeEnabled;
    public boolean saturationDetectionEnabled;
    public boolean alwaysRxModeEnabled;

    /**
     * Starts with empty salvo and calibration lists; trigger, coder and coderSimu stay null until
     * set.
     */
    public FullSettingsDataGeneric()
    {
        this.salvoes = new ArrayList<ISalvoBase>();
        this.transducerCalibrations = new ArrayList<ITransducerCalibration>();
    }

    /**
     * Copy of data, with its own list of salvoes.
     */
    public FullSettingsDataGeneric(final IFullSettingsDataGeneric data)
    {
        // A new ArrayList, so adding or removing salvoes on the copy leaves the source's list
        // alone, while the salvo objects themselves are shared. A null salvo list from the source
        // throws NullPointerException.
        this.salvoes = new ArrayList<ISalvoBase>(data.getSalvoes());
        this.trigger = data.getTrigger();
        this.coder = data.getCoder();
        this.coderSimu = data.getCoderSimu();
        // The calibration list is shared, not copied, and may be null, so edits to it show in both
        // objects.
        this.transducerCalibrations = data.getTransducerCalibrations();
        this.calibrationModeEnabled = data.isCalibrationModeEnabled();
        this.saturationDetectionEnabled = data.isSaturationDetectionEnabled();
        this.alwaysRxModeEnabled = data.isAlwaysRxModeEnabled();
    }

    @Override
    public List<ISalvoBase> getSalvoes()
    {
        return salvoes;
    }

    @Override
    public ITrigger getTrigger()
    {
        return trigger;
    }

    @Override
    public ICoder getCoder()
    {
        return coder;
    }

    @Override
    public ICoderSimu getCoderSimu()
    {
        return coderSimu;
    }

    @Override
    public List<ITransducerCalibration> getTransducerCalibrations()
    {
        return transducerCalibrations;
    }

    @Override
    public boolean isCalibrationModeEnabled()
    {
        return calibrationModeEnabled;
    }

    @Override
    public boolean isSaturationDetectionEnabled()
    {
        return saturationDetectionEnabled;
    }

    @Override
    public boolean isAlwaysRxModeEnabled()
    {
        return alwaysRxModeEnabled;
    }
}
