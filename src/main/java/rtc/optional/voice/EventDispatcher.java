/*
 * Gives the process one EventBus, reached only through static register, unregister and post. The
 * bus is built with throwSubscriberException(true), so an exception thrown by a subscriber while
 * handling a posted event is raised as an EventBusException instead of only being logged.
 */
package rtc.optional.voice;

import org.greenrobot.eventbus.EventBus;

/**
 * 事件发送工具类
 */
public class EventDispatcher {

    private static final String TAG = "EventDispatcher";

    private static final EventBus bus =
            EventBus.builder()
                    .throwSubscriberException(true)
                    .build();

    private EventDispatcher() {}

    /**
     * 注册
     *
     * @param subscriber 订阅者
     */
    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    /**
     * 解注册
     *
     * @param subscriber 订阅者
     */
    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * 发送消息
     * @param event 事件
     */
    public static void post(Object event) {
        bus.post(event);
    }
}
