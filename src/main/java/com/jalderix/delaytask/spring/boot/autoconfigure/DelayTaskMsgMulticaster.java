/*
 * Holds the registered listener list and passes each incoming message to every entry in list
 * order.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure;

import com.rabbitmq.client.Channel;
import com.jalderix.delaytask.spring.boot.autoconfigure.annotation.TypeMetadata;

import java.util.List;

import org.springframework.amqp.core.Message;
import org.springframework.util.CollectionUtils;

public class DelayTaskMsgMulticaster {

    private List<TypeMetadata> listeners;

    /**
     * Replaces the whole list, which the post-processor does after all singletons exist.
     */
    public void registListeners(List<TypeMetadata> listenerList) {
        listeners = listenerList;
    }

    public void applyListeners(Message message, Channel channel) {
        // Before registration the list is null, so messages arriving then are dropped without
        // error.
        if (!CollectionUtils.isEmpty(listeners)) {
            listeners.stream().forEach(listener -> listener.run(message, channel));
        }
    }
}
