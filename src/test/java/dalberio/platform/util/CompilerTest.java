/*
 * Checks runtime code generation: a generator registered under a namespace supplies source for an
 * interface, which is compiled in memory and instantiated. A source that fails to compile gives
 * null and a report of the failing line.
 */
package dalberio.platform.util;

import dalberio.platform.util.compiler.ISourceCode;
import dalberio.platform.util.compiler.InlineCompiler;
import dalberio.platform.util.compiler.RTCodegen;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CompilerTest {

    @Test
    void generatedImplementationIsCompiledAndInstantiated() {
        // With no generator registered under a namespace, get returns null.
        assertNull(RTCodegen.get("unknown", ISourceCode.class));
        // The generator receives the interface and the full class name to produce, and must
        // declare the class under that name in the matching package.
        RTCodegen.register("ns", (ifc, className) -> "package dalberio.platform.util.compiler;\n"
                + "public class " + className.substring(className.lastIndexOf('.') + 1) + " implements " + ifc.getName() + " {\n"
                + "  public String get(Class c, String n) { return \"hello \" + n; }\n}\n");
        ISourceCode<?> generated = RTCodegen.get("ns", ISourceCode.class);
        // The generated class is named after the interface with Impl appended, in the compiler
        // package.
        assertEquals("dalberio.platform.util.compiler.ISourceCodeImpl", generated.getClass().getName());
        assertEquals("hello x", generated.get(null, "x"));
    }

    @Test
    void badSourceGivesNullAndTheFailingLine() {
        StringBuilder sb = new StringBuilder();
        String src = "package p;\npublic class BadImpl implements dalberio.platform.util.ICxpsListener {\n"
                + "  public void startup() { int a = \"s\"; }\n}\n";
        // The compile error is written to the StringBuilder, starting with the class name and the
        // offending source line with its number, followed by the compiler's own message.
        assertNull(new InlineCompiler<ICxpsListener>().compile(ICxpsListener.class, "p.BadImpl", src, sb));
        assertTrue(sb.toString().startsWith("ClassName:[p.BadImpl]\nLine:3:  public void startup() { int a = \"s\"; }\n"), sb.toString());
        assertTrue(sb.toString().contains("incompatible types"), sb.toString());
    }
}
