package org.eclipse.osgi.internal.baseadaptor;

/**
 * Test stand-in named as Eclipse's bundle class loader
 */
public class DefaultClassLoader
{
  /**
   * @return the bundle
   */
  public Object getBundle()
  {
    // Rendered after the "EclipseClassLoader for " prefix as the bundle.
    return "org.example.eclipse";
  }
}
