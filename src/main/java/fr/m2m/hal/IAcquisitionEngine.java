package fr.m2m.hal;

public interface IAcquisitionEngine {

    /** Acquisition event coming from outside (the coder pause input). */
    enum EAcquisitionEvent {
        NoEvent, PauseEvent, ResumeEvent
    }
}
