/*
 * Servlet context listener that does nothing at startup. On web application shutdown it stops
 * three background threads: the engine properties reload, the utility properties reload and the
 * form context state check.
 */
package de.obvetec.forms.j2ee;

import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormContext;
import de.obvetec.util.PropertiesFile;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener
{

    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {
	// free resources
	EngineProperties.getInstance().stopReloadThread();
	PropertiesFile.stopUtilsPropertiesReloadThread();
	FormContext.stopCheckStateThread();
    }
}
