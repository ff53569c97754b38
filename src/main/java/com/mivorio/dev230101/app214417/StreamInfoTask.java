package com.mivorio.dev230101.app214417;

class StreamInfoTask extends MetadataTask<String> {
    StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        return StreamInfo.empty();
    }
}
