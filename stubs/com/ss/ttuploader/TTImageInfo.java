// Stand-in for the uploader's per-file result: the stored key, or an error code.
package com.ss.ttuploader;

public class TTImageInfo {
    public String mImageToskey;
    public int mErrcode;

    @Override
    public String toString() {
        return "TTImageInfo{key=" + mImageToskey + ", errcode=" + mErrcode + "}";
    }
}
