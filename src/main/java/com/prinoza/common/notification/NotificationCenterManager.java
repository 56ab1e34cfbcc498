/*
 * Holds an activity's modules and registers, unregisters, resumes and updates them together.
 */
package com.prinoza.common.notification;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class NotificationCenterManager {
    private final List<NotificationCenter> modules = new ArrayList<>();

    public void addModule(NotificationCenter module) {
        modules.add(module);
    }

    public void registerModules() {
        for (NotificationCenter module : modules) {
            module.registerModule();
        }
    }

    public void unregisterModules() {
        for (NotificationCenter module : modules) {
            module.unregisterModule();
        }
    }

    public void resumeModules() {
        for (NotificationCenter module : modules) {
            module.resumeModule();
        }
    }

    /**
     * Hands the event to every module of the given class.
     */
    public void updateModule(Class<? extends NotificationCenter> moduleClass, Pair<String, String> event) {
        for (NotificationCenter module : modules) {
            if (moduleClass.isInstance(module)) {
                module.update(event);
            }
        }
    }
}
