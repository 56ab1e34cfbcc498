/*
 * The host's part of a run: Robolectric stands in for the Android device. Given a script, it starts
 * the program whose manifest and resources are on the class path (its Application and launcher
 * activity, through create, start and resume, with a surface for the engine view), then performs
 * the script's lines in order and prints what the app does: the engine stand-in's lines, each
 * activity or service the app starts, each job it schedules and the media session's state.
 *
 * Script lines ('#' starts a comment):
 *   js <event> [payload]        JavaScript sends an event, delivered as the engine does
 *   resume                      the activity is paused and resumed
 *   media <play|pause|stop|next|previous|seek MS>   the system's media controller acts
 *   talkback <on|off>           the TalkBack setting changes
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.RuntimeEnvironment;

import com.prinoza.common.RNSendPlatformMessageImpl;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYITextureView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SystemMediaSessions.class)
public class Start {
    private static final String SCRIPT = "host.script";
    private static final Duration FRAME = Duration.ofMillis(20);

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: stubs/start <androidtv|firetv> <script>");
            System.exit(2);
        }
        System.setProperty(SCRIPT, args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application application;
    private ActivityController<? extends Activity> controller;
    private final Map<Integer, JobInfo> jobsSeen = new HashMap<>();
    private String sessionSeen = "";

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(SCRIPT)));
        // Background work (AsyncTask) runs as it is started, so a run reads its results in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames come only as the clock advances; the engine's frame loop would otherwise never idle.
        ShadowChoreographer.setPaused(true);
        application = RuntimeEnvironment.getApplication();
        launch();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                perform(words);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            settle();
        }
    }

    /** Starts the launcher activity the manifest declares, as the TV's launcher does. */
    private void launch() throws Exception {
        // The device grants what the manifest asks for when the app is installed.
        String[] permissions = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(application).grantPermissions(permissions);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(application.getPackageName());
        ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
        System.out.println("launch " + info.activityInfo.name);
        controller = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
        CYIActivity activity = (CYIActivity) controller.get();
        activity.getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 1920, 1080);
        settle();
    }

    private void perform(String[] words) {
        Activity activity = controller.get();
        switch (words[0]) {
            case "js":
                new RNSendPlatformMessageImpl((CYIActivity) activity)
                        .send(words[1], words.length > 2 ? words[2] : "");
                break;
            case "resume":
                controller.pause().resume();
                break;
            case "media":
                SystemMediaSessions.command(words[1], words.length > 2 ? Long.parseLong(words[2]) : 0);
                break;
            case "talkback":
                shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE))
                        .setTouchExplorationEnabled("on".equals(words[1]));
                break;
            default:
                System.out.println("unknown line: " + words[0]);
        }
    }

    /** Lets the app finish what the last line started, then prints what it did. */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            // One frame passes, so the view tree's traversal lifts its barrier from the main queue.
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            CYITextureView.processEngineQueue(() -> { });
        }
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            started.add(0, "start activity: " + intent);
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            started.add(0, "start service: " + intent);
        }
        started.forEach(System.out::println);
        for (JobInfo job : application.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (!job.equals(jobsSeen.put(job.getId(), job))) {
                System.out.println("schedule job: id=" + job.getId() + " service=" + job.getService().getClassName()
                        + (job.isPeriodic() ? " every " + job.getIntervalMillis() + " ms" : ""));
            }
        }
        printSession();
    }

    private void printSession() {
        String now = SystemMediaSessions.describe();
        if (!now.equals(sessionSeen)) {
            System.out.println("media session: " + now);
            sessionSeen = now;
        }
    }
}
