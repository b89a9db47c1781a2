package com.raltanix.tracesdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.raltanix.tracesdk.Conf;
import com.raltanix.tracesdk.TraceAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * An example, not a test: an app's part, run under Robolectric against the stand-in tracking
 * server (stubs/TrackingServer.java) on 127.0.0.1 and the port given as -Dport. The README has
 * the commands; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class MainActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TraceAgent.active(this, "example-offer");
        }

        @Override
        protected void onResume() {
            super.onResume();
            TraceAgent.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            TraceAgent.onPause(this);
        }

        void onShareClicked() {
            TraceAgent.onEvent(this, "share", "mail");
        }

        void onBuyClicked(String item) {
            TraceAgent.onEvent(this, "buy", Collections.singletonMap("item", item));
        }
    }

    @Test
    public void run() throws Exception {
        Conf.Env.API_SERVER = "http://127.0.0.1:" + System.getProperty("port", "8080") + "/";
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().onShareClicked();
        app.get().onBuyClicked("sword");
        app.pause();
        System.out.println("In the background for 11 s: onResume uploads only after 10 s.");
        Thread.sleep(11000);
        app.resume();
        Thread.sleep(2000);
    }
}
