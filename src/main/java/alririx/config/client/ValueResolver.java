package alririx.config.client;

import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each ${NAME} in a value with the environment's value of NAME. A ${NAME} that the
 * environment lacks stays as written.
 */
class ValueResolver {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private final Map<String, String> env;

    ValueResolver(Supplier<Map<String, String>> envSupplier) {
        this.env = envSupplier.get();
    }

    String resolve(String value) {
        if (value == null) {
            return null;
        }
        return VARIABLE.matcher(value).replaceAll(match -> Matcher.quoteReplacement(
                env.getOrDefault(match.group(1), match.group())));
    }
}
