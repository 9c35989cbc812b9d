/*
 * Attaches one RecordingPlugin and one RecordingModule to a TestHostActivity, and both write every
 * callback they receive to a shared log. From that log the test checks which lifecycle steps reach
 * them and the order in which the back press is offered. Each consume flag is the value its back
 * handler returns, and true ends the dispatch at that handler.
 */
package com.zenrirex.app.modular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import app.activity.ActivityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity hosts both plug-in kinds: an ActivityPlugin and an ActivityModule each receive the
 * lifecycle and the back press, plug-ins first, then modules, then the fragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginAndModuleDispatchTest {

    static class RecordingPlugin extends ActivityPlugin {
        final List<String> log;
        /**
         * Returned from consumeBackPress; the test flips it to decide whether the press stops at
         * the plug-in.
         */
        boolean consume;

        RecordingPlugin(TestHostActivity activity, List<String> log) {
            super(activity);
            this.log = log;
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            log.add("plugin:resume");
        }

        @Override
        public void onPluginPostCreate(android.os.Bundle savedInstanceState) {
            log.add("plugin:postCreate");
        }

        @Override
        public boolean consumeBackPress() {
            log.add("plugin:back");
            return consume;
        }
    }

    static class RecordingModule extends ActivityModule {
        final List<String> log;
        boolean consume;

        RecordingModule(ModuleHost host, List<String> log) {
            super(host);
            this.log = log;
        }

        @Override
        public void onResume(LifecycleOwner owner) {
            log.add("module:resume");
        }

        @Override
        public void onCreate2(android.os.Bundle savedInstanceState) {
            log.add("module:postCreate");
        }

        @Override
        public boolean onBackPressed() {
            log.add("module:back");
            return consume;
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            log.add("module:destroy");
            // Calls through so the base teardown still runs; the test's final check expects
            // getHost() to return null afterwards.
            super.onDestroy(owner);
        }
    }

    @Test
    public void pluginAndModuleSeeLifecycleAndBack() {
        List<String> log = new ArrayList<>();
        ActivityController<TestHostActivity> controller = Robolectric.buildActivity(TestHostActivity.class).create();
        TestHostActivity activity = controller.get();
        // Built after create() but before start(), so both still receive postCreate and resume
        // from the controller calls below.
        RecordingPlugin plugin = new RecordingPlugin(activity, log);
        RecordingModule module = new RecordingModule(activity, log);
        controller.start().postCreate(null).resume();

        assertTrue(log.contains("plugin:postCreate"));
        assertTrue(log.contains("module:postCreate"));
        assertTrue(log.contains("plugin:resume"));
        assertTrue(log.contains("module:resume"));
        // The module is never added by hand, so constructing it is expected to register it with
        // the host; the plug-in is not counted among the modules.
        assertEquals(1, activity.getModules().size());

        // The module consumes the back press: the plug-in was asked first, the activity stays.
        log.clear();
        module.consume = true;
        activity.onBackPressed();
        assertEquals(List.of("plugin:back", "module:back"), log);
        assertTrue(!activity.isFinishing());

        // A plug-in that consumes it ends the dispatch before the module.
        log.clear();
        plugin.consume = true;
        activity.onBackPressed();
        // The module's flag is still true from the step before, yet it is never asked.
        assertEquals(List.of("plugin:back"), log);

        // Nobody consumes it: the default back finishes the activity.
        log.clear();
        plugin.consume = false;
        module.consume = false;
        activity.onBackPressed();
        assertEquals(List.of("plugin:back", "module:back"), log);
        // With neither handler consuming, the press falls through to the activity's default back
        // handling, which finishes it.
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertTrue(log.contains("module:destroy"));
        assertEquals(null, module.getHost());
    }
}
