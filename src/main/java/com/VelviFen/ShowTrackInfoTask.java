/*
 * Shows the track-info dialog for an AudioItem using only the item's own title and description,
 * with no fetched metadata. It clears the owner's info task and pending item, blanks the artist,
 * album, year and shoutcast fields, resets the scroll position, and only then swaps dialog 3 for
 * dialog 2, so the fields are filled when that dialog is shown.
 */
package com.VelviFen;

final class ShowTrackInfoTask implements Runnable {

                            final Audio273940 owner;
                                        final AudioItem item;

                                        ShowTrackInfoTask(Audio273940 owner, AudioItem item) {
                                            this.owner = owner;
                                            this.item = item;
                                        }

                                        @Override
                                        public final void run() {
                                            this.owner.removeDialog(3);
                                            this.owner.infoTask = null;

                                            this.owner.pendingItem = null;

                                            this.owner.trackInfoTitle = item.title;

                                            this.owner.trackInfoArtist = "";
                                            this.owner.trackInfoAlbum = "";
                                            this.owner.trackInfoYear = "";
                                            this.owner.trackInfoShoutcast = "";
                                            this.owner.trackInfoDescription = item.description;

                                            // Reset to the top so the new text does not open at
                                            // the previous item's scroll offset.
                                            this.owner.trackInfoScrollY = 0;
                                            this.owner.showingTrackInfo = true;

                                            this.owner.showDialog(2);
                                        }
                                    }
