/*
 * Names the one player type the code has, STREAM.
 */
package com.VelviFen;

public enum PlayerType { STREAM }
