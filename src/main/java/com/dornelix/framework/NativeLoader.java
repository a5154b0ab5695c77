package com.dornelix.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple library to load appropriate native libraries for the current platform
 * from the classpath. Native libraries can be found in the jar file's jni
 * directory, laid out as:
 *
 * <pre>
 * jni
 *   {osx|linux|windows}
 *     {x86_64|x86|ppc}
 * </pre>
 *
 * Use {@link #loadLibrary(String)} to load a library by its mapped name. Use
 * {@link #loadPlatformLibrary(String)} to load a library from the
 * platform/architecture specific jni directory. Other resources can be located
 * using {@link #findResourceAsStream(String)}.
 */
public class NativeLoader {
	public static class Error extends UnsatisfiedLinkError {
		public Error(String s) {
			super(s);
		}
	}
	final private static Log log = Log.of(NativeLoader.class);

	public enum Mode {
		LibraryPathThenExtract, LibraryPathOnly, ExtractOnly;
	}

	private final static Mode cMode;
	private static Set<String> sLoadedLibs;

	static {
		// The default holds when the property is unset; an unrecognised value is logged and the
		// default is kept rather than failing class initialisation.
		Mode mode = Mode.LibraryPathThenExtract;
		String value = System.getProperty("subx.framework.nativeLoaderMode",
				Mode.LibraryPathThenExtract.name());
		try {
			mode = Mode.valueOf(value);
		} catch (Exception e) {
			log.error("Invalid value for subx.framework.nativeLoaderMode property: {0} - USING DEFAULT", value, e);
		}
		cMode = mode;
		sLoadedLibs = new HashSet<String>();
	}

	/**
	 * Load a library from jni/&lt;os&gt;/&lt;arch&gt;/&lt;library&gt;. It also
	 * maps the library name to the platform's equivalent library name.
	 */
	public static void loadPlatformLibrary(String library)
			throws UnsatisfiedLinkError {
		loadLibrary0(library, "jni/" + getOS() + "/" + getArch() + "/"
				+ System.mapLibraryName(library));
	}

	/**
	 * Get arch.
	 * 
	 * @return ppc, x86_64 or x86
	 */
	public static String getArch() {
		String archProperty = System.getProperty("os.arch");
		// Checked before "64" so that ppc64 reports ppc rather than x86_64; any other name
		// containing "64" counts as x86_64.
		if (archProperty.contains("ppc"))
			return "ppc";
		if (archProperty.contains("64"))
			return "x86_64";
		return "x86";
	}

	/**
	 * 
	 * @return OS name: windows, osx, linux
	 */
	public static String getOS() throws Error {
		String osProperty = System.getProperty("os.name");
		if (osProperty.contains("Windows"))
			return "windows";
		if (osProperty.contains("Mac"))
			return "osx";
		if (osProperty.contains("Linux"))
			return "linux";
		// Platforms other than Windows, Mac and Linux are rejected instead of guessed.
		throw new Error("Unknown platform: " + osProperty);
	}

	/**
	 * Loads a library. The library name will be mapped to the platform
	 * equivalent name.
	 * 
	 * @param library
	 *            the library name
	 */
	public static void loadLibrary(String library)
			throws UnsatisfiedLinkError {
		loadLibrary0(library, System.mapLibraryName(library));
	}

	/**
	 * Find resource in class path or in arch-specific jni path.
	 * 
	 * @param name
	 * @return stream of the resource, or null if not found
	 */
	public static InputStream findResourceAsStream(String name) {
		URL url = findResourceAsUrl(name);
		try {
			return url != null ? url.openStream() : null;
		} catch (IOException e) {
			log.warn("Unable to open resource", e);
			return null;
		}
	}

	/**
	 * Find resource in class path or in arch-specific jni path.
	 * 
	 * @param name
	 * @return path if found
	 */
	public static URL findResourceAsUrl(String name) {
		return findResourceAsUrl(name, NativeLoader.class.getClassLoader());
	}

	/**
	 * Find resource in class path or in arch-specific jni path.
	 * 
	 * @param name
	 * @param cl alternate ClassLoader to use
	 * @return path if found
	 */
	public static URL findResourceAsUrl(String name, ClassLoader cl) {
		// Leading slashes are stripped because ClassLoader.getResource takes names without a
		// leading slash.
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		// Search order runs from most general to most specific: plain name, jni/, jni/os/, then
		// jni/os/arch/. The first match wins.
		URL url = findResource(name, cl);
		if (url == null) {
			url = findResource("jni/" + name, cl);
		}
		if (url == null) {
			url = findResource("jni/" + getOS() + "/" + name, cl);
		}
		if (url == null) {
			url = findResource("jni/" + getOS() + "/" + getArch() + "/" + name, cl);
		}
		return url;
	}

	private static URL findResource(String path, ClassLoader cl) {
		return cl.getResource(path);
	}

	/**
	 * Find resource, extracting to file if necessary. Usually you want
	 * findResourceAsStream. If the resource is a plain file it is returned
	 * directly; otherwise it is extracted to a temporary file which will be
	 * deleted when the JVM exits.
	 * 
	 * @param name
	 * @return the file if found
	 */
	public static File findAndExtractResource(String name) {
		return findAndExtractResource(name, NativeLoader.class.getClassLoader());
	}

	/**
	 * Find resource, extracting to file if necessary. Usually you want
	 * findResourceAsStream. If the resource is a plain file it is returned
	 * directly; otherwise it is extracted to a temporary file which will be
	 * deleted when the JVM exits.
	 * 
	 * @param name
	 * @param cl alternate ClassLoader to use
	 * @return the file if found
	 */
	public static File findAndExtractResource(String name, ClassLoader cl) {
		File resourceFile = null;
		URL url = findResourceAsUrl(name, cl);
		if (url != null) {
			// A file URL already points at a real file, so it is returned without copying.
			if ("file".equalsIgnoreCase(url.getProtocol())) {
				try {
					resourceFile = new File(url.toURI());
				} catch (URISyntaxException e) {
				}
			} else {
				try {
					resourceFile = extractFile(name, url.openStream());
				} catch (IOException e) {
					log.warn("Unable to extract file", e);
					return null;
				}
			}
		}
		return resourceFile;
	}

	/**
	 * Extract a resource file to temp and record it for deletion on exit.
	 * 
	 * @param name
	 * @return the extracted file
	 */
	public static File extractTempFile(String name) throws IOException {
		InputStream is = openPath(name);
		if (is == null) {
			throw new IOException("File not found in classpath: " + name);
		}
		return extractFile(name, is);
	}

	private static InputStream openPath(String path) {
		return NativeLoader.class.getClassLoader().getResourceAsStream(path);
	}

	private static File extractFile(String name, InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			// The resource's own file name becomes the temp-file suffix, keeping its extension,
			// e.g. "libfoo.so" gives "xtract1234libfoo.so".
			File file = File.createTempFile("xtract", new File(name).getName());
			file.deleteOnExit();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				byte[] buffer = new byte[2048];
				int length;
				// read returns -1 only at end of stream; a read of 0 bytes keeps the loop going.
				while ((length = is.read(buffer)) >= 0) {
					fos.write(buffer, 0, length);
				}
				is.close();
			}
			return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void loadLibrary0(String library, String path)
			throws UnsatisfiedLinkError {
		// Libraries are keyed by their class path resource path, so a second call for the same
		// library returns without loading again. The set is not synchronized.
		if (sLoadedLibs.contains(path)) {
			return;
		}

		// Try to load with System.loadLibrary()
		if (cMode != Mode.ExtractOnly) {
			try {
				System.loadLibrary(library);
				sLoadedLibs.add(path);
				return;
			} catch (Throwable t) {
				// In LibraryPathOnly mode there is no fallback, so the original failure is
				// rethrown unchanged where possible and wrapped otherwise.
				if (cMode == Mode.LibraryPathOnly) {
					if (t instanceof UnsatisfiedLinkError) {
						throw (UnsatisfiedLinkError) t;
					}
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					throw new RuntimeException(t);
				}
				log.debug("Ignoring exception while loading from library path.", t);
			}
		}

		// Try to extract to temp and load from temp.
		if (cMode != Mode.LibraryPathOnly) {
			File file;
			try {
				// The path is looked up as a classpath resource, so loadPlatformLibrary's
				// jni/os/arch prefix decides where it is found.
				file = NativeLoader.extractTempFile(path);
			} catch (IOException e) {
				throw new Error("Error copying file prior to loading: " + e);
			}
			// Only reached in LibraryPathThenExtract after the library path failed, or in
			// ExtractOnly.
			System.load(file.getAbsolutePath());
			sLoadedLibs.add(path);
		}
	}
}
