/*
 * Runs a scripted driver for two web-view modules inside Robolectric. main passes the script path
 * to the Run test through a system property and turns the JUnit result into the exit status. Run
 * sets up a test activity with two shadow cameras and a UZWebView that receives the shared
 * features map. A reader thread then queues the trimmed script lines while the test thread polls
 * them and applies feature lines, waits or module method calls. Between steps it advances the main
 * looper by the real time that has passed, so posted callbacks run roughly when they would on a
 * device. Each module is created on its first call and reused afterwards, so later calls see the
 * state earlier calls left behind.
 */
package examples;

import android.app.Activity;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The engine's part. Lines of the file (stdin for "-"): Module.method {json}, wait ms, feature Module.param=value. */
public class EngineExample {
    public static void main(String[] args) {
        // The path travels as a system property because JUnitCore creates Run itself and passes it
        // no arguments; with no argument, "-" selects standard input.
        System.setProperty("engine.calls", args.length > 0 ? args[0] : "-");
        // Any test failure, including an exception thrown out of run, makes the exit status 1.
        System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Module name to parameter to value, filled by feature lines; the web view gets this map
         * object at construction and entries are added to it later as lines arrive.
         */
        private final Map<String, Map<String, String>> features = new HashMap<>();
        /**
         * One module instance per module name, created by reflection on its first call.
         */
        private final Map<String, UZModule> modules = new HashMap<>();
        private UZWebView webView;
        /**
         * Time of the last idle, so each idle advances the looper by exactly the time elapsed
         * since the previous one.
         */
        private long last = System.nanoTime();

        @Test
        public void run() throws Exception {
            // Sends Android log output from the shadows and the modules to standard output.
            ShadowLog.stream = System.out;
            // A phone's cameras: back (0) and front (1)
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            ShadowCamera.addCameraInfo(1, front);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The activity's content view is given as the parent view group of the web view.
            webView = new UZWebView(activity, (ViewGroup) activity.findViewById(android.R.id.content), features);
            String calls = System.getProperty("engine.calls");
            // Reading happens on a separate thread, so a blocking read on standard input never
            // stops the test thread from driving the looper.
            final BufferedReader in = new BufferedReader(new InputStreamReader(
                    "-".equals(calls) ? System.in : new FileInputStream(calls), "UTF-8"));
            final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (String l; (l = in.readLine()) != null; ) {
                            // Lines are trimmed so leading spaces do not defeat the prefix checks
                            // below.
                            lines.put(l.trim());
                        }
                        // End-of-input sentinel; a script line that is exactly "#eof" also ends
                        // the loop.
                        lines.put("#eof");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }).start();
            // The poll waits at most 10 ms and returns null on timeout, and the update clause
            // idle() runs after every pass, including continue, so the looper advances about every
            // 10 ms even when no line arrives.
            for (String line; !"#eof".equals(line = lines.poll(10, TimeUnit.MILLISECONDS)); idle()) {
                // A null here means the poll timed out; blank lines and lines starting with # are
                // skipped.
                if (line == null || line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (line.startsWith("feature ")) {
                    // The split stops at three parts, so the value may contain dots or '=';
                    // "feature RTCP2P.server=a.b=c" gives RTCP2P, server and a.b=c.
                    String[] f = line.substring(8).split("[.=]", 3);
                    if (!features.containsKey(f[0])) {
                        features.put(f[0], new HashMap<String, String>());
                    }
                    features.get(f[0]).put(f[1], f[2]);
                } else if (line.startsWith("wait ")) {
                    // For example "wait 250" keeps driving the looper for 250 ms of wall time.
                    idleFor(Long.parseLong(line.substring(5)));
                } else {
                    call(line);
                }
            }
            // After the script ends, pending callbacks get 1.5 s more to run.
            idleFor(1500);
        }

        private void call(String line) throws Exception {
            // The first space-separated token, for example "RTCP2P.init".
            String call = line.split(" ", 2)[0];
            // A token without a dot makes substring throw here, outside the try, which fails the
            // run.
            String module = call.substring(0, call.indexOf('.'));
            // Without a JSON part args is null; a part that is not valid JSON throws outside the
            // try and fails the run.
            JSONObject args = call.equals(line) ? null : new JSONObject(line.substring(call.length()));
            // An event listener's lines carry the event's name: RTCP2P.addEventListener:connected
            UZModuleContext context = new UZModuleContext(args != null && args.has("name")
                    ? call + ":" + args.getString("name") : call, args, webView.context);
            try {
                if (!modules.containsKey(module)) {
                    // "RTCCore" maps to its own class and every other module name maps to the
                    // RTCP2P class; each is built through its UZWebView constructor.
                    modules.put(module, (UZModule) Class.forName("RTCCore".equals(module)
                            ? "apicloud.live.rtc.com.rtccore.RTCCore" : "com.norravo.live.apicloud.rtcp2p.RTCP2P")
                            .getConstructor(UZWebView.class).newInstance(webView));
                }
                UZModule m = modules.get(module);
                // "RTCP2P.init" invokes jsmethod_init(UZModuleContext) on the cached instance.
                m.getClass().getMethod("jsmethod_" + call.substring(module.length() + 1), UZModuleContext.class)
                        .invoke(m, context);
            } catch (Exception e) {
                // Reflection wraps exceptions thrown by the module method in
                // InvocationTargetException, so the cause holds the module's own exception.
                Throwable t = e.getCause() == null ? e : e.getCause();
                // Failures are reported through the call's error callback instead of failing the
                // test, so the script keeps running.
                context.error(null, new JSONObject().put("description", t.toString()), false);
            }
        }

        private void idleFor(long ms) throws InterruptedException {
            // Sleeps in 10 ms steps and idles after each one, so the looper keeps pace with wall
            // time during the wait.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; idle()) {
                Thread.sleep(10);
            }
        }

        private void idle() {
            long now = System.nanoTime();
            // Runs the main looper's tasks that fall due within the elapsed time.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS);
            last = now;
        }
    }
}
