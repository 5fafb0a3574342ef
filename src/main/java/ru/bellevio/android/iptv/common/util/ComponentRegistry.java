package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class helps to manage objects, assigned statically to fragments.
 *
 */
public final class ComponentRegistry
{
    /**
     * Keyed first by the registered class and then by the activity or fragment class; access is
     * guarded by synchronizing on this map.
     */
    private static final Map<Class<?>, Map<Class<?>, Object>> registry = new HashMap<>();

    /**
     * Look up for object assigned to fragment/activity with hostClass on given context.
     *
     * @param context Context on which object should be looked for. Usually it is one of composite context from getContext().
     * @param sourceClass Class of activity or fragment for which object is assigned.
     * @param clazz Class of object you are looking for, must be registered already.
     * @return Registered object or context itself.
     */
    public static Object find(Context context, Class<?> sourceClass, Class<?> clazz)
    {
        // Falls back to the context when nothing is registered, so callers can treat the context
        // itself as the implementation.
        synchronized (registry)
        {
            Map<Class<?>, Object> map = registry.get(clazz);

            if (map == null)
                return context;

            Object object = map.get(sourceClass);
            return object == null ? context : object;
        }
    }

    /**
     * Find appropriate object for current fragment, but assigned with it's host activity or parent fragment.
     */
    public static Object findForFragment(Fragment fragment, Class<?> clazz)
    {
        Fragment parentFragment = fragment.getParentFragment();
        Class<?> clz = parentFragment != null ? parentFragment.getClass() : null;
        // A top-level fragment uses its activity's class; this throws if the fragment is not
        // attached to an activity.
        if (clz == null)
            clz = fragment.getActivity().getClass();

        return find(fragment.getContext(), clz, clazz);
    }

    /**
     * Register object, assigned to activity.
     * DO NOT FORGET TO UNREGISTER object!
     */
    public static void register(Activity activity, Class<?> ancestor, Object object)
    {
        synchronized (registry)
        {
            Map<Class<?>, Object> map = registry.get(ancestor);
            if (map == null)
            {
                map = new HashMap<>();
                registry.put(ancestor, map);
            }

            // Only one object is kept per activity class and registered class, and a later
            // registration replaces the earlier one.
            map.put(activity.getClass(), object);
        }
    }

    /**
     * Register object, assigned to fragment.
     * DO NOT FORGET TO UNREGISTER object!
     */
    public static void register(Fragment fragment, Class<?> ancestor, Object object)
    {
        synchronized (registry)
        {
            Map<Class<?>, Object> map = registry.get(ancestor);
            if (map == null)
            {
                map = new HashMap<>();
                registry.put(ancestor, map);
            }

            map.put(fragment.getClass(), object);
        }
    }

    public static void unregister(Activity activity, Object object)
    {
        removeFromAll(activity.getClass(), object);
    }

    public static void unregister(Fragment fragment, Object object)
    {
        removeFromAll(fragment.getClass(), object);
    }

    /**
     * Remove object registered for the given source class under every registered class.
     */
    private static void removeFromAll(Class<?> source, Object object)
    {
        synchronized (registry)
        {
            for (Map<Class<?>, Object> map : registry.values())
            {
                for (Iterator<Map.Entry<Class<?>, Object>> i = map.entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry<Class<?>, Object> entry = i.next();
                    // Identity comparison: the entry is removed only if it still holds this exact
                    // object, so a newer replacement registration survives.
                    if (entry.getKey().equals(source) && entry.getValue() == object)
                    {
                        i.remove();
                    }
                }
            }
        }
    }
}
