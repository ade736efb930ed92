package de.obvetec.j2ee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

/**
 * Session attribute that calls the registered callbacks when its session ends (or the attribute is
 * removed), so no listener needs to be registered in web.xml.
 */
public class SessionObserver implements HttpSessionBindingListener
{
	private final static Logger logger = Logger.getLogger(SessionObserver.class);

	private final static String ATTRIBUTE = SessionObserver.class.getName();

	/** Finds a callback's observer for removeCallback, which gets no session. */
	private final static Map<Callback, SessionObserver> callback2observer = new HashMap<Callback, SessionObserver>();

	/**
	 * Called once when the session of the callback ends.
	 */
	public interface Callback
	{
		void sessionDestroyed();
	}

	private final List<Callback> callbacks = new ArrayList<Callback>();

	private SessionObserver()
	{
	}

	public static void addCallback(HttpSession session, Callback callback)
	{
		synchronized (callback2observer)
		{
			SessionObserver observer = (SessionObserver) session.getAttribute(ATTRIBUTE);
			if (observer == null)
			{
				observer = new SessionObserver();
				session.setAttribute(ATTRIBUTE, observer);
			}
			observer.callbacks.add(callback);
			callback2observer.put(callback, observer);
		}
	}

	public static void removeCallback(Callback callback)
	{
		synchronized (callback2observer)
		{
			SessionObserver observer = callback2observer.remove(callback);
			if (observer != null)
				observer.callbacks.remove(callback);
		}
	}

	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	/**
	 * Runs outside the lock, because a callback may remove itself.
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		List<Callback> ended;
		synchronized (callback2observer)
		{
			ended = new ArrayList<Callback>(callbacks);
			callbacks.clear();
			for (Callback callback : ended)
				callback2observer.remove(callback);
		}
		for (Callback callback : ended)
		{
			try
			{
				callback.sessionDestroyed();
			}
			catch (RuntimeException e)
			{
				logger.error("session callback failed", e);
			}
		}
	}
}
