package dalberio.platform.util.compiler;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

/**
 * Thrown by CharSequenceCompiler when source does not compile or its class cannot be loaded; the
 * compiler's diagnostics travel with it.
 */
public class CharSequenceCompilerException extends Exception {
  private final DiagnosticCollector<JavaFileObject> diagnostics;

  public CharSequenceCompilerException(String message, Throwable cause, DiagnosticCollector<JavaFileObject> diagnostics) {
    super(message, cause);
    this.diagnostics = diagnostics;
  }

  public DiagnosticCollector<JavaFileObject> getDiagnostics() {
    return diagnostics;
  }
}
