package routines;

/**
 * input/output (i/o) Task Utilities
 */
public class IOTools {

  /**
   * prefixes a relative path (starting with ".") with the optional base path.
   *
   * @param pOptBasePath either an existing path or null
   * @param pPath any path (relative or absolute)
   * @return pOptBasePath + pPath if pPath is relative and a base path is given, else pPath
   */
  public static String absRelPath(String pOptBasePath, String pPath) {
    // Only paths starting with "." are relative. Plain concatenation: the base needs its
    // separator, e.g. "/data/" + "./in.csv".
    return pPath.startsWith(".") && pOptBasePath != null ? pOptBasePath + pPath : pPath;
  }

  /**
   * prefixes a relative path first with the optional sub path and, if still relative, with the optional base path.
   *
   * @param pOptBasePath either an existing path or null
   * @param pOptSubPath either a path or null
   * @param pPath any path (relative or absolute)
   * @return the resulting path
   */
  public static String absRelPath(String pOptBasePath, String pOptSubPath, String pPath) {
    // The sub path is applied first; if the result still starts with ".", the base is prepended,
    // e.g. "/data/", "./in/", "./a" give "/data/./in/./a".
    return absRelPath(pOptBasePath, absRelPath(pOptSubPath, pPath));
  }

} // class
