/*
 * Connects a Javassist ClassPool to the class loader of a running webMethods Integration Server,
 * and records logging settings. attachServerClassLoaders finds the server's thread by exact name
 * through integrationServerThread. It then asks ServerClassLoader for its current loader through
 * that thread's context loader and appends that loader to the pool. If no such thread exists it
 * throws before touching the pool. logConfiguration writes three normalized settings through
 * NSSvcCoverage and then reconfigures the shared Jurno logger with forced handler replacement.
 */
package wm.bci;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.logging.Level;

import javassist.ClassPool;
import javassist.LoaderClassPath;

import wm.bci.internal.Jurno;
import wm.bci.internal.NSSvcCoverage;

public class VmAttachUtil {

    public final static String THREAD_WEBMETHODS_INTEGRATION_SERVER = "webMethods Integration Server";
    public final static String COM_WM_APP_B2B_SERVER_SERVER_CLASS_LOADER = "com.wm.app.b2b.server.ServerClassLoader";

    /**
     * Reads until read returns -1, copying only the bytes actually read from each 4096-byte chunk.
     * The stream is left open for the caller to close, and an empty stream gives an empty array.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            int bytesRead = in.read(buf);
            if (bytesRead == -1) {
                break;
            }
            out.write(buf, 0, bytesRead);
        }
        return out.toByteArray();
    }

    public static void attachServerClassLoaders(ClassPool classPool) throws Exception{
        Thread integrationServer = integrationServerThread();
        if (integrationServer == null) {
            throw new Exception(MessageFormat
                .format("''{0}'' thread detection failed.", THREAD_WEBMETHODS_INTEGRATION_SERVER));
        }

        ClassLoader integrationServerClassLoader = integrationServerClassLoader(integrationServer);

        // Appending keeps any class paths already in the pool ahead of the server loader in
        // Javassist's lookup order.
        classPool.appendClassPath(new LoaderClassPath(integrationServerClassLoader));

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static ClassLoader integrationServerClassLoader(Thread integrationServerThread) throws Exception {
        // The server loader class is resolved through the thread's context loader, so the lookup
        // does not depend on this class's own loader. Its no-argument getCurrent method is then
        // called reflectively and the result is cast to ClassLoader.
        Class serverclassloader = integrationServerThread.getContextClassLoader()
            .loadClass(COM_WM_APP_B2B_SERVER_SERVER_CLASS_LOADER);
        Method getCurrentMethod = serverclassloader.getDeclaredMethod("getCurrent");
        return (ClassLoader) getCurrentMethod.invoke(serverclassloader);
    }

    /**
     * Detect IS thread based on its name. It is fragile and might fail in all
     * possible use cases.
     */
    public static Thread integrationServerThread() {

        ThreadGroup root = Thread.currentThread().getThreadGroup();

        ThreadMXBean thbean = ManagementFactory.getThreadMXBean();

        // Starts from the live thread count and doubles it before each try. enumerate silently
        // drops threads that do not fit, so a full array (n == nAlloc) means some may be missing
        // and the loop retries. For example, 40 live threads give an 80-slot array; if 80 come
        // back, 160 slots are tried next. Only the current thread's group and its subgroups are
        // scanned.
        int nAlloc = thbean.getThreadCount();
        int n = 0;
        Thread[] threads;
        do {
            nAlloc *= 2;
            threads = new Thread[nAlloc];
            n = root.enumerate(threads, true);
        } while (n == nAlloc);

        Thread integrationServer = null;
        for (Thread thread : threads) {
            // the array is only partly filled by enumerate
            if (thread != null && thread.getName().equals(THREAD_WEBMETHODS_INTEGRATION_SERVER)) {
                integrationServer = thread;
                break;
            }
        }
        return integrationServer;
    }
    
    public static void logConfiguration(String level, String addFileLogger, String addSystemStream, boolean overwriteProp) throws IOException {
        // Level.parse accepts a level name or an integer value and throws IllegalArgumentException
        // for anything else, so "800" is stored as "INFO". Each flag becomes "true" only for a
        // case-insensitive "true", and "false" for anything else, including null.
        NSSvcCoverage.appendTempProperties("Level", Level.parse(level).getName(), overwriteProp);
        NSSvcCoverage.appendTempProperties("addFileHandler", Boolean.parseBoolean(addFileLogger) ? Boolean.TRUE.toString(): Boolean.FALSE.toString(), overwriteProp);
        NSSvcCoverage.appendTempProperties("addSystemStreamHandler", Boolean.parseBoolean(addSystemStream) ? Boolean.TRUE.toString() : Boolean.FALSE.toString(), overwriteProp);
        
        // configure reloads the metadata, and the force flag makes it remove existing stream and
        // file handlers so the new settings apply to fresh ones.
        Jurno.writer().configure(true);
    }
}
