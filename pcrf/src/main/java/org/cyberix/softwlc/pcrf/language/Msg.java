package org.cyberix.softwlc.pcrf.language;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message texts by locale. The texts come from the XML property bundles {@code system.xml} (no
 * locale) and {@code system_<language>.xml} on the classpath, keyed by the message key. A key or
 * bundle that is absent falls back to the original text the caller passes.
 */
public final class Msg {

    private static final String BUNDLE = "system";
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    private Msg() {
    }

    /**
     * "en", "ru_RU" or "ru-RU" give that locale; null or blank gives null, the default bundle.
     */
    public static Locale parseLocale(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return null;
        }
        return Locale.forLanguageTag(locale.trim().replace('_', '-'));
    }

    /**
     * The template stored under key in the bundle of locale, or original when there is none.
     */
    public static String get(Locale locale, String key, String original) {
        String name = locale == null || locale.getLanguage().isEmpty()
                ? BUNDLE + ".xml" : BUNDLE + "_" + locale.getLanguage() + ".xml";
        return BUNDLES.computeIfAbsent(name, Msg::load).getProperty(key, original);
    }

    /**
     * Fills the positional placeholders {0}, {1}... of template with the string forms of args.
     * A placeholder without an argument is left out, with the ": " before it.
     */
    public static String format(String template, Object... args) {
        Object[] texts = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        return new MessageFormat(template, Locale.ROOT).format(texts).replaceAll(":?\\s*\\{\\d+}", "").trim();
    }

    private static Properties load(String name) {
        Properties properties = new Properties();
        try (InputStream in = Msg.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                properties.loadFromXML(in);
            }
        } catch (IOException e) {
            // a broken bundle leaves every text at its original
        }
        return properties;
    }
}
