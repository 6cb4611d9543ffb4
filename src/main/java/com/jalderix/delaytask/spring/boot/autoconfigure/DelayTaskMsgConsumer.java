/*
 * Receives each message that lands in the dead queue, named through SpEL from DelayQueueConfig,
 * and hands it with its channel to the multicaster for dispatch to annotated listener methods.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;

class DelayTaskMsgConsumer {

    private DelayTaskMsgMulticaster multicaster;

    DelayTaskMsgConsumer(DelayTaskMsgMulticaster multicaster) {
        this.multicaster = multicaster;    }

    @RabbitListener(queues = "#{delayQueueConfig.deadQueueName}")
    public void handleDelayTaskMsg(Message message, Channel channel) {
         multicaster.applyListeners(message, channel);
    }
}
