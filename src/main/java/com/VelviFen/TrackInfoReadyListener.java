/*
 * Fills the owner's track-info fields from a fetched TrackInfo and shows the dialog. It mirrors
 * ShowTrackInfoTask, except that artist, album and year come from the TrackInfo; a null TrackInfo
 * leaves them empty, so the dialog still opens with the item's title and description.
 */
package com.VelviFen;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio273940 owner;
                                final AudioItem item;

                                TrackInfoReadyListener(Audio273940 owner,
                                        AudioItem item) {
                                    this.owner = owner;
                                    this.item = item;
                                }

                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    this.owner.removeDialog(3);
                                    this.owner.infoTask = null;

                                    this.owner.trackInfoTitle = item.title;
                                    // A null result is treated as no metadata rather than as an
                                    // error, so the dialog is still shown.
                                    if (trackInfo != null) {
                                        this.owner.trackInfoArtist = trackInfo.artist;
                                        this.owner.trackInfoAlbum = trackInfo.album;
                                        this.owner.trackInfoYear = trackInfo.year;
                                    } else {
                                        this.owner.trackInfoArtist = "";
                                        this.owner.trackInfoAlbum = "";
                                        this.owner.trackInfoYear = "";
                                    }

                                    this.owner.trackInfoShoutcast = "";
                                    this.owner.trackInfoDescription = item.description;

                                    this.owner.trackInfoScrollY = 0;
                                    this.owner.showingTrackInfo = true;

                                    this.owner.pendingItem = null;

                                    // All fields are assigned first, so showing dialog 2 here
                                    // presents this item's values rather than the previous item's.
                                    this.owner.showDialog(2);
                                }
                            }
