package com.dornelix.framework.internal;

import com.dornelix.framework.Log;
import com.dornelix.framework.NativeLoader;
import com.dornelix.framework.scope.IScope;
import com.dornelix.framework.scope.IScopeProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default scope provider using standard classloader as well as managed and
 * unmanaged plugins.
 */
public class DefaultScopeProvider implements IScopeProvider {
	private static final boolean IGNORE_PLUGINS = "true".equalsIgnoreCase(System
			.getProperty("subx.framework.ignoreManagedPlugins"));

	/** An optional file appended to a managed plugin jar file indicating that it must be updated. */
	public static final String UPDATE_EXTENSION = ".update";

	final private static Log log = Log.of(DefaultScopeProvider.class);

	@Override
	public Collection<IScope> getScopes() {
		updateManagedPlugins();
		Stream<IScope> classScope = Stream.of(new ClassLoaderScope(getClass()
				.getClassLoader()));
		// Managed plugins are skipped on linux or when subx.framework.ignoreManagedPlugins is
		// "true".
		Stream<PluginScope> managedPluginScope = IGNORE_PLUGINS || NativeLoader.getOS().equals("linux") ? Stream.empty() : Stream.of(
				createScope(() -> getJars(getManagedPluginDirectory(true)), "managed plugin directory"));
		Stream<PluginScope> directoryScopes = getDirectoryScopes()
				.map(path -> createScope(() -> getJars(path), "plugin directory"));
		Stream<PluginScope> individualScopes = getIndividualScopes().map(
				path -> createScope(() -> Stream.of(path), "plugin"));
		// Scopes keep this order: the class loader, then managed plugins, plugin directories and
		// individual plugins. Scopes that failed to load are null and filtered out.
		return Stream
				.of(classScope, managedPluginScope, directoryScopes, individualScopes)
				.filter(Objects::nonNull).flatMap(x -> x).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Update managed plugin jars. To update a jar, list it in the change log
	 * and place the new version next to it with the name ending in
	 * {@link #UPDATE_EXTENSION}. To delete a jar, remove it from the change
	 * log.
	 * <p>
	 * When the change log is missing, change log items are ignored, but update
	 * files are installed. The change log is deleted after it is processed.
	 */
	private void updateManagedPlugins() {
		if (NativeLoader.getOS().equals("linux"))
			return; // managed plugins are not used on linux
		Path changeLog = getManagedPluginChangeLog();
		logError(() -> {
			// A null set means there was no change log, which handleUpdate reads as "install every
			// update file".
			Set<Path> paths = changeLog.toFile().exists() ? Files.readAllLines(changeLog).stream()
					.map(line -> Paths.get(line)).collect(Collectors.toSet()) : null;
			if (paths != null) {
				// A jar is deleted when it is missing from the log or when an update file will
				// replace it.
				try (Stream<Path> jars = getJars(getManagedPluginDirectory(true))) {
					jars.filter(
									p -> !paths.contains(p)
											|| p.resolveSibling(p.getFileName() + UPDATE_EXTENSION).toFile().exists())
							.forEach(
									p -> logError((VoidIOOperation) () -> Files.delete(p), "While removing jar " + p, null));
				}
			}
			try (Stream<Path> files = Files.walk(getManagedPluginDirectory(true), FileVisitOption.FOLLOW_LINKS)) {
				files.filter(p -> p.toString().endsWith(UPDATE_EXTENSION)).forEach(p -> handleUpdate(p, paths));
			}
			if (paths != null) {
				// The log is deleted only after the update files are handled, so every update is
				// checked against it first.
				Files.delete(changeLog);
			}
			return null;
		}, "While updating managed plugins", null);
	}

	/**
	 * The target path is the update path with ".update" removed. An update whose target is missing
	 * from the change log is discarded instead of installed.
	 */
	private void handleUpdate(Path updatePath, Set<Path> undeletedPaths) {
		Path path = updatePath.resolveSibling(updatePath.getFileName().toString()
				.replace(UPDATE_EXTENSION, ""));
		if (undeletedPaths != null && !undeletedPaths.contains(path)) {
			logError((VoidIOOperation) () -> Files.delete(updatePath), "While removing file " + updatePath, null);
		} else {
			// The update replaces a target that is still there, as when there is no change log.
			logError(() -> Files.move(updatePath, path, StandardCopyOption.REPLACE_EXISTING), "While updating jar file " + updatePath, null);
		}
	}

	private interface IOOperation<T> {
		T op() throws IOException;
	}

	private interface VoidIOOperation extends IOOperation<Void> {
		void voidOp() throws IOException;

		@Override
		default Void op() throws IOException {
			voidOp();
			return null;
		}
	}

	/**
	 * Any exception is logged and replaced by defaultReturn, so callers continue after a failure.
	 */
	private <T> T logError(IOOperation<T> op, String error, T defaultReturn) {
		try {
			return op.op();
		} catch (Exception e) {
			log.error(error + ": {0}", e);
			return defaultReturn;
		}
	}

	private Stream<Path> getJars(Path directory) {
		return logError(() -> Files.walk(directory, FileVisitOption.FOLLOW_LINKS).filter(
				p -> p.toString().toLowerCase().endsWith(".jar")), "While gathering jars from " + directory,
				Stream.<Path> empty());
	}

	private PluginScope createScope(Supplier<Stream<Path>> jars, String description) {
		return logError(() -> {
			try (Stream<Path> paths = jars.get()) {
				return new PluginScope(paths);
			}
		}, "While loading " + description, null);
	}

	/**
	 * @return plugin directories from subx.framework.pluginDirectories
	 *         specifying a path separated list of directories where plugin .jar
	 *         files are located. Defaults to the "plugins" folder.
	 */
	protected Stream<Path> getDirectoryScopes() {
		return parseFromProperty("subx.framework.pluginDirectories", "plugins")
				.filter(path -> Files.isDirectory(path));
	}

	/**
	 * @return plugin paths from subx.framework.plugins specifying a path
	 *         separated list of .jar files. Defaults to nothing.
	 */
	protected Stream<Path> getIndividualScopes() {
		return parseFromProperty("subx.framework.plugins", "");
	}

	protected Stream<Path> parseFromProperty(String propertyName, String defaultValue) {
		// The separator is escaped so that it splits literally on the platform path separator.
		// Empty, missing or unreadable entries are dropped.
		return Arrays
				.stream(System.getProperty(propertyName, defaultValue).split("\\" + File.pathSeparator))
				.filter(s -> !s.isEmpty()).map(s -> Paths.get(s)).filter(path -> Files.exists(path))
				.filter(Files::isReadable);
	}

	/** Get application data path */
	private static String getApplicationDataPath() {
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			if (NativeLoader.getOS().equals("osx")) {
				return System.getProperty("user.home") + "/Library/Application Support";
			}
			// On platforms other than osx, APPDATA is used. If it is unset the root becomes the
			// string "null/Examplesoft".
			return System.getenv("APPDATA");
		});
	}

	/**
	 * @return the application's data directory. This is platform dependant.
	 *         Creates the directory if requested and missing.
	 */
	public static Path getApplicationDataRootDirectory(boolean createIfMissing) {
		// Compute the application data directory
		String rootFolder = getApplicationDataPath();
		Path path = Paths.get(rootFolder + "/Examplesoft");
		try {
			if (createIfMissing && !path.toFile().exists()) {
				Files.createDirectories(path);
			}
			return path;
		} catch (IOException ioe) {
			throw new RuntimeException(
					"Unable to create application data directory. Please check folder write permissions for "
							+ rootFolder);
		}
	}

	/**
	 * @return the application's plugin directory. This is platform dependant.
	 *         Creates the directory if requested and missing.
	 */
	public static Path getManagedPluginDirectory(boolean createIfMissing) {
		Path path = getApplicationDataRootDirectory(createIfMissing).resolve("plugins");
		try {
			if (createIfMissing && !path.toFile().exists()) {
				Files.createDirectories(path);
			}
			return path;
		} catch (IOException ioe) {
			throw new RuntimeException(
					"Unable to create application plugin directory. Please check folder write permissions for "
							+ getApplicationDataRootDirectory(false));
		}
	}

	private static final String CHANGE_LOG = "changes.log";

	/**
	 * @return application's plugin change log. This will be deleted if it
	 *         exists the next time installs are updated. It is a file that
	 *         contains paths to jars that are part of the managed installation.
	 */
	public static Path getManagedPluginChangeLog() {
		return getManagedPluginDirectory(true).resolve(CHANGE_LOG);
	}

	/**
	 * Write a change log. On the next update, managed plugin jars missing
	 * from the log are removed.
	 *
	 * @param map
	 *            paths of the managed plugin jars
	 * @throws IOException
	 */
	public static void writeChangeLog(Stream<Path> map) throws IOException {
		Path changeLog = getManagedPluginChangeLog();
		// An existing log is never overwritten; it must be consumed by updateManagedPlugins first.
		if (changeLog.toFile().exists()) {
			throw new RuntimeException("Unable to write managed plugin change log : file already exists");
		}
		Files.write(changeLog, (Iterable<String>) map.map(Path::toString)::iterator);
	}
}
