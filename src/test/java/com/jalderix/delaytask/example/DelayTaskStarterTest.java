/*
 * Runs the starter against a RabbitMQ broker on localhost under the it profile, so the names used
 * here end in it. A static cleanup removes leftovers before the context declares them. The tests
 * then check beans and queues, take a pending message off the delay queue, and wait for due tasks
 * to reach the imported Listener, which records each call as text in a queue the tests poll.
 */
package com.jalderix.delaytask.example;

import com.jalderix.delaytask.spring.boot.autoconfigure.DelayTaskSendMsgService;
import com.jalderix.delaytask.spring.boot.autoconfigure.annotation.DelayTaskRabbitListener;
import com.rabbitmq.client.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest
@ActiveProfiles("it")
@Import(DelayTaskStarterTest.Listener.class)
class DelayTaskStarterTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private DelayTaskSendMsgService sendMsgService;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private Listener listener;

    /** Queues and exchanges outlive a run: remove them, with what they hold, before the application declares them. */
    @BeforeAll
    static void deleteQueuesAndExchanges() {
        // The Spring context is not started yet in a static method, so the cleanup opens its own
        // connection factory and destroys it when done.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory("localhost");
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        // Deleting a queue drops the messages it holds, so no task from an earlier run reaches
        // this run's listeners or the receive below.
        for (String kind : List.of("delay", "dead")) {
            admin.deleteQueue(kind + ".queue.it");
            admin.deleteExchange(kind + ".exchange.it");
        }
        connectionFactory.destroy();
    }

    @Test
    void autoConfigurationDeclaresQueuesAndListensOnDeadQueue() {
        assertThat(context.getBeanNamesForType(DelayTaskSendMsgService.class)).hasSize(1);
        assertThat(context.containsBean("delayTaskMsgConsumer")).isTrue();
        assertThat(amqpAdmin.getQueueProperties("delay.queue.it")).isNotNull();
        assertThat(amqpAdmin.getQueueProperties("dead.queue.it")).containsEntry(RabbitAdmin.QUEUE_CONSUMER_COUNT, 1);
    }

    @Test
    void sendLeavesTextOnDelayQueueWithExpirationAndSkipsEmptyText() {
        // The empty text is sent first: had it reached the queue, the receive below would get it
        // instead of send task.
        sendMsgService.sendDelayMsg("", TimeUnit.MINUTES, 1);
        sendMsgService.sendDelayMsg("send task", TimeUnit.MINUTES, 1);

        // Waits up to 5000 ms and returns null if nothing comes; the message is taken well before
        // its one-minute expiration.
        Message message = rabbitTemplate.receive("delay.queue.it", 5000);
        assertThat(new String(message.getBody())).isEqualTo("send task");
        // One minute becomes milliseconds as text: 1 × 60 × 1000 = 60000.
        assertThat(message.getMessageProperties().getExpiration()).isEqualTo("60000");
    }

    @Test
    void dueTasksReachEveryPublicListenerWithParametersInOrder() throws InterruptedException {
        long start = System.currentTimeMillis();
        sendMsgService.sendDelayMsg("first", TimeUnit.SECONDS, 1);
        sendMsgService.sendDelayMsg("second", TimeUnit.SECONDS, 2);

        // Each due task records one call from each of the three public listeners that take a
        // parameter and do not throw, in no fixed order among them.
        assertThat(takeCalls(3)).containsExactlyInAnyOrder("text first", "message first", "message and channel first");
        // Measured from before the first send, so each batch arrives no earlier than its delay:
        // 1000 ms, then 2000 ms.
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(1000);
        assertThat(takeCalls(3)).containsExactlyInAnyOrder("text second", "message second", "message and channel second");
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(2000);
        assertThat(listener.calls.poll(500, TimeUnit.MILLISECONDS)).as("listener called again, or not public or parameterless").isNull();
    }

    /**
     * A call not made within five seconds comes back as null, which fails the order-free
     * comparison instead of blocking the test.
     */
    private List<String> takeCalls(int count) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            calls.add(listener.calls.poll(5, TimeUnit.SECONDS));
        }
        return calls;
    }

    public static class Listener {

        /**
         * A blocking queue, because listeners add from consumer threads while the test thread
         * polls.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @DelayTaskRabbitListener
        public void onText(String text) {
            calls.add("text " + text);
        }

        /** Public, though not only public. */
        @DelayTaskRabbitListener
        public synchronized void onMessage(Message message) {
            calls.add("message " + new String(message.getBody()));
        }

        @DelayTaskRabbitListener
        public void onMessageAndChannel(Message message, Channel channel) {
            calls.add((channel.isOpen() ? "message and channel " : "closed channel ") + new String(message.getBody()));
        }

        /** Fails: the other listeners are still called, and none again. */
        @DelayTaskRabbitListener
        public void failing(String text) {
            throw new IllegalStateException("task failed: " + text);
        }

        @DelayTaskRabbitListener
        void notPublic(String text) {
            calls.add("not public " + text);
        }

        @DelayTaskRabbitListener
        public void noParameter() {
            calls.add("no parameter");
        }
    }
}
