/*
 * Wires built-in and plugin components into the SDK's managers. loadPlugin first registers three
 * core singletons, then reads res/xml/nmplugin.xml from the app package and, for each recognized
 * start tag, creates the named class by calling its static no-argument getInstance method through
 * reflection and registers it with the managers that tag calls for. Requests and UI views become
 * both ActivityManager lifecycle callbacks and SessionImpl session callbacks, channels go to
 * ActivityManager and ChannelManager, log events only to LogImpl, and deep links only to
 * DeepLinkDispatcher under a host name. Creation and type failures are logged and the entry is
 * skipped.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.uiview.v2.Promotion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ClassLoader {

    private final static String TAG = ClassLoader.class.getName();

    private static class ClassLoaderHolder {
        static final ClassLoader instance = new ClassLoader();
    }

    /**
     * Priority range given to the built-in Promotion view; plugin views set their own range
     * through the location attribute.
     */
    private static final int PROMOTION_VIEW_RANGE_LOWER = 1;
    private static final int PROMOTION_VIEW_RANGE_UPPER = 1000;

    private static final String ATTRIBUTE_NAME_CLASSNAME = "className";
    private static final String ATTRIBUTE_NAME_LOCATION = "location";
    private static final String ATTRIBUTE_NAME_HOST = "host";

    private static final String TAG_NAME_CHANNEL = "Channel";
    private static final String TAG_NAME_REQUEST = "Request";
    private static final String TAG_NAME_UIVIEW = "UIView";
    private static final String TAG_NAME_LOGEVENT = "LogEvent";
    private static final String TAG_NAME_DEEPLINK = "DeepLink";

    /**
     * Deep link host under which AppEventManager is registered.
     */
    private static final String HOST_APP_EVENT_MANAGER  = "app.event.manager";

    public void loadPlugin(Context context) {
        // Core classes are registered before plugins, so in ActivityManager's callback list they
        // come first and are notified before any plugin.
        loadCoreClass();
        loadPluginClass(context);
    }

    private void loadCoreClass() {
        IRequest request = PushImpl.getInstance();
        addRequest(request);

        IUIView uiView = Promotion.getInstance();
        addUIView(PROMOTION_VIEW_RANGE_LOWER, PROMOTION_VIEW_RANGE_UPPER, uiView);

        IDeepLink appEventManager = AppEventManager.getInstance();
        addDeepLink(HOST_APP_EVENT_MANAGER, appEventManager);
    }

    private void loadPluginClass(Context context) {
        // getIdentifier returns 0 when the app has no res/xml/nmplugin.xml, in which case only the
        // core classes are registered.
        int id = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/nmplugin.xml file is not found.");
        } else {
            XmlResourceParser parser = context.getResources().getXml(id);
            // loadXml catches its own exceptions, so the parser is still closed after a parsing
            // failure.
            loadXml(parser);
            parser.close();
        }
    }

    private void loadXml(XmlPullParser parser) {
        try {
            // Every start tag in the document is examined regardless of nesting. Registration
            // follows document order, and unknown tag names are skipped. An entry that fails
            // is left out, and the entries after it are still registered.
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType == XmlPullParser.START_TAG) {
                    final String TagName = parser.getName();
                    try {
                        // Tag names are matched exactly, case included, while attribute names
                        // below are matched ignoring case.
                        switch(TagName) {
                            case TAG_NAME_CHANNEL:
                                addChannel(parser);
                                break;
                            case TAG_NAME_REQUEST:
                                addRequest(parser);
                                break;
                            case TAG_NAME_UIVIEW:
                                addUIView(parser);
                                break;
                            case TAG_NAME_LOGEVENT:
                                addLogEvent(parser);
                                break;
                            case TAG_NAME_DEEPLINK:
                                addDeepLink(parser);
                                break;
                            default:
                                break;
                        }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "nmplugin.xml " + TagName + " entry parsing fail.");
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "nmplugin.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * A request is both a lifecycle callback and a session callback; nothing else routes it.
     */
    private void addRequest(IRequest request) {
        ActivityManager.getInstance().addApplicationCallback(request);
        SessionImpl.getInstance().addSessionCallback(request);
    }

    private void addRequest(XmlPullParser parser) {
        Object object;
        String className = null;

        int count = parser.getAttributeCount();
        // If className appears more than once, the last value wins; a missing attribute leaves
        // null, which getInstance rejects with a warning.
        for(int i = 0; i<count; ++i) {
            if(parser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME))
                className = parser.getAttributeValue(i);
        }

        object = getInstance(className);

        if(object == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
        } else if(!(object instanceof IRequest)) {
            Log.e(TAG, "Create Request Object failure: object is not IRequest");
        } else {
            addRequest((IRequest)object);
        }
    }

    private void addUIView(int lowerPriority, int higherPriority, IUIView iUIView) {
        // The view learns its range before it is registered anywhere.
        iUIView.setLocation(lowerPriority, higherPriority);
        ActivityManager.getInstance().addApplicationCallback(iUIView);
        SessionImpl.getInstance().addSessionCallback(iUIView);
        UIViewManager.getInstance().addUIView(lowerPriority, higherPriority, iUIView);
    }

    private void addUIView(XmlPullParser parser) {
        Object object;
        String className = null;
        String location = null;

        int count = parser.getAttributeCount();
        for(int i = 0; i<count; ++i) {
            final String attributeName = parser.getAttributeName(i);
            if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME))
                className = parser.getAttributeValue(i);
            else if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_LOCATION))
                location = parser.getAttributeValue(i);
        }

        object = getInstance(className);

        if(object == null) {
            Log.e(TAG, "Create UIView Object failure: object is null");
        } else if(!(object instanceof IUIView)) {
            Log.e(TAG, "Create UIView Object failure: object is not IUIView");
        } else if(location == null) {
            Log.e(TAG, "Location is null");
        } else {
            // Location is either a single number or numbers split by dots: "5" gives 5..5, "10.20"
            // gives 10..20, "10..20" uses the first and last dots and also gives 10..20, "1.2.3"
            // gives 1..3 with the middle ignored, and "10." has nothing after the last dot so it
            // gives 10..10.
            int index = location.indexOf(".");

            int lowerPriority;
            int higherPriority;

            if(-1 == index) {
                lowerPriority = Integer.parseInt(location);
                higherPriority = lowerPriority;
            } else {
                int lastIndex = location.lastIndexOf(".");
                lowerPriority = Integer.parseInt(location.substring(0, index));
                if(lastIndex + 1 < location.length())
                    higherPriority = Integer.parseInt(location.substring(lastIndex + 1));
                else higherPriority = lowerPriority;
            }
            addUIView(lowerPriority, higherPriority, (IUIView) object);
        }
    }

    private void addLogEvent(ILogEvent iLogEvent) {
        // Log events are only handed to LogImpl; they receive no lifecycle or session callbacks.
        LogImpl.getInstance().addLogEvent(iLogEvent);
    }

    private void addLogEvent(XmlPullParser parser) {
        Object object;
        String className = null;

        int count = parser.getAttributeCount();
        for(int i = 0; i<count; ++i) {
            if(parser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME))
                className = parser.getAttributeValue(i);
        }

        object = getInstance(className);

        if(object == null) {
            Log.e(TAG, "Create LogEvent Object failure: object is null");
        } else if(!(object instanceof ILogEvent)) {
            Log.e(TAG, "Create LogEvent Object failure: object is not ILogEvent");
        } else {
            addLogEvent((ILogEvent) object);
        }
    }

    private void addDeepLink(String host, IDeepLink iDeepLink) {
        DeepLinkDispatcher.getInstance().addDeepLink(host, iDeepLink);
    }

    private void addDeepLink(XmlPullParser parser) {
        Object object;
        String className = null;
        String host = null;

        int count = parser.getAttributeCount();
        for(int i = 0; i<count; ++i) {
            final String attributeName = parser.getAttributeName(i);
            if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME))
                className = parser.getAttributeValue(i);
            else if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_HOST))
                host = parser.getAttributeValue(i);
        }

        object = getInstance(className);

        if(object == null) {
            Log.e(TAG, "Create DeepLink Object failure: object is null");
        } else if(!(object instanceof IDeepLink)) {
            Log.e(TAG, "Create DeepLink Object failure: object is not IDeepLink");
        } else if(host == null) {
            Log.e(TAG, "Host is null");
        } else {
            addDeepLink(host, (IDeepLink) object);
        }
    }

    private void addChannel(IChannel iChannel) {
        // Channels get lifecycle callbacks but, unlike requests and UI views, no session
        // callbacks.
        ActivityManager.getInstance().addApplicationCallback(iChannel);
        ChannelManager.getInstance().addChannel(iChannel);
    }

    private void addChannel(XmlPullParser parser) {
        Object object;
        String className = null;

        int count = parser.getAttributeCount();
        for(int i = 0; i<count; ++i) {
            if(parser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME))
                className = parser.getAttributeValue(i);
        }

        object = getInstance(className);

        if(object == null) {
            Log.e(TAG, "Create Channel Object failure: object is null");
        } else if(!(object instanceof IChannel)) {
            Log.e(TAG, "Create Channel Object failure: object is not IChannel");
        } else {
            addChannel((IChannel)object);
        }
    }

    /**
     * Resolves the class with Class.forName and looks up getInstance with getDeclaredMethod, so
     * the method must be declared on that class itself, not only inherited, and take no
     * parameters. invoke with a null target works only for a static method. Missing classes,
     * missing methods, access failures and exceptions thrown by getInstance itself are printed and
     * yield null, which callers log as a null object.
     */
    private Object getInstance(String className) {
        Object object = null;
        Class<?> clazz;
        Method method;

        if(className == null) {
            Log.w(TAG, "className is null");
        } else {
            try {
                clazz = Class.forName(className);
                method = clazz.getDeclaredMethod("getInstance");
                object = method.invoke(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Private so the only instance is the one held by ClassLoaderHolder.
     */
    private ClassLoader() {}

    public static ClassLoader getInstance() {
        return ClassLoaderHolder.instance;
    }
}
