/*
 * Kinds of player, read back by name from the preferences; STREAM is the only one.
 */
package com.brameto.lagufiveminutesoffline;

public enum PlayerType
{
  STREAM
}
