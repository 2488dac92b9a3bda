// Part of the stand-in Notes client: the plug-in and the platform run on a flat class path beside a real
// Equinox framework, so the framework's system bundle answers for every class on that class path.
package notesclient;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundles implements FrameworkUtilHelper {
	static volatile Bundle systemBundle;

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		return Optional.ofNullable(systemBundle);
	}
}
