package com.mivorio.dev230101.app214417;

import android.content.res.AssetFileDescriptor;

class TrackInfoTask extends MetadataTask<AssetFileDescriptor> {
    TrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        return StreamInfo.empty();
    }
}
