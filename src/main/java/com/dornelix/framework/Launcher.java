package com.dornelix.framework;

import java.util.Arrays;
import java.util.List;

/**
 * Launcher for application instances.  All requests are delegated to the {@link Extension#getExtensionElement(String, String, String, String)} using:
 * <p>
 * <b>extensionPointName</b> of com.dornelix.framework.Application
 * <b>elementName</b> of application
 * <b>elementAttributeName</b> of id
 * <b>elementAttributeValue</b> of applicationId
 * 
 */
public class Launcher {
	/**
	 * An exception from the launcher indicating an error has occurred
	 * creating/running the application.
	 */
	public static class LaunchException extends Exception {

		/**
		 * Create a new launch exception.
		 */
		LaunchException(String message, Throwable reason) {
			super(message, reason);
		}
	}

	/**
	 * Run the specified application and wait for it to exit.
	 * 
	 * @param applicationId the application id to launch.
	 * @param args the application arguments
	 * @throws LaunchException for any failures during startup of the application
	 */
	public static void run(String applicationId, String... args) throws LaunchException {
		run(applicationId, Arrays.asList(args));
	}

	/**
	 * Run the specified application and wait for it to exit.
	 *
	 * @param applicationId
	 *            The identifier of the application task to be launched.
	 * @param args
	 *            The argument passed to the application.
	 * @throws LaunchException if a problem occurs when launching.
	 */
	public static void run(String applicationId, List<String> args) throws LaunchException {
		// Starting the framework again is harmless, because a repeated start only logs a warning.
		Framework.instance().start();
		try {
			Element element = Extension.getExtensionElement("com.dornelix.framework.Application", "application",
					"id", applicationId);
			if (element == null) {
				// Thrown inside the try so that it is wrapped as a LaunchException like every
				// other failure.
				throw new RuntimeException("No application with id: " + applicationId);
			}
			IApplication application = (IApplication) element.createExecutableExtension("class");
			application.run(args);
		} catch (Exception e) {
			throw new LaunchException("While running application: " + applicationId, e);
		} finally {
			// The framework is always stopped, even after a failure, so every plugin gets its stop
			// call.
			Framework.instance().stop();
		}
	}

	/**
	 * Run the sub x framework and launch the specified application and await the
	 * exit of the application.
	 * 
	 * @param args
	 *            application ID and then application arguments for the launched
	 *            program
	 * @throws Exception
	 *             if something goes wrong
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			// With no arguments there is no application id, so print the usage and exit with
			// status 1.
			System.out.println("Usage: " + Launcher.class.getName() + " <application-id> [<application args...>]");
			System.exit(1);
		} else {
			// The first argument is the application id; everything after it is passed to the
			// application.
			run(args[0], Arrays.asList(args).subList(1, args.length));
			// The exit is explicit so that leftover non-daemon threads cannot keep the process
			// alive.
			System.exit(0);
		}
	}
}
