/*
 * Keeps a list of observer registrations and delivers each posted notification to the ones
 * matching its name and sender. Adding, removing and collecting matches all lock on the list
 * itself. An observer added without a method name is called through NotificationObserver, and any
 * other by reflection on its public method that takes one Notification. A failing observer goes to
 * the exception handler when one is set; otherwise its exception leaves postNotification and the
 * observers after it are skipped.
 */
package com.ixdaria.notification;

import com.janoside.exception.ExceptionHandler;
import com.janoside.exception.ExceptionHandlerAware;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Delivers each notification synchronously on the posting thread, to its observers in the order
 * they were added. Safe to share between threads; observers run outside the lock, so they may
 * add or remove observers and post again.
 */
public class SequentialNotifyingNotificationCenter implements NotificationCenter, ExceptionHandlerAware {

    private static class Registration {
        final Object observer;
        final String methodName;
        final String notificationName;
        final Object sender;

        Registration(Object observer, String methodName, String notificationName, Object sender) {
            this.observer = observer;
            this.methodName = methodName;
            this.notificationName = notificationName;
            this.sender = sender;
        }

        boolean matches(String name, Object postingSender) {
            // The sender is compared by identity, not equals, so an equal but distinct object does
            // not match; a null posted name matches only registrations whose name is null.
            return (notificationName == null || notificationName.equals(name)) && (sender == null || sender == postingSender);
        }
    }

    /**
     * Duplicates are kept, so an observer added twice is called twice for each matching post.
     */
    private final List<Registration> registrations = new ArrayList<>();
    private ExceptionHandler exceptionHandler;

    @Override
    public void addObserver(Object observer, String methodName, String notificationName) {
        addObserver(observer, methodName, notificationName, null);
    }

    @Override
    public void addObserver(Object observer, String methodName, String notificationName, Object sender) {
        synchronized (registrations) {
            registrations.add(new Registration(observer, methodName, notificationName, sender));
        }
    }

    @Override
    public void addObserver(NotificationObserver observer, String notificationName) {
        // The null method name is what makes deliver call notificationPosted instead of using
        // reflection.
        addObserver(observer, null, notificationName, null);
    }

    @Override
    public void postNotification(String notificationName, Map<String, Object> userData) {
        postNotification(notificationName, null, userData);
    }

    @Override
    public void postNotification(String notificationName, Object sender, Map<String, Object> userData) {
        Notification notification = new Notification(notificationName, sender, userData);
        List<Registration> matching = new ArrayList<>();

        // Only the matches are copied under the lock; observers added during delivery miss this
        // post, and ones removed meanwhile are still called.
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.matches(notificationName, sender)) {
                    matching.add(registration);
                }
            }
        }

        for (Registration registration : matching) {
            deliver(registration, notification);
        }
    }

    private void deliver(Registration registration, Notification notification) {
        try {
            if (registration.methodName == null) {
                ((NotificationObserver) registration.observer).notificationPosted(notification);
            } else {
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is exactly Notification; otherwise NoSuchMethodException goes to the
                // catch below.
                Method method = registration.observer.getClass().getMethod(registration.methodName, Notification.class);
                // Needed when the public method is on a non-public class, such as an anonymous
                // one, where invoke would otherwise throw IllegalAccessException.
                method.setAccessible(true);
                method.invoke(registration.observer, notification);
            }
        } catch (Throwable t) {
            // invoke wraps what the observer threw, and unwrapping passes on the observer's own
            // exception.
            Throwable cause = (t instanceof InvocationTargetException) ? t.getCause() : t;

            if (exceptionHandler == null) {
                // Rethrowing here ends the loop in postNotification, so observers after this one
                // get nothing for this post.
                throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
            }

            exceptionHandler.handleException(cause);
        }
    }

    @Override
    public void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    @Override
    public void removeObserver(Object observer, String notificationName) {
        removeObserver(observer, notificationName, null);
    }

    @Override
    public void removeObserver(Object observer, String notificationName, Object sender) {
        synchronized (registrations) {
            // Matches the observer by identity; a null name or sender argument removes
            // registrations of any name or sender, while a non-null name leaves registrations
            // whose name is null in place.
            registrations.removeIf(registration -> registration.observer == observer
                    && (notificationName == null || Objects.equals(notificationName, registration.notificationName))
                    && (sender == null || sender == registration.sender));
        }
    }

    @Override
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
