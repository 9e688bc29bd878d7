package com.lorvivel.ratatouille.channels;

/**
 * The recognizer's input channels; the name is passed to the native side as the channel key.
 */
public enum RatatouilleChannelName {
    ActivityRecognition,
    Location,
    Charger,
    Router,
    VisibleAccessPoints,
    MobileSteps,
    Satellites,
    Bluetooth
}
