/*
 * Wraps android.util.Log with a per-class tag and an on/off switch. Each instance builds its tag
 * once at construction: the static package name, a slash, then the class's full name.
 * set_package_name must therefore run before instances are created, because existing tags are not
 * updated afterwards.
 */
package ixtanix.logging;

public class Log
{
    private String m_tag;
    private boolean m_enabled = true;
    private static String package_name = "si_missing_package_name";

    public Log(Class aClass)
    {
        initialise(aClass, true);
    }

    public Log(Class aClass, boolean enabled)
    {
        initialise(aClass, enabled);
    }

    public static void set_package_name(String package_name)
    {
        Log.package_name = package_name;
    }

    public void d(String msg)
    {
        // A disabled instance drops the message here. The same check guards each level.
        if (m_enabled)
        {
            android.util.Log.d(m_tag, msg);
        }
    }

    public void e(String msg)
    {
        if (m_enabled)
        {
            android.util.Log.e(m_tag, msg);
        }
    }

    public void i(String msg)
    {
        if (m_enabled)
        {
            android.util.Log.i(m_tag, msg);
        }
    }

    public void w(String msg)
    {
        if (m_enabled)
        {
            android.util.Log.w(m_tag, msg);
        }
    }

    private void initialise(Class aClass, boolean enabled)
    {
        m_enabled = enabled;
        m_tag = package_name + "/" + aClass.getName();
    }
}
