/*
 * Compiles one Java source string with the system compiler and can then load the result, keeping
 * source and class files in memory. One instance is built at class initialization; its constructor
 * works out a classpath string once from the loader that loaded this class, trying several loader
 * layouts in turn, and every compilation reuses that string. Each call routes javac output into
 * ByteFileObjects held by an ObjectFileManager, and compileAndLoad hands those bytes to a new
 * DynamicClassLoader whose parent is that same loader. Failures become an Exception listing each
 * diagnostic with its source line and a caret.
 */
package com.mivaro.rsf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles Java source code in memory and loads the resulting classes.
 */
public class DynamicCompiler {

    private final Logger logger = LoggerFactory.getLogger(DynamicCompiler.class);

    /**
     * A RuntimeException from buildClassPath surfaces here as ExceptionInInitializerError, and
     * later uses of the class then fail with NoClassDefFoundError.
     */
    private static DynamicCompiler instance = new DynamicCompiler();

    /**
     * Serves both as the classpath source and as the parent of every DynamicClassLoader, so
     * compiled code links against the classes javac compiled it against.
     */
    private ClassLoader parentClassLoader;

    /**
     * Entries are joined with File.pathSeparator, and most branches leave a trailing separator;
     * the string is passed as javac's -classpath as it stands.
     */
    private String classpath;

    public static DynamicCompiler getInstance() {
        return instance;
    }

    private DynamicCompiler() {
        parentClassLoader = getClass().getClassLoader();
        buildClassPath();
    }

    @SuppressWarnings("ConstantConditions")
    private void buildClassPath() throws RuntimeException {
        try {
            String jbossModules = "org.jboss.modules.ModuleClassLoader";
            // Branches are tried in this order, by loader type or by exact loader class name, and
            // the first match decides.
            if (parentClassLoader instanceof URLClassLoader) {
                StringBuilder sb = new StringBuilder();
                // getFile keeps escape sequences such as %20; javac needs the decoded path. A URL
                // that is no valid URI is already unescaped and is taken as it is.
                for (URL url : ((URLClassLoader) parentClassLoader).getURLs()) {
                    String p = url.getFile();
                    try {
                        p = new URI(p).getPath();
                    } catch (URISyntaxException ignore) {
                    }
                    sb.append(p).append(File.pathSeparator);
                }
                classpath = sb.toString();
                logger.info("Classpath:" + classpath);
            } else if (jbossModules.equals(parentClassLoader.getClass().getName())) {
                // These classes are looked up by name through the parent loader, so they are
                // needed only when this branch runs.
                Class VFS = ClassUtils.forName("org.jboss.vfs.VFS", parentClassLoader);
                Class VFSUtils = ClassUtils.forName("org.jboss.vfs.VFSUtils", parentClassLoader);

                StringBuilder sb = new StringBuilder();
                // Each root resource URL is a virtual path; it is mapped to a VFS file, then to
                // its physical URI, whose path getRealPath rewrites.
                Enumeration<URL> urls = parentClassLoader.getResources("/");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    String p = url.getFile();
                    Object vFile = MethodUtils.invokeStaticMethod(VFS, "getChild", p);
                    URI physicalUri = (URI) MethodUtils.invokeStaticMethod(VFSUtils, "getPhysicalURI", vFile);
                    sb.append(getRealPath(physicalUri.getPath())).append(File.pathSeparator);
                }
                classpath = sb.toString();
                logger.info("Classpath:" + classpath);
            } else if ("com.ibm.ws.classloader.CompoundClassLoader".equals(parentClassLoader.getClass().getName())) {
                classpath = (String) MethodUtils.invokeMethod(parentClassLoader, "getClassPath", null);
                logger.info("Classpath:" + classpath);
            } else if (parentClassLoader.getClass().getName().startsWith("org.eclipse.osgi.internal.")) {
                Object manager = MethodUtils.invokeMethod(parentClassLoader, "getClasspathManager", null);
                Object[] entries = (Object[]) MethodUtils.invokeMethod(manager, "getHostClasspathEntries", null);
                StringBuilder sb = new StringBuilder();
                for (Object entry : entries) {
                    Object bundleFile = MethodUtils.invokeMethod(entry, "getBundleFile", null);
                    File baseFile = (File) MethodUtils.invokeMethod(bundleFile, "getBaseFile", null);
                    String p = baseFile.getPath();
                    sb.append(p).append(File.pathSeparator);
                }
                classpath = sb.toString();
                logger.info("Classpath:" + classpath);
            } else if ("com.simontuffs.onejar.JarClassLoader".equals(parentClassLoader.getClass().getName())) {
                StringBuilder sb = new StringBuilder();
                String oneJarName = System.getProperty("java.class.path");
                sb.append(oneJarName).append(File.pathSeparator);

                // Nested jars are written under their entry names, such as lib/a.jar, relative to
                // the working directory, and those relative names go on the classpath; the lib
                // directory is created first because FileOutputStream does not create parent
                // directories.
                new File("lib").mkdir();

                // extract the nested lib/*.jar files so that javac can see them
                JarFile jarFile = new JarFile(oneJarName);
                try {
                    Enumeration<JarEntry> jarEntries = jarFile.entries();
                    while (jarEntries.hasMoreElements()) {
                        JarEntry jarEntry = jarEntries.nextElement();
                        if (jarEntry.isDirectory()) {
                            continue;
                        }
                        String jarName = jarEntry.getName();
                        if (jarName.startsWith("lib/") && jarName.endsWith(".jar")) {
                            InputStream inputStream = jarFile.getInputStream(jarEntry);
                            if (inputStream != null) {
                                OutputStream outputStream = new FileOutputStream(jarName);
                                FileCopyUtils.copy(inputStream, outputStream);
                                sb.append(jarName).append(File.pathSeparator);
                                inputStream.close();
                                outputStream.close();
                            }
                        }
                    }
                } finally {
                    jarFile.close();
                }
                classpath = sb.toString();
                logger.info("Classpath:" + classpath);
            } else {
                // Java 9+ application class loaders are not URLClassLoaders.
                classpath = System.getProperty("java.class.path");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rewrites a path ending in /contents/ to a directory named after the jar. Example:
     * /app/lib/foo.jar-x/contents/ becomes /app/lib/foo.jar-x/foo.jar/. Such a path with no '-'
     * makes substring throw StringIndexOutOfBoundsException; other paths return unchanged.
     */
    private String getRealPath(String path) {
        if (path.endsWith("/contents/")) {
            String jarPath = path.substring(0, path.lastIndexOf('-'));
            String jarName = jarPath.substring(jarPath.lastIndexOf('/'));
            return path.substring(0, path.lastIndexOf("/contents/")) + jarName + '/';
        }
        return path;
    }

    /**
     * Only checks that the source compiles: the bytes collected by the file manager are dropped
     * when the method returns, and nothing is loaded.
     */
    public void compile(String className, String javaCode) throws Exception {
        // Null on a runtime that ships no javac, and the call on it below then fails with
        // NullPointerException.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

        ObjectFileManager fileManager = new ObjectFileManager(compiler.getStandardFileManager(diagnostics, null, null));
        List<StringFileObject> compileUnits = new ArrayList<StringFileObject>(1);
        // The class name must match the source's public top-level class, because javac checks it
        // against the file name built in StringFileObject.
        compileUnits.add(new StringFileObject(className, javaCode));
        List<String> options = new ArrayList<String>(5);
        options.add("-XDuseUnsharedTable");
        options.add("-encoding");
        options.add("UTF-8");
        options.add("-classpath");
        options.add(classpath);

        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, options, null, compileUnits);
        // call() returns false on any error; the collector also holds warnings and notes, and all
        // of them go into the exception text.
        boolean success = task.call();
        fileManager.close();
        if (!success) {
            StringBuilder error = new StringBuilder();
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                compilePrint(javaCode, error, diagnostic);
            }
            throw new Exception("Compile error:\n" + error);
        }
    }

    public Class compileAndLoad(String className, String javaCode) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

        ObjectFileManager fileManager = new ObjectFileManager(compiler.getStandardFileManager(diagnostics, null, null));
        List<StringFileObject> compileUnits = new ArrayList<StringFileObject>(1);
        compileUnits.add(new StringFileObject(className, javaCode));
        List<String> options = new ArrayList<String>(5);
        options.add("-XDuseUnsharedTable");
        options.add("-encoding");
        options.add("UTF-8");
        options.add("-classpath");
        options.add(classpath);

        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, options, null, compileUnits);
        boolean success = task.call();
        fileManager.close();
        if (success) {
            // A fresh loader per call lets the same class name be compiled and loaded again, each
            // time as a distinct Class; nested classes from the source sit in the same map and
            // load on demand.
            DynamicClassLoader dynamicClassLoader = new DynamicClassLoader(parentClassLoader, classesByteArraysMap(fileManager));
            // loadClass asks the parent first, so a class of the same name already visible to the
            // parent is returned instead of the new bytes.
            return dynamicClassLoader.loadClass(className);
        } else {
            StringBuilder error = new StringBuilder();
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                compilePrint(javaCode, error, diagnostic);
            }
            throw new Exception("Compile error:\n" + error);
        }
    }

    /**
     * Keys are the binary names javac passed for output, such as pkg.Outer$Inner.
     */
    private Map<String, byte[]> classesByteArraysMap(ObjectFileManager fileManager) {
        Map<String, byte[]> map = new HashMap<String, byte[]>();

        for (String name : fileManager.getClassFileObjectsMap().keySet()) {
            map.put(name, fileManager.getClassFileObjectsMap().get(name).getBytes());
        }

        return map;
    }

    private void compilePrint(String javaCode, StringBuilder error, Diagnostic<? extends JavaFileObject> diagnostic) {
        error.append(diagnostic.getMessage(null)).append('\n');
        // getLineNumber returns Diagnostic.NOPOS (-1) when no position is known; getLine then
        // matches no line and returns the whole source.
        error.append(getLine(javaCode, (int) diagnostic.getLineNumber())).append('\n');
        // Columns are 1-based, so padding to the column puts the caret under that character:
        // column 5 gives four spaces, then ^. A NOPOS column leaves a bare ^.
        error.append(rJust("^", (int) diagnostic.getColumnNumber())).append('\n');
    }

    private String getLine(String source, int line) {
        char[] chars = source.toCharArray();
        int count = 1;
        int n = chars.length;
        int j = 0;

        for (int i = 0; i < n; count++) {
            for (; i < n && chars[i] != '\n' && chars[i] != '\r'; ++i) {
                if (Character.getType(chars[i]) == Character.LINE_SEPARATOR) {
                    break;
                }
            }

            int eol = i;
            if (i < n) {
                if (chars[i] == '\r' && i + 1 < n && chars[i + 1] == '\n') {
                    i += 2;
                } else {
                    i++;
                }
            }
            if (count == line) {
                return source.substring(j, eol);
            }
            j = i;
        }

        // Reached only when no line matched; j then equals n, so the whole source is returned, and
        // an empty source returns itself.
        return j < n ? source.substring(j, n) : source;
    }

    private String rJust(String src, int width) {
        return expand(src, width, ' ', false);
    }

    private String expand(String src, int width, char fillChar, boolean postfix) {
        String result = src;
        if (result.length() < width) {
            char[] temp = new char[width - result.length()];
            for (int i = 0; i < temp.length; ++i) {
                temp[i] = fillChar;
            }
            if (postfix) {
                result = result + new String(temp);
            } else {
                result = new String(temp) + result;
            }
        }
        return result;
    }


    private class StringFileObject extends SimpleJavaFileObject {
        private String content;

        public StringFileObject(String className, String content) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.content = content;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return content;
        }
    }

    private class ByteFileObject extends SimpleJavaFileObject {
        protected final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        public ByteFileObject(String name, Kind kind) {
            super(URI.create("string:///" + name.replace('.', '/') + kind.extension), kind);
        }

        public byte[] getBytes() {
            return bos.toByteArray();
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            return bos;
        }
    }

    private class ObjectFileManager extends ForwardingJavaFileManager {
        private final Map<String, ByteFileObject> classFilesMap = new HashMap<String, ByteFileObject>();

        public ObjectFileManager(StandardJavaFileManager standardManager) {
            super(standardManager);
        }

        /**
         * Sends every output javac produces to memory instead of to an output directory; a second
         * output under the same name replaces the first in the map.
         */
        @Override
        public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
                JavaFileObject.Kind kind, FileObject sibling) throws IOException {
            ByteFileObject currObject = new ByteFileObject(className, kind);
            classFilesMap.put(className, currObject);
            return currObject;
        }

        public Map<String, ByteFileObject> getClassFileObjectsMap() {
            return classFilesMap;
        }

        @Override
        public ClassLoader getClassLoader(JavaFileManager.Location location) {
            return super.getClassLoader(location);
        }
    }

    /**
     * Has no URLs of its own, so a name missing from the map goes to URLClassLoader.findClass and
     * ends in ClassNotFoundException.
     */
    private class DynamicClassLoader extends URLClassLoader {
        private Map<String, byte[]> classFilesMap;

        public DynamicClassLoader(ClassLoader parent, Map<String, byte[]> classFilesMap) {
            super(new URL[0], parent);
            this.classFilesMap = classFilesMap;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (classFilesMap.containsKey(name)) {
                byte[] classFile = classFilesMap.get(name);
                Class<?> clz = defineClass(name, classFile, 0, classFile.length);
                // The bytes are dropped once defined; a repeat request for the name is answered
                // from the loader's cache of loaded classes before findClass is reached.
                releaseClassFile(name);
                return clz;
            } else {
                return super.findClass(name);
            }
        }

        private void releaseClassFile(String name) {
            classFilesMap.remove(name);
        }
    }
}
