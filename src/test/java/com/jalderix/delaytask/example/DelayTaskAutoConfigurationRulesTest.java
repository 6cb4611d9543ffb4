/*
 * Checks two rules of the delay-task auto-configuration on contexts that only enable
 * auto-configuration: without Rabbit's auto-configuration the context still starts but holds no
 * send service, and with no active profile the dead queue's name ends in default and has one
 * consumer.
 */
package com.jalderix.delaytask.example;

import com.jalderix.delaytask.spring.boot.autoconfigure.DelayTaskSendMsgService;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class DelayTaskAutoConfigurationRulesTest {

    private final ApplicationContextRunner contextRunner = new ApplicationContextRunner()
            .withUserConfiguration(AutoConfiguredApplication.class);

    @Test
    void backsOffWithoutRabbitTemplate() {
        contextRunner.withPropertyValues("spring.autoconfigure.exclude=" + RabbitAutoConfiguration.class.getName())
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(DelayTaskSendMsgService.class));
    }

    @Test
    void namesEndInDefaultWithoutActiveProfile() {
        // Without the queue the properties are null and the assertion fails, so this checks both
        // that it was declared and that one consumer listens.
        contextRunner.run(context -> assertThat(context.getBean(AmqpAdmin.class).getQueueProperties("dead.queue.default"))
                .containsEntry(RabbitAdmin.QUEUE_CONSUMER_COUNT, 1));
    }

    @EnableAutoConfiguration
    static class AutoConfiguredApplication {
    }
}
