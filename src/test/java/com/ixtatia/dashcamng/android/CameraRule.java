/*
 * JUnit rule that gives each test a fresh temporary folder and a running DashCamStub rooted in it,
 * exposed through the public fields. Before each test it nulls the static instance field of three
 * app singletons by reflection. After each test it stops the stub and then deletes the folder.
 */
package com.ixtatia.dashcamng.android;

import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.StoragePaths;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.DashCamStub;

/**
 * Runs the dash-cam stand-in on a temporary folder for each test, and drops the app's singletons
 * first: Robolectric keeps static state between the tests of one run, and the singletons would
 * otherwise keep the first test's Context.
 */
public class CameraRule extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public DashCamStub camera;

    @Override
    protected void before() throws Throwable {
        folder.create();
        for (Class<?> type : new Class<?>[] {DashCamClient.class, AppState.class, StoragePaths.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // The null owner works because the field is static. Each listed class must declare a
            // field named instance, or before() fails.
            field.set(null, null);
        }
        camera = new DashCamStub(folder.getRoot());
        camera.start();
    }

    @Override
    protected void after() {
        camera.stop();
        folder.delete();
    }
}
