/*
 * Stand-in for a phone: runs a class of the app's examples or screens on Robolectric's Android,
 * the way a device would run the app. The class has Robolectric's runner and @Test methods, each a
 * thing to do on the device.
 *
 * Start: bin/run CLASS [args...] (args reach the class as the system property host.args)
 */
package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Host {
    public static void main(String[] args) throws ClassNotFoundException {
        StringBuilder rest = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            rest.append(i > 1 ? " " : "").append(args[i]);
        }
        System.setProperty("host.args", rest.toString());
        Result result = new JUnitCore().run(Class.forName(args[0]));
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
