// Stand-in for the SDK framework's service marker interface (the host program provides the real one).
package com.bytedance.ttgame.framework.module.spi;

public interface IService {
}
