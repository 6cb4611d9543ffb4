/*
 * Declares the RabbitMQ setup for delayed tasks: a durable delay exchange and queue, plus a
 * durable dead exchange and queue joined by a fixed routing key. The delay queue carries
 * dead-letter arguments. When a message's expiration runs out there, the broker republishes it to
 * the dead exchange, and it ends up in the dead queue that DelayTaskMsgConsumer reads. Every name
 * ends with the active profile, so "dev" gives delay.queue.dev and dead.queue.dev, and each
 * profile sharing a broker gets its own queues.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure;

import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ObjectUtils;

/**
 * The explicit bean name is what the listener's SpEL expression
 * "#{delayQueueConfig.deadQueueName}" looks up.
 */
@Configuration("delayQueueConfig")
public class DelayQueueConfig {

    private static final String DEAD_ROUTING_KEY = "delayTaskDeadRouteKey";

    private String delayRoutingKey = "delayTaskRouteKey";

    private String activeProfile;

    /**
     * Only the first active profile is used, and with none active the suffix is "default".
     */
    public DelayQueueConfig(ConfigurableEnvironment environment) {
        String[] activeProfiles = environment.getActiveProfiles();
        if(ObjectUtils.isEmpty(activeProfiles)) {
            activeProfile = "default";
        }else {
            activeProfile = activeProfiles[0];
        }
    }

    @Bean
    public Exchange delayExchange() {
        return new DirectExchange(getDelayExchangeName(),true, false);
    }

    /**
     * Names are rebuilt from activeProfile on every call, so the declared beans and the sender
     * each use whatever value it holds when they ask.
     */
    public String getDelayQueueName() {
        return "delay.queue." + activeProfile;
    }

    public String getDelayExchangeName() {
        return "delay.exchange." + activeProfile;
    }

    @Bean
    public Queue delayQueue() {
        Map<String, Object> args = new HashMap<>();
        args.put("x-dead-letter-exchange", getDeadExchangeName());
        // This must equal the key used by deadBinding, or expired messages reach the dead exchange
        // but match no queue.
        args.put("x-dead-letter-routing-key", DEAD_ROUTING_KEY);
        return new Queue(getDelayQueueName(), true, false, false, args);
    }

    @Bean
    public Binding delayBinding() {
        return new Binding(getDelayQueueName(), Binding.DestinationType.QUEUE, getDelayExchangeName(), delayRoutingKey, null);
    }

    @Bean
    public Exchange deadExchange() {
        return new DirectExchange(getDeadExchangeName(), true, false);
    }

    @Bean
    public Queue deadQueue() {
        return new Queue(getDeadQueueName(), true, false, false, null);
    }

    @Bean
    public Binding deadBinding() {
        return new Binding(getDeadQueueName(), Binding.DestinationType.QUEUE, getDeadExchangeName(), DEAD_ROUTING_KEY, null);
    }

    private String getDeadExchangeName() {
        return "dead.exchange." + activeProfile;
    }

     public String getDeadQueueName() {
        return "dead.queue." + activeProfile;
    }

    public void setDelayRoutingKey(String delayRoutingKey) {
        this.delayRoutingKey = delayRoutingKey;
    }

    public void setActiveProfile(String activeProfile) {
        this.activeProfile = activeProfile;
    }

    public String getDelayRoutingKey() {
        return delayRoutingKey;
    }

    public String getActiveProfile() {
        return activeProfile;
    }
}
