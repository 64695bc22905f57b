/*
 * Compiles Java source text into a class with CharSequenceCompiler and, on failure, turns the
 * compiler diagnostics into readable text. compile returns the loaded class, or returns null after
 * writing the class name and each diagnostic to the caller's StringBuilder. Each diagnostic that
 * has a line number is prefixed with that source line.
 */
package dalberio.platform.util.compiler;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * Public API for compiling Java code
 */
public class InlineCompiler<T> {
  private final CharSequenceCompiler<T> compiler;
  public InlineCompiler() {
    compiler = new CharSequenceCompiler<>(getClass().getClassLoader(),null);
  }

  public Class<T> compile(Class<T> ifc, String className, String program, StringBuilder sb) {
    // Split up front so that diagnostics can quote the failing source line.
    String[] lines = program.split("[\\n]");
    try {
      return compiler.compile(className, program, null, ifc);
    } catch (CharSequenceCompilerException ex) {
      if (sb != null) {
        sb.append("ClassName:[").append(className).append("]\n");

        for (Diagnostic<? extends JavaFileObject> diagnostic: ex.getDiagnostics().getDiagnostics()) {
          int l;
          // diagnostic line numbers are 1-based
          if ((l = (int) diagnostic.getLineNumber()) > 0)
            sb.append("Line:").append(l).append(":").append(l <= lines.length ? lines[l - 1] : "").append("\n");
            // Runs for every diagnostic, whether or not it has a line number.
            sb.append(diagnostic.getMessage(null)).append("\n");
        }
      }
      return null;
    }
  }
}
