// Stand-in for the capture library's typed properties reader (fr.m2m.capture.properties.PropertiesHelper).
package fr.m2m.capture.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Properties read by key; a key may be any object (an enum constant), its toString() being the name. */
public class PropertiesHelper extends Properties {

    public void load(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    private String value(final Object key) {
        final String value = getProperty(key.toString());
        if (value == null) {
            throw new IllegalArgumentException("Missing property <" + key + ">");
        }
        return value.trim();
    }

    public int getInt(final Object key) {
        return Integer.parseInt(value(key));
    }

    public double getDouble(final Object key) {
        return Double.parseDouble(value(key));
    }

    public boolean getBool(final Object key) {
        return Boolean.parseBoolean(value(key));
    }
}
