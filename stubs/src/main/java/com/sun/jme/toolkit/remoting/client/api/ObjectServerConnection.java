/*
 * Stand-in for the toolkit's remoting client, which can't be had. It does the work in-process:
 * objects are registered under names, and found and called by name.
 */
package com.sun.jme.toolkit.remoting.client.api;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectServerConnection {

    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

    public void registerObject(String name, Object object) {
        objects.put(name, object);
    }

    /**
     * @throws IllegalArgumentException if no object is registered under the name
     * @throws ClassCastException if the object is not of the type
     */
    public <T> T findObject(Class<T> type, String name) {
        Object object = objects.get(name);
        if (object == null) {
            throw new IllegalArgumentException("No object registered as " + name);
        }
        return type.cast(object);
    }

    /**
     * Hands the callback to the named object by calling its add method; the remove method is the
     * one that takes it back.
     *
     * @throws IllegalArgumentException if no object is registered under the name
     * @throws NoSuchMethodException if the object has no public add method taking the type
     */
    public <T> void registerCallback(String objectName, Class<T> type, T callback, String addMethod,
            String removeMethod) throws ReflectiveOperationException {
        Object object = findObject(Object.class, objectName);
        Method add = object.getClass().getMethod(addMethod, type);
        add.invoke(object, callback);
    }
}
