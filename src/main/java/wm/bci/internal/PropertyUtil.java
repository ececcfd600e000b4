package wm.bci.internal;

import java.text.Normalizer;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyUtil {

	public static String JAVA_IO_TMPDIR;
	public static String USER_HOME;
	public static String USER_DIR;

	 static {
	        JAVA_IO_TMPDIR = PropertyUtil.valueOf("java.io.tmpdir");	
			USER_HOME = PropertyUtil.valueOf("user.home");	
			USER_DIR = PropertyUtil.valueOf("user.dir");	
	 }

    private PropertyUtil() {
    }

    /**
     * Reads a system property, falling back to the value in the given properties
     * (if any) and then to the given default value.
     * <p>
     * The retrieved value is NFKC normalized. Values containing '<' or '>' are rejected.
     *
     * @param property
     * @param properties
     * @param defaultValue
     * @return the string value of the property.
     */
    public static String valueOf(final String property, final Properties properties, final String defaultValue) {
       // Precedence: the system property wins, then the given properties, then defaultValue. Null
       // is returned only when all three are absent.
       final String defaultVal = Objects.nonNull(properties) ? properties.getProperty(property, defaultValue) : defaultValue;

       final String prop =  System.getProperty(property, defaultVal);

       if (Objects.isNull(prop)) return null;

       // Normalizing before the check folds compatibility forms, such as fullwidth angle brackets,
       // into '<' and '>', so they are rejected as well.
       String s = Normalizer.normalize(prop, Normalizer.Form.NFKC);

       Pattern pattern = Pattern.compile("[<>]"); // Checking for angle brackets
       Matcher matcher = pattern.matcher(s);

       if (matcher.find()) {
           throw new IllegalStateException("Invalid property value.");
       }

       return s;
    }

    public static String valueOf(final String property) {
       return valueOf(property, null,null);
    }
		
    public static String valueOf(final String property, final String defaultValue) {
        return valueOf(property, null,defaultValue);
    }
 
}
