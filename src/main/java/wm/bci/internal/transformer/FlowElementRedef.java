/*
 * A java.lang.instrument transformer that uses Javassist to rewrite selected flow classes so that
 * chosen methods report events to an event store at run time. transform acts only on class names
 * listed by ClassDefs.classDefListNative that have not been processed yet. It configures the
 * logger once, adds the server class loaders to the default ClassPool, records that pool, and
 * passes each declared method to doTransform. doTransform picks a method by a "class_method" key,
 * confirms its parameter types through methodSignatureMatched, and inserts source built by
 * getProxyMethodbody. The static list of processed names is shared across calls.
 */
package wm.bci.internal.transformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import wm.bci.VmAttachUtil;
import wm.bci.internal.ClassDefs;
import wm.bci.internal.Jurno;
import wm.bci.internal.NSSvcCoverage;
import wm.bci.internal.PropertyUtil;

public class FlowElementRedef implements ClassFileTransformer {
	
	/**
	 * A name is added after each attempt, whether it succeeded or failed, so a class is processed
	 * at most once per list content.
	 */
	private static final List<String> __INSTRUMENTED_FLOWELEMENT = new ArrayList<>();

	private static List<String> classDefList = ClassDefs.classDefListNative();

	/**
	 * The last pool passed in by transform; it stays null until the first listed class is seen.
	 */
	private static ClassPool extendedClassPool = null;
	/**
	 * Set only after configure succeeds, so an IOException leaves it false and the next listed
	 * class tries again.
	 */
	private static boolean isLoggerConfigured = false;

	@Override
	public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {

		byte[] byteCode = classfileBuffer;
		// Classes not in the list, or already processed, are returned as the original buffer.
		if (classDefList.contains(className) && !__INSTRUMENTED_FLOWELEMENT.contains(className)) {
			CtClass ctClass = null;

			final ClassPool classPool = ClassPool.getDefault();
			// The defining loader is appended on every matching call, so types it can see can be
			// resolved when the inserted source is compiled.
			classPool.appendClassPath(new LoaderClassPath(loader));

			// Configure Jurno Logger - optional
			try {
				if (!isLoggerConfigured) {
					Jurno.writer().configure(false);
					isLoggerConfigured = true;
				}
			} catch (final IOException ioexception) {
				System.err.println("WmUnitTestManager -- Error setting up logger.");
			}

			// Attach the server class loaders to the class pool.
			try {
				// A failure is logged and processing goes on; compilation below then relies only
				// on the paths already in the pool.
				VmAttachUtil.attachServerClassLoaders(classPool);
			} catch (Exception attachException) {
				Jurno.logger().log(Level.SEVERE, "Server classloaders attachment failure", attachException);
			}

			setExtendedClassPool(classPool);

			try {
				// makeClass parses the bytes being loaded instead of looking the class up, so
				// those exact bytes are the ones modified.
				ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
				Jurno.logger().log(Level.FINER, ctClass.getName() + " : " + ctClass.getSimpleName());
				final CtMethod[] methods = ctClass.getDeclaredMethods();
				for (CtMethod ctMethod : methods) {
					Jurno.logger().finest("Method " + ctMethod.getLongName());
					doTransform(ctClass, ctMethod);
				}

				// From here on byteCode holds the modified class, even if a later step throws.
				byteCode = ctClass.toBytecode();
				ctClass.detach();

				// Writes the class file under <java.io.tmpdir>/.utf, the same folder NSSvcCoverage
				// uses for its properties file.
				ctClass.debugWriteFile(PropertyUtil.JAVA_IO_TMPDIR +File.separator+ NSSvcCoverage.UTF_TEMP_DIR );


			} catch (IOException | RuntimeException | CannotCompileException e) {
				Jurno.logger().log(Level.SEVERE,
						className + " processing failed .. Reason: " + e.getLocalizedMessage());
			}

			__INSTRUMENTED_FLOWELEMENT.add(className);

			Jurno.logger().log(Level.FINER, className + " processing attempt complete.");

		}
		return byteCode;
	}

	/**
	 * The switch key is "<class>_<method>", for example "com.wm.lang.flow.FlowState_pop"; methods
	 * without a case are left as they are. In the inserted source, $1 is the first parameter,
	 * $args is all parameters as an Object[], and bare names such as state, fs or mapPath are
	 * compiled against the target class. insertBefore runs at method entry, and insertAfter runs
	 * before a normal return.
	 */
	private void doTransform(final CtClass ctClass, final CtMethod ctMethod) throws CannotCompileException {
		switch (ctClass.getName() + "_" + ctMethod.getName()) {
		case "com.wm.lang.flow.FlowState_invokeNode":
			if (methodSignatureMatched(ctClass, ctMethod, "com.wm.lang.flow.FlowState")) {
				// "start" and "end" are passed with escaped quotes so they compile as string
				// literals.
				ctMethod.insertBefore(getProxyMethodbody("this", "$1", "\"start\""));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			} else {
				return;
			}
			break;

		case "com.wm.lang.flow.FlowState_pop":
			if (methodSignatureMatched(ctClass, ctMethod, "com.wm.lang.flow.FlowState")) {
				ctMethod.insertBefore(getProxyMethodbody("this", "state", "\"end\""));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			} else {
				return;
			}
			break;
		case "com.wm.lang.flow.FlowInvoke_invoke":
			if (methodSignatureMatched(ctClass, ctMethod, "com.wm.lang.flow.FlowInvoke")) {
				// service has no quotes here, so it compiles as a name resolved in FlowInvoke and
				// not as a string.
				ctMethod.insertBefore(getProxyMethodbody("this", "$1", "service"));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			} else {
				return;
			}
			break;	
		case "com.wm.lang.flow.FlowMapInvoke_invokeService":
			if(methodSignatureMatched(ctClass,ctMethod,"com.wm.lang.flow.FlowMapInvoke")) {
				// The before and after calls bracket the service call with start and end events,
				// both built from the same fs and first argument.
				ctMethod.insertBefore(getProxyMethodbody("this","fs","$1","\"start\""));
				ctMethod.insertAfter(getProxyMethodbody("this","fs","$1","\"end\""));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			}else
				return;
			break;
		case "com.wm.lang.flow.FlowMapSet_set":
			if(methodSignatureMatched(ctClass,ctMethod,"com.wm.lang.flow.FlowMapSet")) {
				// $args passes every parameter as one Object[] element of the event array.
				ctMethod.insertBefore(getProxyMethodbody("this","mapSet","data","mapPath","$args"));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			}else
				return;
			break;
		case "com.wm.lang.flow.FlowMapCopy_copy":
			if(methodSignatureMatched(ctClass,ctMethod,"com.wm.lang.flow.FlowMapCopy")) {
				ctMethod.insertBefore(getProxyMethodbody("this","fromPath","toPath","$args"));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			}else
				return;
			break;
		case "com.wm.lang.flow.FlowMapDelete_markDelete":
			if(methodSignatureMatched(ctClass,ctMethod,"com.wm.lang.flow.FlowMapDelete")) {
				ctMethod.insertBefore(getProxyMethodbody("this","$1","mapPath"));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			}else
				return;
			break;
		case "com.wm.lang.flow.FlowMapForEach_loop":
			if(methodSignatureMatched(ctClass,ctMethod,"com.wm.lang.flow.FlowMapForEach")) {
				ctMethod.insertBefore(getProxyMethodbody("this","$1","inarrayPathInfo","outarrayPathInfo","\"start\""));
				ctMethod.insertAfter(getProxyMethodbody("this","$1","inarrayPathInfo","outarrayPathInfo","\"end\""));
				Jurno.logger().log(Level.FINER, "Method instrumented" + ctMethod.getLongName());
			}else
				return;
			break;
		}
	}

	/**
	 * Builds Javassist source for a block that runs only when the server config property
	 * __WmServiceMockBciGlobalFlag equals "true". The block gets the current server class loader
	 * by reflection, locates wm.bci.stats.EventStore through it, obtains a handler from
	 * bci_fs_handler, and calls processEvent with a single Object[] of the given params. Every
	 * type name is fully qualified because Javassist compiles this text inside the target class.
	 */
	private String getProxyMethodbody(String...params) {
		final StringBuffer methodBody = new StringBuffer();
		methodBody.append(
				"boolean globalFlagEnabled = \"true\".equals(com.wm.util.Config.getProperty(null, \"__WmServiceMockBciGlobalFlag\"));\n");
		methodBody.append("if(globalFlagEnabled) { \n");
		methodBody.append("try{\n");
		methodBody.append("java.lang.Class serverClassLoaderClass = java.lang.Class.forName(\"com.wm.app.b2b.server.ServerClassLoader\");\n");
		methodBody.append("java.lang.reflect.Method getCurrentMethod = serverClassLoaderClass.getDeclaredMethod(\"getCurrent\", new java.lang.Class[0]);\n");
		methodBody.append("java.lang.ClassLoader serverClassLoader = (java.lang.ClassLoader) getCurrentMethod.invoke(serverClassLoaderClass, new java.lang.Object[0]);\n");
		methodBody.append("java.lang.reflect.Method locateClassMethod = serverClassLoaderClass.getDeclaredMethod(\"locateClass\", new java.lang.Class[]{java.lang.String.class});\n");
		methodBody.append("java.lang.Class eventStore = (Class) locateClassMethod.invoke(serverClassLoaderClass, new java.lang.String[]{\"wm.bci.stats.EventStore\"});\n");
		methodBody.append("java.lang.reflect.Method eventStoreHandlerMethod = eventStore.getDeclaredMethod(\"bci_fs_handler\", new java.lang.Class[0]);\n");
		methodBody.append("java.lang.Object eventStoreHandler = eventStoreHandlerMethod.invoke(serverClassLoader.loadClass(\"wm.bci.stats.EventStore\"), new java.lang.Object[0]);\n");
		methodBody.append("java.lang.reflect.Method processEventMethod = eventStore.getDeclaredMethod(\"processEvent\", new java.lang.Class[]{java.lang.Object[].class});\n");
		// Params are joined as source text, so ("this","$1","\"start\"") becomes new
		// Object[]{this,$1,"start"}.
		methodBody.append("processEventMethod.invoke(eventStoreHandler, new java.lang.Object[]{new java.lang.Object[]{"+Arrays.asList(params).stream().collect(Collectors.joining(","))+"}});\n");
		// Any exception inside the block is printed and not rethrown, so the instrumented method
		// goes on as usual.
		methodBody.append("}catch(Exception e){\n");
		methodBody.append("e.printStackTrace();\n");
		methodBody.append("}\n");
		methodBody.append("}\n");

		return methodBody.toString();

	}
	
	/**
	 * Looks up the expected method name and the ";"-joined parameter list in
	 * ClassDefs.MethodIdentifier under "<class>_<method>", then compares that list with the actual
	 * parameter types. Example: parameters (com.wm.lang.flow.FlowState, int) produce
	 * "com.wm.lang.flow.FlowState;int", which must match exactly. A NotFoundException while
	 * resolving the types is logged and counts as no match.
	 */
	private boolean methodSignatureMatched(final CtClass ctClass, final CtMethod ctMethod, final String clazzIdentifier) {
		try {
			final String methodName = ClassDefs.MethodIdentifier.getMethodName(clazzIdentifier + "_" + ctMethod.getName());
			if(!ctMethod.getName().equals(methodName)) return false;
			
			final String defParams = ClassDefs.MethodIdentifier.getParams(clazzIdentifier + "_" + ctMethod.getName(),methodName);
			if(defParams == null) return false;
			
			final String paramTypeNames = Arrays.stream(ctMethod.getParameterTypes()).map(CtClass::getName).collect(Collectors.joining(";"));
			if (defParams.equals(paramTypeNames)) {
				return true;
			} else {
				return false;
			}
		}catch(NotFoundException e) {
			Jurno.logger().log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * @return the extendedClassPool
	 */
	public static ClassPool getExtendedClassPool() {
		return extendedClassPool;
	}

	/**
	 * @param extendedClassPool the extendedClassPool to set
	 */
	public static void setExtendedClassPool(ClassPool extendedClassPool) {
		FlowElementRedef.extendedClassPool = extendedClassPool;
	}

	/**
	 * @return the __INSTRUMENTED_FLOWELEMENT
	 */
	public static List<String> getInstrumentedFlowelement() {
		// Returns the same list object that transform checks and adds to, not a copy.
		return __INSTRUMENTED_FLOWELEMENT;
	}
	
}
