package com.pelviza.dimensions.enterprise.runner;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.server.StandInServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app under Robolectric as Android would, opens MainActivity with
 * Cordova, then plays the script named by the "script" system property, one command a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private MainActivity activity;
    private CordovaWebView webView;
    /** Values set by commands ($SERVER, $CLIENT_ID...), substituted into later lines. */
    private final Map<String, String> vars = new HashMap<>();
    private final Map<String, StandInServer> servers = new HashMap<>();

    @Test
    public void run() throws Exception {
        start();
        String script = System.getProperty("script");
        List<String> lines = Files.readAllLines(Paths.get(script));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            line = substitute(line);
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            command(words);
            settle(500);
        }
    }

    /** Starts the process the way Android does: providers, then the launcher activity. */
    private void start() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.adp.dimensions.enterprise.lifecycle-process");
        WFDimensions app = WFDimensions.getInstance();
        System.out.println("started: " + app.getClass().getSimpleName()
                + " (DEVICE_ROOTED=" + DatabaseManager.getInstance().getStringOrEmpty("DEVICE_ROOTED") + ")");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        System.out.println("started: MainActivity, page " + webView.getUrl());
        for (PluginEntry entry : webView.getPluginManager().getPluginEntries()) {
            CordovaPlugin plugin = webView.getPluginManager().getPlugin(entry.service);
            System.out.println("plugin: " + entry.service + " -> " + plugin.getClass().getName());
        }
        settle(500);
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "plugin":
                plugin(words[1], words[2], words.length > 3 ? words[3] : "[]");
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            case "server":
                StandInServer server = new StandInServer();
                String url = server.start();
                servers.put(url, server);
                set(words.length > 1 ? words[1] : "SERVER", url);
                break;
            case "register":
                JSONObject client = servers.get(words[1]).register(words[2], words[3].split("\\s+")[0],
                        words[3].contains(" ") ? Integer.parseInt(words[3].split("\\s+")[1]) : 3600);
                set("CLIENT_ID", client.getString("clientId"));
                set("CLIENT_SECRET", client.getString("clientSecret"));
                set("APP_KEY", client.getString("appKey"));
                break;
            case "websession":
                set("CSRF", WebPage.signIn(words[1], words[2], servers.get(words[1]).password(words[2])));
                break;
            case "weblogout":
                WebPage.signOut(words[1]);
                break;
            case "oidccode":
                set("OIDC_CODE", servers.get(words[1]).issueOidcCode(words[2], words[3]));
                break;
            case "serverstate":
                System.out.println(servers.get(words[1]).state().toString(2));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    private void set(String name, String value) {
        vars.put(name, value);
        System.out.println("$" + name + " = " + value);
    }

    private String substitute(String line) {
        Matcher m = Pattern.compile("\\$([A-Z_0-9]+)").matcher(line);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(vars.getOrDefault(m.group(1), m.group())));
        }
        return m.appendTail(out).toString();
    }

    /** Calls the plug-in as Cordova's bridge does, printing each result its callback receives. */
    private void plugin(String feature, String action, String args) {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        if (args.startsWith("'") && args.endsWith("'")) {
            args = new JSONArray().put(args.substring(1, args.length() - 1)).toString();
        }
        CallbackContext callback = new CallbackContext(feature + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("result: status=" + PluginResult.StatusMessages[result.getStatus()]
                        + " message=" + result.getMessage() + " keep=" + result.getKeepCallback());
            }
        };
        try {
            if (!plugin.execute(action, args, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (Exception e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, String.valueOf(e)));
        }
    }

    /** Lets the main looper and the app's threads run for the given time. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
