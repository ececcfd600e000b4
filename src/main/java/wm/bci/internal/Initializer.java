/*
 * Agent entry points that register the flow bytecode transformer with the JVM, in two modes.
 * premain runs before the application starts: it parses logging options from the agent arguments,
 * persists and applies them, and registers the transformer. It then publishes the Instrumentation
 * instance in a static field and as a system property. agentmain runs on attach to a live VM: it
 * loads saved properties into the shared logger's metadata, configures the logger, registers the
 * transformer and retransforms flow classes that are already loaded. Only premain calls
 * propertyConfigurations, so after agentmain alone getInstrumentation returns null.
 */
package wm.bci.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;

import wm.bci.VmAttachUtil;
import wm.bci.internal.transformer.FlowElementRedef;

public class Initializer {

    public static final String PROPERTY_INSTRUMENTATION_INSTANCE = Initializer.class.getName() + ".instrumentation";

    public static Instrumentation instrumentation;

    public static void agentmain(String agentArgs, Instrumentation inst) {

        System.out.println("WmUnitTestManager -- utf-agent Initializer [a-m] transformation started. ");
        
        // In attach mode the settings come from the temporary properties file, not from agentArgs.
        // If the file is missing or unreadable, the error is logged, configure is skipped and
        // attachment still continues.
        try (FileInputStream fis = new FileInputStream(NSSvcCoverage.tempPropFile())) {
            Jurno.writer().getMetadata().load(fis);
            Jurno.writer().configure(true);
        } catch (IOException e) {
            Jurno.writer().logError(e);
        }
        main0(agentArgs, inst, true);

    }

    public static void premain(String agentArgs, Instrumentation inst) {

        System.out.println("WmUnitTestManager -- utf-agent Initializer [p-m] transformation started. ");

        loggerConfigurations(agentArgs);
        main0(agentArgs, inst, false);
        propertyConfigurations(inst);
    }

    private static void main0(String agentArgs, Instrumentation inst, boolean isvmup) {

        Jurno.logger().info("Log level: " + Jurno.logger().getLevel().toString());
        Jurno.logger().info("WM_HOME: " + PropertyUtil.valueOf("WM_HOME"));
        Jurno.logger().info("java.home: " + PropertyUtil.valueOf("java.home"));
        // The supplier defers building the full properties dump until FINEST is actually enabled.
        Jurno.logger().finest(() -> {
            Properties prop = Jurno.writer().getMetadata();
            return prop.toString();
        });

        Jurno.logger().info("Attaching tracker agent ... ");
        Jurno.logger().info("Class Redefinition supported: " + inst.isRedefineClassesSupported());
        Jurno.logger().info("Retransformation supported: " + inst.isRetransformClassesSupported());

        // Registering with canRetransform set to true lets retransformClasses send already-loaded
        // classes through this transformer. Classes defined later pass through it as they load.
        inst.addTransformer(new FlowElementRedef(), true);

        Jurno.logger().info("Flow transformation module registered.");
        // Retransformation runs only for an attach to a running VM. Under premain the target
        // classes have not been loaded before registration.
        if (isvmup) {
            invokeReTransformation(inst);
        }
    }

    private static void invokeReTransformation(Instrumentation inst) {
        Class<?> allLoadedClasses[] = inst.getAllLoadedClasses();

        List<Class<?>> retransformClasses = new ArrayList<>();

        List<String> classDefList = ClassDefs.classDefList();
        // Matching is by exact dotted name, so same-named classes from different loaders are all
        // included.
        for (Class<?> loadedClass : allLoadedClasses) {
            String clazzName = loadedClass.getName();
            if (classDefList.contains(clazzName)) {
                retransformClasses.add(loadedClass);
            }
        }

        try {
            // An empty array is accepted and does nothing when no flow classes are loaded yet.
            inst.retransformClasses(retransformClasses.toArray(new Class[retransformClasses.size()]));
        } catch (UnmodifiableClassException e) {
            Jurno.logger().log(Level.SEVERE, "Class Modification fault >> " + e.getLocalizedMessage(), e);
        } finally {
            // The stream handler is null unless console output was enabled. Flushing pushes
            // buffered StreamHandler output out after the retransformation messages.
            Optional.ofNullable(Jurno.writer().getStreamHandler()).ifPresent(Handler::flush);
        }
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    private static void loggerConfigurations(String agentArgs) {

        System.out.println("WmUnitTestManager -- agent confiurations: " + agentArgs);
        
        String logLevel = "INFO";
        String addSystemStream = "false";

        // Expected form is log=level=<LEVEL>,addSystemStream=<bool>, with level first and
        // addSystemStream second. For example, "log=level=FINE,addSystemStream=true" splits into
        // "" and "level=FINE,addSystemStream=true", then into the two settings, giving FINE and
        // true. Without "log=" the split has one element and the defaults INFO and false stay.
        if (agentArgs != null && !agentArgs.isEmpty()) {
            String[] logSpecs = agentArgs.split("log=");

            if (logSpecs.length == 2 && logSpecs[1] != null && !logSpecs[1].isEmpty()) {

                String[] logConfigs = logSpecs[1].split(",");

                if (logConfigs.length > 0) {

                    if (logConfigs[0] != null) {

                        String[] levelVals = logConfigs[0].split("level=");

                        if (levelVals.length == 2 && levelVals[1] != null && !levelVals[1].isEmpty()) {
                            logLevel = levelVals[1];
                        }
                    }
                }

                if (logConfigs.length > 1) {

                    if (logConfigs[1] != null) {

                        String[] addSystemStreamVals = logConfigs[1].split("addSystemStream=");

                        if (addSystemStreamVals.length == 2 && addSystemStreamVals[1] != null
                            && !addSystemStreamVals[1].isEmpty()) {
                            addSystemStream = addSystemStreamVals[1];
                        }

                    }
                }
            }
        }       
        
        try {
            // The file handler is always requested here, and the overwrite flag is set for every
            // value.
            VmAttachUtil.logConfiguration(logLevel, "True", addSystemStream, true);
        } catch (IOException e) {
            Jurno.writer().logError(e);
        }     
    }

    /**
     * Standalone check of the same parsing with a fixed argument string. With
     * "log=,addSystemStream=true", the text after "log=" splits into "" and
     * "addSystemStream=true". The empty first part holds no "level=", so logLevel keeps FINEST,
     * and the output is "logLevel = FINEST, addSystemStream = true".
     */
    public static void main(String args[]) {

        String logLevel = "FINEST";
        String addSystemStream = "false";

        String agentArgs = "log=,addSystemStream=true";

        if (agentArgs != null && !agentArgs.isEmpty()) {
            String[] logSpecs = agentArgs.split("log=");

            if (logSpecs.length == 2 && logSpecs[1] != null && !logSpecs[1].isEmpty()) {

                String[] logConfigs = logSpecs[1].split(",");

                if (logConfigs.length > 0) {

                    if (logConfigs[0] != null) {

                        String[] levelVals = logConfigs[0].split("level=");

                        if (levelVals.length == 2 && levelVals[1] != null && !levelVals[1].isEmpty()) {
                            logLevel = levelVals[1];
                        }
                    }
                }

                if (logConfigs.length > 1) {

                    if (logConfigs[1] != null) {

                        String[] addSystemStreamVals = logConfigs[1].split("addSystemStream=");

                        if (addSystemStreamVals.length == 2 && addSystemStreamVals[1] != null
                            && !addSystemStreamVals[1].isEmpty()) {
                            addSystemStream = addSystemStreamVals[1];
                        }

                    }
                }
            }
        }
        
        System.out.println(MessageFormat.format("logLevel = {0}, addSystemStream = {1}", logLevel, addSystemStream));
    }

    private static void propertyConfigurations(Instrumentation inst) {

        instrumentation = inst;
        // System properties is a Hashtable of objects, so put can store the Instrumentation object
        // under this key. getProperty would return null for it because the value is not a String.
        System.getProperties().put(PROPERTY_INSTRUMENTATION_INSTANCE, inst);
        System.setProperty("__WmServiceMockBciGlobalFlag", Boolean.TRUE.toString());
    }

}
