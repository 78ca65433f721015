package com.mellelia.jackpot;

/**
 * The default class whose static lifecycle hooks JackpotActivity calls. It declares none, so
 * invokeMethod passes over it.
 */
public class JackpotActivityCallback {
    private JackpotActivityCallback() {
    }
}
