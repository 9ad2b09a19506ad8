/*
 * Declares the one accessor through which an implementer hands out its JavaClassLoader wrapper.
 */
package ixtanix.java_util;

public interface MainJavaObject
{
    JavaClassLoader getJavaClassLoader();
}
