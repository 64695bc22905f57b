package dalberio.platform.util.compiler;

/**
 * Supplies the source code of a class implementing the given interface
 */
public interface ISourceCode<T> {
  /**
   * Returns source that must declare className and implement ifc.
   */
  String get(Class<T> ifc, String className);
}
