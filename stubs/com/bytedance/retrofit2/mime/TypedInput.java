// Stand-in for the framework HTTP client's raw body type (the bytes of a @Streaming answer).
package com.bytedance.retrofit2.mime;

import java.io.IOException;
import java.io.InputStream;

public interface TypedInput {
    InputStream in() throws IOException;
}
