/*
 * Holds string keys for the redefine services and their parameters, and keeps a per-process
 * properties file in the temp directory. tempPropFile builds the path
 * <java.io.tmpdir>/.utf/_bciProp-<pid> and creates the folder and an empty file when they are
 * missing. loadMetadata reads that file, and appendTempProperties reads it, may set one key, then
 * rewrites the whole file. Each call reopens the file, so callers share state only through what is
 * on disk.
 */
package wm.bci.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class NSSvcCoverage {

	public static final String svc_redefine_attach = "wm.bci.redefine:attach";
	public static final String svc_redefine_attach0 = "wm.bci.redefine:attach0";
	public static final String svc_redefine_clearAll = "wm.bci.redefine:clearAll";
	public static final String svc_redefine_clear = "wm.bci.redefine:clear";
	public static final String svc_redefine_queryServiceMockEvents = "wm.bci.redefine:queryServiceMockEvents";
	public static final String svc_redefine_initialize = "wm.bci.redefine:initialize";
	public static final String svc_redefine_logger = "wm.bci.redefine:logger";
	public static final String svc_redefine_query = "wm.bci.redefine:query";
	public static final String svc_redefine_queryFlag = "wm.bci.redefine:queryFlag";
	public static final String svc_redefine_scopesession = "wm.bci.redefine:scopesession";
	public static final String svc_redefine_shutdown = "wm.bci.redefine:shutdown";
	public static final String svc_redefine_vdetach = "wm.bci.redefine:vdetach";
	
	public static final String svc_param_key_action = "action";
	public static final String svc_param_attached = "attached";
	public static final String svc_param_detached = "detached";
	public static final String svc_param_key_querySubject = "querySubject";
	public static final String svc_param_key_elementStruct = "elementStruct";
	public static final String svc_param_key_packageFilter = "packageFilter";
	public static final String svc_param_key_testid = "testId";
	public static final String svc_param_executionPath = "executionPath";
	public static final String svc_param_elementPath = "elementPath";
	public static final String svc_param_coverageInfo = "coverageInfo";
	public static final String svc_param_packageServiceCoverage = "packageServiceCoverage";
	public static final String svc_param_packageCoverageInfo = "packageCoverageInfo";
	public static final String svc_param_fullDepth = "fullDepth";
	public static final String svc_param_cascadedByNamespace = "cascadedByNamespace";
	public static final String svc_param_regularDepthWithNoCascase = "regularDepthWithNoCascade";
	public static final String svc_param_agentAlreadyAttached = "agentAlreadyAttached";
	public static final String svc_param_agentAttachedOnJVMStartUp = "agentAttachedOnJVMStartUp";
	public static final String IKEY_LEVEL = "Level";
	public static final String SEPARATOR_COLONS = "::";
	public static final String UTF_TEMP_DIR =".utf";
	public static final String ServiceMockpackage = "WmUnitTestManager";
	public static final String _keyServiceMockConfigDir = "serviceMockConfigDir";
	public static final String _keyServerLogDir = "serverLogDir";
	public static final String _keyAddSystemStreamHandler = "addSystemStreamHandler";
	public static final String _keyAddFileHandler = "addFileHandler";
	/**
	 * Matches the config key read by the code that FlowElementRedef.getProxyMethodbody injects;
	 * events are sent only when that property equals "true".
	 */
	public static final String WMSERVICEMOCK_BCI_GLOBAL_FLAG = "__WmServiceMockBciGlobalFlag";
	public static final String hashSeparator = "--------------------------------------------------------------";
	
	/**
	 * Existing entries are loaded first because the FileOutputStream opened below truncates the
	 * file. The key is set only when absent or when overwriteProp is true. Example: if the file
	 * holds Level=INFO, calling ("Level","FINE",false) keeps INFO, while calling with true stores
	 * FINE.
	 */
	public static void appendTempProperties(String key, String value, boolean overwriteProp) throws IOException{
		Properties prop = loadMetadata(null);
		
		// The output stream is opened only after loadMetadata has closed its input; opening it
		// earlier would empty the file before it was read.
		try(OutputStream output = new FileOutputStream(tempPropFile())){
			if(prop.getProperty(key) == null || overwriteProp){
				prop.setProperty(key, value);
			}
			// store writes the comment, a timestamp line and then every property, replacing the
			// previous contents.
			prop.store(output, "For Usage of WmUnitTestManager Internal logger.");
		}
	}
	
	/**
	 * The file is created empty when missing, so loadMetadata can open it for reading even on
	 * first use. Example: for pid 4242 the name is _bciProp-4242, so each JVM process id has its
	 * own file.
	 */
	public static File tempPropFile() throws IOException{
		final String tempPropFilePrefix = "_bciProp-";
		// normalize removes redundant segments such as "." from the joined path.
		final Path utfTempDirectory = Paths.get(PropertyUtil.JAVA_IO_TMPDIR, UTF_TEMP_DIR).normalize();
		if(!utfTempDirectory.toFile().exists()) Files.createDirectories(utfTempDirectory);
		final File tempPropFile = Paths.get(utfTempDirectory.toString(),tempPropFilePrefix + getProcessId()).toFile();
		if(!tempPropFile.exists()) tempPropFile.createNewFile();
		return tempPropFile;
	}
	
	/**
	 * When propToLoad is given, entries from the file are added to it and replace keys of the same
	 * name, and that same object is returned; null yields a new Properties.
	 */
	public static Properties loadMetadata(Properties propToLoad) throws IOException{
		Properties prop = propToLoad == null ? new Properties() : propToLoad;
		
		try(InputStream input = new FileInputStream(tempPropFile())){
			prop.load(input);
		}
		
		return prop;
	}
	
	/**
	 * The RuntimeMXBean name on common JVMs has the form "pid@host", so "4242@buildhost" yields
	 * "4242".
	 */
	public static String getProcessId() { // get the pid of current jvm.
		String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
		return nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
	}
}
