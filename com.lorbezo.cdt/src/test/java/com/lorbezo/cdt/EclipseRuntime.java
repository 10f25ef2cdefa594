package com.lorbezo.cdt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part: starts the Eclipse runtime in this JVM, as Eclipse would, with every bundle on
 * the class path, this plug-in among them. Equinox runs through OSGi Connect (Atomos); a framework
 * can start only once per JVM, so it is started once and stopped when the JVM exits.
 * Surefire registers it as a run listener, so every test runs inside the runtime.
 */
public class EclipseRuntime extends RunListener {

    private static Framework framework;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (framework != null) return;
        // A new workspace and the temporary folder side by side in target/, wherever the project
        // lies: CParser links the folder of the file it parses into a project, and a link may not
        // hold the workspace.
        Path target = Paths.get(EclipseRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        System.setProperty("java.io.tmpdir", Files.createDirectories(target.resolve("tmp")).toString());
        File workspace = Files.createTempDirectory(target, "workspace").toFile();
        Map<String, String> cfg = new HashMap<>();
        cfg.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        cfg.put("osgi.instance.area", workspace.toURI().toString());
        cfg.put(Atomos.ATOMOS_CONTENT_START, "false");
        framework = Atomos.newAtomos(cfg).newFramework(cfg);
        framework.start();
        List<Bundle> started = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // as Eclipse does: a bundle stops before those it requires
                for (int i = started.size(); --i >= 0;) {
                    started.get(i).stop();
                }
                framework.stop();
                framework.waitForStop(10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        // Lazy activation never fires here (the application class loader loads every class), so
        // each resolved bundle is started by hand: SCR first, then the others after what they
        // require.
        Set<Bundle> visited = new HashSet<>();
        for (Bundle b : framework.getBundleContext().getBundles()) {
            if ("org.apache.felix.scr".equals(b.getSymbolicName())) startWithRequired(b, visited, started);
        }
        for (Bundle b : framework.getBundleContext().getBundles()) {
            startWithRequired(b, visited, started);
        }
        // throws unless the workspace is open
        ResourcesPlugin.getWorkspace().getRoot();
    }

    private static void startWithRequired(Bundle bundle, Set<Bundle> visited, List<Bundle> started) throws Exception {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        // fragments and unresolved bundles (those Atomos makes for JDK modules) are left alone
        if (wiring == null || bundle.getBundleId() == 0 || (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING)) == 0
                || bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null || !visited.add(bundle)) {
            return;
        }
        List<Bundle> required = new ArrayList<>();
        for (BundleWire wire : wiring.getRequiredWires(null)) {
            required.add(wire.getProvider().getBundle());
        }
        for (Bundle b : required) {
            startWithRequired(b, visited, started);
        }
        bundle.start();
        started.add(bundle);
    }
}
