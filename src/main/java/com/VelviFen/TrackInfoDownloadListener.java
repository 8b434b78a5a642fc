package com.VelviFen;

/**
 * Download callbacks for one track, forwarded to the owning Audio273940.
 */
final class TrackInfoDownloadListener implements Downloader.Listener {

    final Audio273940 owner;
                                final AudioItem item;

                                TrackInfoDownloadListener(Audio273940 owner,
                                        AudioItem item) {
                                    this.owner = owner;
                                    this.item = item;
                                }

                                @Override
                                public final void onStreamInfo(StreamInfo streamInfo) {
                                    this.owner.showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public final void onError(String html,
                                        int status) {
                                    // Only statuses -3 and -1 keep the html. Any other status
                                    // leaves owner.lastInfoHtml unchanged.
                                    switch (status) {
                                        case -3:
                                        case -1:
                                            this.owner.lastInfoHtml = html;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
