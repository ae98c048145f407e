/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. What kind of stream an item is; the app drops the live ones.
 */
package org.schabi.newpipe.extractor.stream;

public enum StreamType { AUDIO_STREAM, VIDEO_STREAM, LIVE_STREAM, AUDIO_LIVE_STREAM }
