package com.wn.retail.jpos113base.utils;

import java.io.File;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the main attributes of the jar manifest that holds a class.
 */
public final class WNManifestReader {

    private WNManifestReader() {
    }

    /**
     * @return the attribute's value, or null when the class is not in a jar or the attribute is absent
     */
    public static String getAttributesValue(Class<?> clazz, String attributeName) {
        try {
            final CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            final File location = (codeSource == null) ? null : new File(codeSource.getLocation().toURI());
            if (location == null || !location.isFile()) {
                return null;
            }
            try (JarFile jar = new JarFile(location)) {
                final Manifest manifest = jar.getManifest();
                return (manifest == null) ? null : manifest.getMainAttributes().getValue(attributeName);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the Implementation-Version "major.minor.build" as major*1000000 + minor*1000 + build,
     *         or 0 when it is unknown
     */
    public static int getDeviceServiceVersion(Class<?> clazz) {
        final String version = getAttributesValue(clazz, Attributes.Name.IMPLEMENTATION_VERSION.toString());
        if (version == null) {
            return 0;
        }
        final String[] parts = version.split("[^0-9]+");
        int result = 0;
        try {
            for (int i = 0; i < 3; i++) {
                result = result * 1000 + ((i < parts.length) ? Integer.parseInt(parts[i]) : 0);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }
}
