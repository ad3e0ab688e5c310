package fr.m2m.hal.platform;

/** Connection to a remote platform. */
public interface IPlatformConnection {
}
