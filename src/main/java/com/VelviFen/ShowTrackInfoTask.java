package com.VelviFen;

/**
 * Shows track info from the item alone. Title and description come from the item, and every other
 * field is blanked.
 */
final class ShowTrackInfoTask implements Runnable {

                            final Audio273940 owner;
                                        final AudioItem item;

                                        ShowTrackInfoTask(Audio273940 owner, AudioItem item) {
                                            this.owner = owner;
                                            this.item = item;
                                        }

                                        @Override
                                        public final void run() {
                                            // Dialog 3 is removed before dialog 2 is shown, the
                                            // same order TrackInfoReadyListener uses.
                                            this.owner.removeDialog(3);
                                            Audio273940.access$5300(this.owner);

                                            Audio273940.access$5500(this.owner);

                                            this.owner.trackInfoTitle = item.title;

                                            this.owner.trackInfoArtist = "";
                                            this.owner.trackInfoAlbum = "";
                                            this.owner.trackInfoYear = "";
                                            this.owner.trackInfoShoutcast = "";
                                            this.owner.trackInfoDescription = item.description;

                                            Audio273940.access$5100(this.owner);
                                            this.owner.showingTrackInfo = true;

                                            this.owner.showDialog(2);
                                        }
                                    }
