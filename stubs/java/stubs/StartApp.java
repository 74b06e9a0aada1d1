// The start command's runner (mvn test -Dtest=StartApp): brings up the dash-cam and legal-info
// stand-ins, launches the app's launcher activity under Robolectric, the app's host, follows the
// screens it opens and prints each one with the text it shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long QUIET_MS = 8000;

    @Test
    public void start() throws Exception {
        File root = new File("target/start");
        copyIfEmpty(Path.of("src/main/assets/html"), new File(root, "legal-info").toPath());
        DashCamStub camera = new DashCamStub(new File(root, "dashcam"));
        LegalInfoStub legal = new LegalInfoStub(new File(root, "legal-info"));
        camera.start();
        legal.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = open(launch);
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() - last < QUIET_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    Robolectric.buildIntentService(serviceClass(service), service).create().handleIntent();
                }
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = open(next);
                    last = System.currentTimeMillis();
                }
            }
            System.out.println("The app waits on " + screen.getClass().getSimpleName() + ".");
        } finally {
            legal.stop();
            camera.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.IntentService> serviceClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends android.app.IntentService>) Class.forName(intent.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /** Prints the visible texts of a view tree, and the text of a page a WebView loaded. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            var page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                String text = page.data.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]*>", " ")
                        .replaceAll("\\s+", " ").trim();
                System.out.println("   page: " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void copyIfEmpty(Path from, Path to) throws IOException {
        if (Files.isDirectory(to) && Files.list(to).findAny().isPresent()) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
