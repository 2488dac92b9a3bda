// Part of the stand-in Notes client: starts the Eclipse platform from the class path the way Notes has it running
// (Equinox framework, the platform's activators, the extension registry), does what the Notes client does for
// plug-ins (branding bundle of Notes 12.0.2, the IDispatcherService service), then installs and starts the plug-in.
package notesclient;

import com.ibm.workplace.notes.ipc.IDispatcherService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

@SuppressWarnings("restriction")
public class NotesPlatform {
	public static final String PLUGIN_ID = "com.drarono.document.properties";

	private static Bundle plugin;

	/** Starts the platform and the plug-in once; returns the plug-in's bundle. */
	public static synchronized Bundle start() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		File pluginDir = new File(Class.forName(PLUGIN_ID + ".Activator").getProtectionDomain().getCodeSource().getLocation().toURI());
		Manifest manifest;
		try (InputStream in = pluginDir.isDirectory() ? new FileInputStream(new File(pluginDir, JarFile.MANIFEST_NAME))
				: new JarFile(pluginDir).getInputStream(new JarFile(pluginDir).getEntry(JarFile.MANIFEST_NAME))) {
			manifest = new Manifest(in);
		}
		// the packages that the plug-in imports come from the class path, through the system bundle
		String imports = manifest.getMainAttributes().getValue("Import-Package").replaceAll(";[^,]*", "");

		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("notes-osgi").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.bootdelegation", "*");
		config.put("org.osgi.framework.bundle.parent", "app");
		config.put("org.osgi.framework.system.packages.extra", imports);
		config.put("osgi.instance.area", new File(System.getProperty("notes.workspace", "target/workspace")).getAbsolutePath());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.init();
		framework.start();
		ClassPathBundles.systemBundle = framework;
		// Each activator below gets this system bundle context, unlike Equinox, which gives each
		// bundle's activator that bundle's own context when it starts.
		BundleContext context = framework.getBundleContext();

		// the activators that the platform's bundles would run
		new org.eclipse.core.internal.runtime.Activator().start(context);
		new org.eclipse.core.internal.preferences.Activator().start(context);
		InternalPlatform.getDefault().start(context);
		new org.eclipse.core.internal.registry.osgi.Activator().start(context);

		// the platform's bundles, so that the headless ones resolve and add their extension points
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			if (file.isFile() && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(file)) {
					Manifest m = jar.getManifest();
					String name = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
					if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
						context.installBundle("reference:" + file.toURI());
					}
				}
			}
		}

		// what the Notes client adds: its version bundle and its IPC service
		Manifest branding = new Manifest();
		branding.getMainAttributes().putValue("Manifest-Version", "1.0");
		branding.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		branding.getMainAttributes().putValue("Bundle-SymbolicName", "com.ibm.notes.branding.version");
		branding.getMainAttributes().putValue("Bundle-Version", "12.0.2");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, branding).close();
		context.installBundle("com.ibm.notes.branding.version", new ByteArrayInputStream(jar.toByteArray()));
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		context.registerService(IDispatcherService.class, new IDispatcherService() {
		}, null);

		plugin = context.installBundle("reference:" + pluginDir.toURI());
		plugin.start();
		return plugin;
	}
}
