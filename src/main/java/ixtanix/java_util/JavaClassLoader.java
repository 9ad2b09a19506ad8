/*
 * Wraps a ClassLoader given at construction and forwards lookups by class name to it, so a missing
 * class still raises ClassNotFoundException.
 */
package ixtanix.java_util;

public class JavaClassLoader
{
    private ClassLoader classLoader;

    public JavaClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public Class<?> loadClass(final String aClassName) throws ClassNotFoundException
    {
        return this.classLoader.loadClass(aClassName);
    }
}
