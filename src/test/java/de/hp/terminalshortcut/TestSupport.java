package de.hp.terminalshortcut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.robolectric.Robolectric;

import de.hp.terminalshortcut.model.Shortcut;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: starting the activity, reading its rows, waiting for other threads. */
final class TestSupport {
    static final String PASSWORD = "secret";

    private TestSupport() {
    }

    static Shortcut save(String name, String command, byte type, int priority) {
        Shortcut shortcut = new Shortcut(name, command, type);
        shortcut.setPriority(priority);
        new ShortcutDatabase(org.robolectric.RuntimeEnvironment.getApplication()).insertShortcut(shortcut);
        return shortcut;
    }

    static ShowShortcuts start(Intent intent) {
        return Robolectric.buildActivity(ShowShortcuts.class, intent).setup().get();
    }

    static ShowShortcuts start() {
        return start(null);
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** Each shown row as "name | command". */
    static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.commandname)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.command)).getText());
        }
        return rows;
    }

    static View row(Activity activity, int position) {
        return list(activity).getChildAt(position);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and its clock, until work posted from other threads makes the condition true. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A real SSH server on 127.0.0.1 that runs each command with sh -c and takes PASSWORD. */
    static SshServer startSshServer() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
        sshd.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "sh", "-c", command).createShell(channel));
        sshd.start();
        return sshd;
    }
}
