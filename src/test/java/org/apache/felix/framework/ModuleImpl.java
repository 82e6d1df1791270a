package org.apache.felix.framework;

/**
 * Test stand-in holding a class named as Felix's bundle class loader
 */
public class ModuleImpl
{
  /** Named as Felix's bundle class loader */
  public static class ModuleClassLoader
  {
    /**
     * @return the bundle
     */
    public Object getBundle()
    {
      // Rendered after the "FelixClassLoader for " prefix as the bundle.
      return "org.example.felix";
    }
  }
}
