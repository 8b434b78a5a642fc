/*
 * Downloader listener bound to one owner and AudioItem: stream info is forwarded to the owner's
 * showTrackInfo together with that item, and an error may record the failing url on the owner.
 */
package com.VelviFen;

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
                                    // The item is kept from construction because the callback
                                    // supplies only the stream info.
                                    this.owner.showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public final void onError(String url,
                                        int code) {
                                    // Only codes -3 and -1 keep the url. Any other code
                                    // leaves owner.lastInfoHtml unchanged.
                                    switch (code) {
                                        case -3:
                                        case -1:
                                            this.owner.lastInfoHtml = url;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
