package com.VelviFen;

import android.content.res.AssetFileDescriptor;

final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    AssetInfoTask(TrackInfoListener listener) {}

    // supertype obligations
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) { return null; }
}
