package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsGain extends IPartialSettingsGeneratorData
{
    int getSalvoIdx();

    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    /** @return one gain per timeslot of the salvo, or null */
    double[] getBeamBalancingGain();
}
