package com.galderia;

/**
 * How a screen plays its tracks.
 */
public enum PlayerType
{
  STREAM
}
