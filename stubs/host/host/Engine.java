/*
 * The engine's part of a run: the engine stand-in answers the Java side but never calls into it, so
 * a run calls the Java side's methods as the engine does. A method is static, or it is called on the
 * object the engine holds for it: the activity for CYIActivity's methods, else the object an earlier
 * "new" made of that class (the engine constructs bridges, web views and platform views itself).
 * Methods and constructors are picked by name and by the number of words given; each word is read
 * as its parameter's type (string, int, long, float or boolean; "null" for no object; the simple
 * name of a class the engine made an object of passes that object), a Context parameter gets the
 * activity as the engine passes it, and a last string parameter takes the rest of the line.
 */
package host;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

class Engine {
    private static final String[] PACKAGES = {"tv.milevex.youiengine.", "tv.milevex.youiengine.platform.",
            "tv.milevex.youiengine.network.", "tv.milevex.youiengine.player."};

    private final Map<Class<?>, Object> made = new HashMap<>();

    /** "new <Class> [args]" makes and keeps an object; "<Class> <method> [args]" calls a method. */
    void call(Activity activity, String className, String rest) throws Exception {
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (className.equals("new")) {
            Class<?> type = type(words[0]);
            for (Executable constructor : type.getDeclaredConstructors()) {
                Object[] args = arguments(constructor, words, 1, activity);
                if (args != null) {
                    made.put(type, invoke(constructor, null, args));
                    return;
                }
            }
            throw new IllegalArgumentException("no constructor of " + type.getSimpleName() + " takes " + (words.length - 1) + " words");
        }
        Class<?> type = type(className);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Object[] args = words.length > 0 && method.getName().equals(words[0]) ? arguments(method, words, 1, activity) : null;
                if (args != null) {
                    Object result = invoke(method, Modifier.isStatic(method.getModifiers()) ? null : target(type, activity), args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("= " + describe(result));
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no method " + (words.length > 0 ? words[0] : "") + " of " + type.getSimpleName()
                + " takes " + Math.max(0, words.length - 1) + " words");
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String prefix : PACKAGES) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private Object target(Class<?> type, Activity activity) {
        if (type.isInstance(activity)) {
            return activity;
        }
        Object object = made.get(type);
        if (object == null) {
            throw new IllegalStateException("no " + type.getSimpleName() + " yet: make one with engine new " + type.getSimpleName());
        }
        return object;
    }

    /** The words from "from" on, read as the parameters' types; null when they do not fit. */
    private Object[] arguments(Executable executable, String[] words, int from, Activity activity) {
        Class<?>[] types = executable.getParameterTypes();
        List<Integer> given = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            if (!Context.class.isAssignableFrom(types[i])) {
                given.add(i);
            }
        }
        int count = words.length - from;
        boolean restInLast = !given.isEmpty() && types[given.get(given.size() - 1)] == String.class;
        if (count != given.size() && !(restInLast && count > given.size())) {
            return null;
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (Context.class.isAssignableFrom(types[i])) {
                if (!types[i].isInstance(activity)) {
                    return null;
                }
                args[i] = activity;
            }
        }
        for (int k = 0; k < given.size(); k++) {
            boolean last = k == given.size() - 1;
            String word = last && count > given.size()
                    ? String.join(" ", Arrays.copyOfRange(words, from + k, words.length)) : words[from + k];
            args[given.get(k)] = value(types[given.get(k)], word);
        }
        return args;
    }

    private Object value(Class<?> type, String word) {
        if (type == int.class || type == Integer.class) {
            return (int) (long) Long.decode(word);
        } else if (type == long.class || type == Long.class) {
            return Long.decode(word);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(word);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!word.equals("true") && !word.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + word);
            }
            return Boolean.parseBoolean(word);
        } else if (type == String.class || type == Object.class || type == CharSequence.class) {
            return word.equals("null") ? null : word;
        } else if (type == String[].class && word.startsWith("[") && word.endsWith("]")) {
            return word.length() == 2 ? new String[0] : word.substring(1, word.length() - 1).split(",");
        } else if (type == byte[].class) {
            return word.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } else if (made.containsKey(type) && word.equals(type.getSimpleName())) {
            return made.get(type);
        }
        throw new IllegalArgumentException("a run cannot pass a " + type.getSimpleName());
    }

    private static Object invoke(Executable executable, Object target, Object[] args) throws Exception {
        executable.setAccessible(true);
        try {
            return executable instanceof Method ? ((Method) executable).invoke(target, args)
                    : ((Constructor<?>) executable).newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Arrays element by element; an object without its own toString by its public fields. */
    static String describe(Object value) throws Exception {
        if (value == null) {
            return "null";
        }
        if (value.getClass().isArray()) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(describe(Array.get(value, i)));
            }
            return items.toString();
        }
        if (value.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
            StringJoiner fields = new StringJoiner(", ", "{", "}");
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field.getName() + "=" + describe(field.get(value)));
                }
            }
            return fields.toString();
        }
        return String.valueOf(value);
    }
}
