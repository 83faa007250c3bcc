// Stand-in for Capacitor's PushNotificationsPlugin (its served build cannot take this project's
// tasks.PendingTask): c hands the token, or the error, to the plugin's listeners.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import tasks.PendingTask;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
    public static void c(PushNotificationsPlugin plugin, PendingTask<Object> task) {
        JSObject data = new JSObject();
        if (!task.isSuccessful()) {
            data.put("error", task.getException().getLocalizedMessage());
            plugin.notifyListeners("registrationError", data, true);
            return;
        }
        data.put("value", task.getResult());
        plugin.notifyListeners("registration", data, true);
    }
}
