/*
 * Finds beans with @DelayTaskRabbitListener methods and registers them with the multicaster. As
 * each bean finishes initializing, its class (unwrapped from any AOP proxy) is scanned once and
 * cached, with TypeMetadata.EMPTY for classes without qualifying methods. Once every singleton
 * exists, afterSingletonsInstantiated attaches the bean to each non-empty entry, hands the list to
 * the multicaster and clears the cache.
 */
package com.jalderix.delaytask.spring.boot.autoconfigure.annotation;

import com.jalderix.delaytask.spring.boot.autoconfigure.DelayTaskMsgMulticaster;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

public class DelayTaskRabbitListenerAnnotationBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware, SmartInitializingSingleton {

    /**
     * Keyed by class rather than bean, so several beans of one class share a single entry.
     */
    private final ConcurrentMap<Class<?>, TypeMetadata> typeCache =
            new ConcurrentHashMap<>();

    private BeanFactory beanFactory;

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        // Scanning the target class instead of a proxy class finds the annotations declared on the
        // user's methods.
        Class<?> targetClass = AopUtils.getTargetClass(bean);
        TypeMetadata metadata = this.typeCache.get(targetClass);
        if (metadata == null) {
            metadata = buildMetadata (targetClass);
            // putIfAbsent keeps the first entry if another thread cached the same class in the
            // meantime.
            this.typeCache.putIfAbsent(targetClass, metadata);
        }
        return bean;
    }

    @Override
    public void afterSingletonsInstantiated() {
        DelayTaskMsgMulticaster multicaster = beanFactory.getBean(DelayTaskMsgMulticaster.class);
        List<TypeMetadata> actuallyListeners = new ArrayList<>();
        for (Class<?> targetClass : this.typeCache.keySet()) {
            TypeMetadata metadata = this.typeCache.get(targetClass);
            // EMPTY is a shared sentinel, so an identity comparison is enough.
            if(metadata != TypeMetadata.EMPTY) {
                // A lookup by type needs exactly one bean assignable to this class.
                metadata.setTargetBean(beanFactory.getBean(targetClass));
                actuallyListeners.add(metadata);
            }
        }
        multicaster.registListeners(actuallyListeners);
        // The cache only serves startup, so it is emptied once the listeners are handed over.
        this.typeCache.clear();
    }

    private TypeMetadata buildMetadata(Class<?> targetClass) {
        List<ListenerDelayTaskMethod> methods = new ArrayList<>();
        // Walks the class and its superclasses, skipping bridge and synthetic methods.
        ReflectionUtils.doWithMethods(targetClass, method -> {
            ListenerDelayTaskMethod listenMethod = findTargetListenerMethod(method);
            if (listenMethod != null) {
                methods.add(listenMethod);
            }
        }, ReflectionUtils.USER_DECLARED_METHODS);

        if (CollectionUtils.isEmpty(methods)) {
            return TypeMetadata.EMPTY;
        }
        return new TypeMetadata(methods.toArray(new ListenerDelayTaskMethod[methods.size()]), targetClass);
    }

    private ListenerDelayTaskMethod findTargetListenerMethod(Method method) {
        // findAnnotation also searches overridden methods in interfaces and superclasses, so an
        // annotation on an interface method counts.
        DelayTaskRabbitListener ann = AnnotationUtils.findAnnotation(method, DelayTaskRabbitListener.class);
        if (ann == null) {
            return null;
        }

        // Zero-parameter methods are skipped; those with three or more pass here, but
        // TypeMetadata.run invokes only one- and two-parameter methods.
        if (method.getParameterCount() < 1) {
            return null;
        }
        if (!Modifier.isPublic(method.getModifiers())) {
            return null;
        }
        return new ListenerDelayTaskMethod(method, ann);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory =beanFactory;
    }

    /**
     * Pairs a qualifying method with its annotation, though TypeMetadata reads only the method.
     */
    static class ListenerDelayTaskMethod {
        final Method method;
        final DelayTaskRabbitListener annotation;

        ListenerDelayTaskMethod(Method method, DelayTaskRabbitListener annotation) {
            this.method = method;
            this.annotation = annotation;
        }

        public Method getMethod() {
            return method;
        }

        public DelayTaskRabbitListener getAnnotation() {
            return annotation;
        }
    }
}
