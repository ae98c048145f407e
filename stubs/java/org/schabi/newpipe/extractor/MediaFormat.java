/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Audio container formats the app tells apart.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat { M4A, WEBMA, WEBMA_OPUS, OPUS }
