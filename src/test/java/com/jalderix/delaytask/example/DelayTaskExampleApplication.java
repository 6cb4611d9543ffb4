package com.jalderix.delaytask.example;

import com.jalderix.delaytask.spring.boot.autoconfigure.DelayTaskSendMsgService;
import com.jalderix.delaytask.spring.boot.autoconfigure.annotation.DelayTaskRabbitListener;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example host application: sends its arguments as delayed tasks (first argument: the delay in seconds;
 * the rest: the texts) and prints each task's text when it is due.
 */
@SpringBootApplication
public class DelayTaskExampleApplication implements CommandLineRunner {

    @Autowired
    private DelayTaskSendMsgService sendMsgService;

    public static void main(String[] args) {
        SpringApplication.run(DelayTaskExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        // Index 0 holds the delay, so texts start at 1; with no texts nothing is sent and the
        // delay is never parsed.
        for (int i = 1; i < args.length; i++) {
            sendMsgService.sendDelayMsg(args[i], TimeUnit.SECONDS, Long.parseLong(args[0]));
        }
    }

    /**
     * Called with the text of each task once it is due.
     */
    @DelayTaskRabbitListener
    public void printTask(String text) {
        System.out.println(text);
    }
}
