package com.mivorio.dev230101.app214417;

class LocalInfoTask extends MetadataTask<String> {
    LocalInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... paths) {
        return StreamInfo.empty();
    }
}
