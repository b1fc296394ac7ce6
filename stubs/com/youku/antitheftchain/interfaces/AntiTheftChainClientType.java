package com.youku.antitheftchain.interfaces;

/**
 * Stand-in for the anti-leech SDK: who asks for a key.
 */
public enum AntiTheftChainClientType {
    Internal
}
