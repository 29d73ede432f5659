/*
 * Finds a native C library for the Foreign Function API and returns a lookup for its symbols,
 * mapped for the life of the process. When the system property is set, the file it names is opened
 * directly. Otherwise the copy bundled on the classpath for the current OS and architecture is
 * copied to a temporary file and opened, and the file is deleted. Failures become unchecked
 * exceptions whose messages point at the property.
 */
package co.lornevo.tropical.sse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Loads a C library, from the path a system property names when it is set
 * and from the natives tropical itself ships when it isn't.
 */
final class NativeLibrary {

    private NativeLibrary() {
    }

    static SymbolLookup load(String name, String property, String cArtifact) {
        // An 8-byte size_t means a 64-bit platform, the only kind accepted.
        if (Linker.nativeLinker().canonicalLayouts().get("size_t").byteSize() != 8) {
            throw new UnsupportedOperationException(
                name + " is supported on 64-bit platforms only.");
        }
        String overridden = System.getProperty(property);
        if (overridden != null) {
            // An overridden path is opened as given, with no hint appended to errors.
            return open(
                Path.of(overridden),
                "the " + name + " " + property + " names, " + overridden, "");
        }
        String resource = resource(name, property, cArtifact);
        try (InputStream in = NativeLibrary.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("tropical's " + name + ", "
                    + resource + ", isn't on the classpath.");
            }
            // The temporary name keeps the resource's extension, so linux-x86_64/libbrotlienc.so
            // gives a file ending in .so.
            Path file = Files.createTempFile(
                "tropical-" + name + "-", resource.substring(resource.lastIndexOf('.')));
            try {
                // the temporary file already exists, hence the replace.
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return open(
                    file,
                    "tropical's " + name + ", " + resource,
                    ". Where it doesn't load, set the system property " + property
                        + " to the path of " + cArtifact + ".");
            } finally {
                // the mapping survives, but the name should not lie around.
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            // Also covers a failure to create or delete the temporary file.
            throw new IllegalStateException(
                "Couldn't copy tropical's " + name + " to a temporary file.", e);
        }
    }

    /**
     * The global arena, deliberately: the libraries stay mapped for the life
     * of the process.
     */
    private static SymbolLookup open(Path path, String what, String hint) {
        try {
            // libraryLookup throws IllegalArgumentException when the file can't be loaded; this
            // rewraps it with what and hint.
            return SymbolLookup.libraryLookup(path, Arena.global());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(
                "Couldn't load " + what + ": " + e.getMessage() + hint, e);
        }
    }

    private static String resource(String name, String property, String cArtifact) {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        String root = "/co/lornevo/tropical/native/";
        // Every macOS, whatever the architecture, gets the single darwin build.
        if (os.startsWith("mac")) {
            return root + "darwin/" + name + ".dylib";
        }
        if (os.startsWith("linux")) {
            // Both spellings of an architecture map to one directory; linux on amd64 gives
            // /co/lornevo/tropical/native/linux-x86_64/ plus the name and .so.
            return switch (arch) {
                case "amd64", "x86_64"   -> root + "linux-x86_64/"  + name + ".so";
                case "aarch64", "arm64"  -> root + "linux-aarch64/" + name + ".so";
                default -> throw no(name, os, arch, property, cArtifact);
            };
        }
        throw no(name, os, arch, property, cArtifact);
    }

    /**
     * Returns rather than throws the exception, so callers can throw it from a switch arm as well
     * as a statement.
     */
    private static UnsupportedOperationException no(
            String name, String os, String arch, String property, String cArtifact) {
        return new UnsupportedOperationException(
            "tropical ships no " + name + " for " + os + " on " + arch
                + ". Set the system property " + property + " to the path of "
                + cArtifact + ".");
    }
}
