/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. The service type the app holds; all its work is in StreamingService.
 */
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.StreamingService;

public class YoutubeService extends StreamingService {
}
