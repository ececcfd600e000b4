/*
 * Stand-in for webMethods Integration Server: the server's class loader, here one over the JVM's class path.
 */
package com.wm.app.b2b.server;

public class ServerClassLoader extends ClassLoader {

    private static final ServerClassLoader CURRENT = new ServerClassLoader();

    private ServerClassLoader() {
        super(ClassLoader.getSystemClassLoader());
    }

    public static ClassLoader getCurrent() {
        return CURRENT;
    }

    public static Class<?> locateClass(String className) throws ClassNotFoundException {
        return CURRENT.loadClass(className);
    }
}
