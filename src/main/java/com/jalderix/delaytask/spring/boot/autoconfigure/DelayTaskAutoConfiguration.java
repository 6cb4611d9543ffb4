/*
 * Wires the delayed-task beans after Spring Boot's Rabbit auto-configuration, and only when a
 * RabbitTemplate bean exists, importing DelayQueueConfig for the queues and names. The
 * post-processor collects annotated listener methods into the multicaster. The consumer forwards
 * dead-queue messages to that multicaster, and the send service publishes to the delay exchange.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure;

import com.jalderix.delaytask.spring.boot.autoconfigure.annotation.DelayTaskRabbitListenerAnnotationBeanPostProcessor;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@AutoConfigureAfter(RabbitAutoConfiguration.class)
@ConditionalOnBean(RabbitTemplate.class)
@Import({DelayQueueConfig.class})
public class DelayTaskAutoConfiguration {


    @Bean
    DelayTaskRabbitListenerAnnotationBeanPostProcessor delayTaskRabbitListenerAnnotationProcessor()  {
        return new  DelayTaskRabbitListenerAnnotationBeanPostProcessor();
    }

    @Bean
    public DelayTaskMsgMulticaster delayTaskMsgMulticaster() {
        return new DelayTaskMsgMulticaster();
    }

    @Bean
    public DelayTaskSendMsgService delayTaskSendMsgService(DelayQueueConfig queueConfig, RabbitTemplate rabbitTemplate) {
        return new DelayTaskSendMsgService(queueConfig, rabbitTemplate);
    }

    @Bean
    public DelayTaskMsgConsumer delayTaskMsgConsumer() {
        // Calling the @Bean method inside this proxied @Configuration class returns the
        // container's singleton, the same multicaster the post-processor fills.
        return new DelayTaskMsgConsumer(delayTaskMsgMulticaster());
    }
}
