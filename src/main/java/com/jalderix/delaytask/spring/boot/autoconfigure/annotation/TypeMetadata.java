/*
 * Holds the qualifying methods and bean instance for one listener class, and calls each method
 * when a dead-queue message arrives. The post-processor builds it from class and methods, then
 * sets the target bean later, so run relies on that step having finished.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure.annotation;

import com.rabbitmq.client.Channel;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.amqp.core.Message;
import org.springframework.util.ReflectionUtils;

public class TypeMetadata {
    private static final Log logger = LogFactory.getLog(TypeMetadata.class);
    /**
     * A shared sentinel with no methods and no class, meaning nothing to register, compared by
     * identity.
     */
    static TypeMetadata EMPTY = new TypeMetadata();
    private Class<?> targetClass;
    private Object targetBean;
    DelayTaskRabbitListenerAnnotationBeanPostProcessor.ListenerDelayTaskMethod[] listenerMethods;

    private TypeMetadata() {
        this(new DelayTaskRabbitListenerAnnotationBeanPostProcessor.ListenerDelayTaskMethod[0], null);
    }

    TypeMetadata(DelayTaskRabbitListenerAnnotationBeanPostProcessor.ListenerDelayTaskMethod[] methods, Class<?> targetClass) {
        this.listenerMethods = methods;
        this.targetClass = targetClass;
    }

    public void run(Message message, Channel channel) {
        Stream.of(listenerMethods).forEach(listenerMethod -> {
            Method method = listenerMethod.getMethod();
            try {
                // Dispatch depends only on parameter count: one parameter gets the body or the
                // Message, two get Message and Channel in that order, and other counts are
                // skipped.
                if(method.getParameterCount() == 1) {
                    invokeOneParameterMethod(method, message);
                }else if(method.getParameterCount() == 2) {
                    ReflectionUtils.invokeMethod(method, targetBean, new Object[]{message, channel});
                }
            } catch (RuntimeException ex) {
                logger.error("Delay task listener " + method + " failed", ex);
            }
        });
    }

    private void invokeOneParameterMethod(Method method, Message message) {
        Parameter methodParam = method.getParameters()[0];
        // Only an exact String parameter gets the decoded body; any other type receives the
        // Message, and an incompatible type fails at invocation and is logged.
        if (methodParam.getType().equals(String.class)){
            // Decodes with the platform default charset.
            String messageContent = new String(message.getBody());
            ReflectionUtils.invokeMethod(method, targetBean, new Object[]{messageContent});
        }else {
            ReflectionUtils.invokeMethod(method, targetBean, new Object[]{message});
        }
    }

    public void setTargetClass(final Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    public void setTargetBean(final Object targetBean) {
        this.targetBean = targetBean;
    }

    public void setListenerMethods(final DelayTaskRabbitListenerAnnotationBeanPostProcessor.ListenerDelayTaskMethod[] listenerMethods) {
        this.listenerMethods = listenerMethods;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public Object getTargetBean() {
        return targetBean;
    }

    public DelayTaskRabbitListenerAnnotationBeanPostProcessor.ListenerDelayTaskMethod[] getListenerMethods() {
        return listenerMethods;
    }
}
