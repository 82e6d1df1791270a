package org.knopflerfish.framework;

/**
 * Test stand-in named as Knopflerfish's bundle class loader; it is its own bundle
 */
public class BundleClassLoader
{
  /**
   * @return the bundle
   */
  private Object getBundle()
  {
    // Private and returns this object, so the rendered name comes from getSymbolicName.
    return this;
  }

  /**
   * @return the bundle's symbolic name
   */
  public String getSymbolicName()
  {
    return "org.example.knopflerfish";
  }
}
