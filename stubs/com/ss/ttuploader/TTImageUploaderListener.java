// Stand-in for the uploader's listener: type 3 = one file stored, 4 = one file failed, 0 = all done.
package com.ss.ttuploader;

public interface TTImageUploaderListener {
    void onNotify(int type, long param, TTImageInfo info);
}
