/*
 * Caches one object per requested class in a static map, locking on that map. initApplication must
 * run before get so that created objects receive the application context. register maps an
 * interface to a class and drops any cached object for it, so the next get builds the new one.
 */
package net.duohuo.core.ioc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance per class. An interface resolves to the implementation that the app
 * registered; a class is made with its (Context) constructor if it has one, else with its
 * no-argument one.
 */
public class Ioc {
    private static Context applicationContext;
    private static final Map<Class<?>, Class<?>> implementations = new HashMap<>();
    private static final Map<Class<?>, Object> instances = new HashMap<>();

    public static void initApplication(Context context) {
        synchronized (instances) {
            applicationContext = context.getApplicationContext();
            // Clearing drops objects made with an earlier context.
            instances.clear();
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static <T> void register(Class<T> type, Class<? extends T> implementation) {
        synchronized (instances) {
            implementations.put(type, implementation);
            instances.remove(type);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> type) {
        synchronized (instances) {
            Object instance = instances.get(type);
            if (instance == null) {
                // An unregistered type is built as itself, so an interface with no registration
                // has no constructor and ends in the IllegalStateException from create.
                Class<?> implementation = implementations.containsKey(type) ? implementations.get(type) : type;
                instance = create(implementation);
                // Cached under the requested type, not the implementation, so get(IDialog.class)
                // and get(DialogImpl.class) give two separate objects.
                instances.put(type, instance);
            }
            return (T) instance;
        }
    }

    private static Object create(Class<?> type) {
        try {
            // Only a missing Context constructor falls through to the no-argument one; any other
            // reflection failure, including one thrown inside the Context constructor, becomes an
            // IllegalStateException.
            try {
                return type.getConstructor(Context.class).newInstance(applicationContext);
            } catch (NoSuchMethodException e) {
                return type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Ioc can't make " + type.getName(), e);
        }
    }
}
