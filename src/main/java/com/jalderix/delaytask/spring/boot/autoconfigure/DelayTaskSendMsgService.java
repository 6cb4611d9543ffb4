/*
 * Publishes a string as a delayed task. The message gets a per-message expiration and goes to the
 * delay exchange, then waits in the delay queue until the broker dead-letters it to the dead
 * queue.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure;

import java.util.concurrent.TimeUnit;

import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.util.StringUtils;

public class DelayTaskSendMsgService {

    private DelayQueueConfig queueConfig;
    private RabbitTemplate rabbitTemplate;

    public DelayTaskSendMsgService(DelayQueueConfig queueConfig, RabbitTemplate rabbitTemplate) {
        this.queueConfig = queueConfig;
        this.rabbitTemplate = rabbitTemplate;
    }

    public void sendDelayMsg(String msgContent, TimeUnit ttlUnit, long ttl) {
        // Null or empty content is ignored and nothing is sent.
        if (StringUtils.isEmpty(msgContent)) {
            return;
        }
        // For example, TimeUnit.SECONDS with ttl 30 gives "30000", since the AMQP expiration is a
        // string of milliseconds.
        String msgTimeToLive = String.valueOf(ttlUnit.toMillis(ttl)); //入队到消费的总时长(ms)
        MessagePostProcessor msgPostProcessor = message -> {
            MessageProperties messageProperties = message.getMessageProperties();
            messageProperties.setExpiration(msgTimeToLive);
            return message;
        };
        rabbitTemplate.convertAndSend(queueConfig.getDelayExchangeName(), queueConfig.getDelayRoutingKey(), msgContent, msgPostProcessor);
    }
}
