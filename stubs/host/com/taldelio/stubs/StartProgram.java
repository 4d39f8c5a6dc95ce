// Stand-in for a device that starts the app: the README's start command runs this under Robolectric.
// It starts the stand-in backend, points the app's domain setting at it, launches the launcher activity,
// then runs the steps given in -Dsteps="step; step; ..." and prints the screen after each:
//   register EMAIL PASSWORD | login EMAIL PASSWORD | click ID | tap TEXT | type ID TEXT | drawer ITEM | back | wait MS
package com.taldelio.stubs;

import com.taldelio.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Steps are split on semicolons, so no step's text can contain one. An unknown step is printed and
 * skipped, yet the consent, service run and screen print still follow it, as they follow every
 * step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class, qualifiers = "w360dp-h1280dp")
public class StartProgram {

    @Test
    public void run() throws Exception {
        AppDriver.pointAppAtBackend();
        ProxyCoreStub.install(RuntimeEnvironment.getApplication().getApplicationInfo());
        System.out.println("stand-in backend on http://127.0.0.1:" + AppDriver.backend().port());
        AppDriver app = new AppDriver().launch(MainActivity.class);
        System.out.print(app.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "register":
                    app.signUp(words[1], words[2]);
                    break;
                case "login":
                    app.signIn(words[1], words[2]);
                    break;
                case "click":
                    app.click(words[1]);
                    break;
                case "tap":
                    app.tap(step.trim().substring(words[0].length()).trim());
                    break;
                case "type":
                    app.type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "drawer":
                    app.drawer(words[1]);
                    break;
                case "back":
                    app.current().onBackPressed();
                    app.settle(300);
                    break;
                case "wait":
                    app.waitFor(Long.parseLong(words[1]));
                    break;
                default:
                    System.out.println("unknown step: " + words[0]);
            }
            // The system's part: the VPN consent answered yes, and the services started run.
            app.allowVpn().runStartedServices();
            app.settle(500);
            System.out.print(app.describe());
        }
    }
}
