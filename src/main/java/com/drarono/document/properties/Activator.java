/*
 * Starts and stops the plug-in, keeps a static instance for getDefault, and tracks an optional
 * IDialogAdditions service. start must run before any other member is used: it stores the bundle
 * context and the singleton, then opens a tracker that gives each arriving additions service a
 * DefaultDialogFactory. getDialogAdditions hands out the tracked service only while Prefs allows
 * it, and getDialogFactory falls back to a fresh DefaultDialogFactory otherwise. stop clears the
 * singleton and context before closing the tracker.
 */
package com.drarono.document.properties;

import com.drarono.document.properties.api.IDialogAdditions;
import com.drarono.document.properties.api.IDialogFactory;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.ui.DefaultDialogFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Plug-in lifecycle handling
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.drarono.document.properties";
	
	/**
	 * Set in start and reset to null in stop, so getDefault callers such as Prefs only work while
	 * the bundle is active.
	 */
	private static Activator plugin;
	
	public static final String LOGO_IMAGE = "icons/logo.png";
	public static final String ICON_IMAGE = "icons/favicon.png";
	
	private static Logger logger = Logger.getLogger(Activator.PLUGIN_ID);
	private BundleContext context;
		
	/**
	 * Stays null if the tracker could not be built in start; getDialogAdditions then fails inside
	 * its try block and returns null.
	 */
	private ServiceTracker<IDialogAdditions, IDialogAdditions> dialogAdditionTracker;
	private IDocInfo previousDoc;
	
	/**
	 * Messages already written by logOnce; only touched inside that synchronized method.
	 */
	private Set<String> logOnceMessages = new HashSet<String>();
	private static final String NO_PRO_ALLOWED_MSG = "Document Properties Pro not enabled because NoPro is set";
	
	/**
	 * Basic initialization
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		this.context = context;
		plugin = this;
		
		try {
			dialogAdditionTracker = new ServiceTracker<IDialogAdditions, IDialogAdditions>(
					context, IDialogAdditions.class.getName(), null) {

					// The tracker has no customizer, so overriding addingService gives every
					// matching service a default factory before getService can return it.
					@Override
					public IDialogAdditions addingService(ServiceReference<IDialogAdditions> reference) {
						IDialogAdditions additions = super.addingService(reference);
						additions.setDefaultDialogFactory(new DefaultDialogFactory());
						return additions;
					}
			};
			// Opening also picks up services registered before the plug-in started.
			dialogAdditionTracker.open();
		}
		catch (Throwable e) {
			logger.log(Level.WARNING, "Error starting additions service", e);
		}
	}
	
	/**
	 * Clean shutdown
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		this.context = null;

		try {
			// Failures are swallowed so super.stop always runs.
			dialogAdditionTracker.close();
		}
		catch (Exception e) {
			//ignore
		}

		super.stop(context);
	}
	
	/** Accessor for plug-in data */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Registers the descriptor on first request only; the registry builds the image from it and
	 * keeps ownership, so callers must not dispose it.
	 */
	public Image getImage (String path) {
		if (getImageRegistry().get(path) == null)
			getImageRegistry().put(path, imageDescriptorFromPlugin(PLUGIN_ID, path));

		return getImageRegistry().get(path);
	}

	public BundleContext getContext() {
		return context;
	}

	public static Logger getLogger() {
		return logger;
	}
	
	public void setPreviousDoc(IDocInfo previousDoc) {
		this.previousDoc = previousDoc;
	}

	public IDocInfo getPreviousDoc() {
		return previousDoc;
	}

	
	public IDialogAdditions getDialogAdditions() {
		try {
			// isProAllowed is cached for up to five seconds, so toggling the setting takes effect
			// with that delay.
			if (Prefs.isProAllowed())
				return dialogAdditionTracker.getService();
			else if (dialogAdditionTracker.getService() != null)
				logOnce(NO_PRO_ALLOWED_MSG);
		}
		catch (Exception e) {
			//ignore
		}
		
		return null;
	}
	
	public IDialogFactory getDialogFactory() {
		IDialogAdditions additions = getDialogAdditions();
		// Without additions or without a factory from them, each call returns a new default
		// factory.
		if (additions != null && additions.getDialogFactory() != null)
			return additions.getDialogFactory();
		else
			return new DefaultDialogFactory();
	}
	
	/**
	 * The message is recorded only after logging succeeds, so a failed log call lets the next call
	 * try again.
	 */
	public synchronized void logOnce(String msg) {
		try {
			if (logOnceMessages.contains(msg)) return;
			logger.log(Level.WARNING, msg);
			logOnceMessages.add(msg);
		} catch (Exception e) {
		}
	}

}
