package com.mivorio.dev540217.app737912;

/**
 * How the player gets its audio. The intents carry it as its ordinal in the PLAYER_TYPE extra:
 * 0 is STREAM.
 */
public enum PlayerType { STREAM }
