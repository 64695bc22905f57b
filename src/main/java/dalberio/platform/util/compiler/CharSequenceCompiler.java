/*
 * Compiles one Java source string in memory and returns the loaded class, checked against the
 * types given. compile hands javac a source object that serves the string and a file manager whose
 * output objects store each class file's bytes in classBytes when they are closed. The instance's
 * class loader then defines classes from that map on request. That loader keeps the first
 * definition of a name, so later compiles of the same name by this instance get the class loaded
 * before.
 */
package dalberio.platform.util.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles Java source held in memory with javax.tools and loads the classes it gives through a
 * class loader under the given parent, so the generated class sees the types it implements.
 */
public class CharSequenceCompiler<T> {
  /**
   * Returns null on a runtime that has no javac, so this class needs a JDK.
   */
  private final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
  private final List<String> options = new ArrayList<>();
  // Class bytes by binary name, filled by the compiler and read by the loader.
  private final Map<String, byte[]> classBytes = new ConcurrentHashMap<>();
  private final ClassLoader loader;

  /**
   * The options are copied once, and each compile adds -classpath to its own copy, so the stored
   * list never grows.
   */
  public CharSequenceCompiler(ClassLoader parent, Iterable<String> options) {
    if (options != null)
      options.forEach(this.options::add);
    // Only findClass is overridden, so the parent is asked first and classBytes is read only for
    // names the parent cannot load.
    loader = new ClassLoader(parent) {
      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] b = classBytes.get(name);
        if (b == null)
          throw new ClassNotFoundException(name);
        return defineClass(name, b, 0, b.length);
      }
    };
  }

  /**
   * The class path given to javac is the JVM's, plus the location of each of types, which covers
   * a launcher (such as a test runner) whose class path is only a manifest jar.
   */
  public Class<T> compile(String qualifiedClassName, CharSequence source, DiagnosticCollector<JavaFileObject> diagnostics,
                          Class<?>... types) throws CharSequenceCompilerException {
    // A null collector is replaced so that a failure can still carry diagnostics inside the
    // exception.
    if (diagnostics == null)
      diagnostics = new DiagnosticCollector<>();
    StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
    for (Class<?> type : types) {
      // Classes from the bootstrap loader, such as java.lang types, have no code source and add
      // nothing to the path.
      if (type.getProtectionDomain().getCodeSource() != null) {
        try {
          // A location that is not a file URI makes toURI or new File throw, and that type is then
          // left off the path.
          cp.append(File.pathSeparator).append(new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignore) {
        }
      }
    }
    List<String> opts = new ArrayList<>(options);
    opts.add("-classpath");
    opts.add(cp.toString());

    JavaFileObject src = new SimpleJavaFileObject(URI.create("string:///" + qualifiedClassName.replace('.', '/')
        + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
      }
    };
    StandardJavaFileManager std = compiler.getStandardFileManager(diagnostics, null, null);
    // Only output is redirected, so sources and platform classes are still resolved by the
    // standard manager.
    JavaFileManager fm = new ForwardingJavaFileManager<JavaFileManager>(std) {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                                                 FileObject sibling) {
        // Called for each class file javac writes, nested and anonymous classes included, with its
        // binary name such as a.b.C$1.
        return new SimpleJavaFileObject(URI.create("bytes:///" + className.replace('.', '/') + kind.extension), kind) {
          @Override
          public OutputStream openOutputStream() {
            return new ByteArrayOutputStream() {
              @Override
              public void close() {
                // The bytes become visible to the loader only when javac closes the stream.
                classBytes.put(className, toByteArray());
              }
            };
          }
        };
      }
    };

    if (!compiler.getTask(null, fm, diagnostics, opts, null, Collections.singletonList(src)).call())
      throw new CharSequenceCompilerException("Compilation failed for [" + qualifiedClassName + "]", null, diagnostics);

    Class<T> clazz;
    try {
      // Only the top-level class is loaded here; nested classes are defined later on demand from
      // classBytes. The cast is unchecked.
      clazz = (Class<T>) loader.loadClass(qualifiedClassName);
    } catch (ClassNotFoundException ex) {
      throw new CharSequenceCompilerException("Unable to load [" + qualifiedClassName + "]", ex, diagnostics);
    }
    // Every type passed must be a supertype of the result, otherwise an unchecked
    // ClassCastException is thrown rather than CharSequenceCompilerException.
    for (Class<?> type : types) {
      if (!type.isAssignableFrom(clazz))
        throw new ClassCastException(qualifiedClassName + " is not a " + type.getName());
    }
    return clazz;
  }
}
