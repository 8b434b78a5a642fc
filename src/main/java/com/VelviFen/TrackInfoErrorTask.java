/*
 * Dismisses dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string;
 * unlike ShowTrackInfoTask, it leaves infoTask, pendingItem and the track-info fields as they are.
 */
package com.VelviFen;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

                                    final Audio273940 owner;

                                    TrackInfoErrorTask(Audio273940 owner) {
                                        this.owner = owner;
                                    }

                                    @Override
                                    public final void run() {
                                        this.owner.removeDialog(3);
                                        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                }
