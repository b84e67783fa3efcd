/*
 * Declares an empty abstract class that has no members and only serves as a base.
 */
package com.selronix.player.playback;

public abstract class PlaybackSession {}
